/*
 * The page's bridge to native code, added to each overlay WebView as the global eosBridgeJs. A
 * page calls eosBridgeJs.executeJavascriptFunction(callbackId, data): the data goes to native code,
 * and the callback id is kept by EOSOverlayWidgetManager, so that native code's
 * EOSOverlay.InvokeJavascriptCallback for this browser resolves that call's promise in the page.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

public class EOSOverlayJavascriptInterface
{
	public final EOSOverlayId OverlayId;

	public EOSOverlayJavascriptInterface(EOSOverlayId InOverlayId)
	{
		OverlayId = InOverlayId;
	}

	@JavascriptInterface
	public void executeJavascriptFunction(long CallbackId, String Data)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayJavascriptInterface.executeJavascriptFunction, CallbackId: " + CallbackId + ", Data: " + EOSLog.Redact(Data));
		EOSOverlay.WidgetManager.JavascriptCallbackIds.put(OverlayId, CallbackId);
		EOSOverlay.OnExecuteJavascriptFunction(OverlayId.InstanceId, OverlayId.BrowserId, Data);
	}
}
