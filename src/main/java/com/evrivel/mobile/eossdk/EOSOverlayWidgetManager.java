/*
 * Keeps one EOSOverlayBrowser per EOSOverlayId and hands each EOSOverlay call to it. Browsers are
 * created, and their views touched, on the UI thread of EOSSDK.GetActivity(). A call for ids that
 * have no browser is logged and answers false or null. It also keeps, per browser, the callback id
 * of the page's last bridge call, which InvokeJavascriptCallback answers.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;

import java.util.concurrent.ConcurrentHashMap;

public final class EOSOverlayWidgetManager
{
	public final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();
	public final ConcurrentHashMap<EOSOverlayId, Long> JavascriptCallbackIds = new ConcurrentHashMap<>();

	private EOSOverlayBrowser GetBrowser(EOSOverlayId OverlayId, String Caller)
	{
		final EOSOverlayBrowser Browser = Browsers.get(OverlayId);
		if (Browser == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager." + Caller + ", no browser for these ids");
		}
		return Browser;
	}

	/**
	 * A browser whose WebView has ended is replaced by a new one; a live one loads the new URL.
	 */
	public void LoadURL(final EOSOverlayId OverlayId, final String url, final String[] cookies, final String jsSource, final EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		final Activity activity = EOSSDK.GetActivity();
		activity.runOnUiThread(() -> {
			final EOSOverlayBrowser Browser = Browsers.compute(OverlayId, (Id, Existing) ->
					(Existing != null && Existing.WebView != null) ? Existing : new EOSOverlayBrowser(activity, Id, jsSource, DisplaySettings));
			Browser.LoadURL(url, cookies, DisplaySettings);
		});
	}

	/**
	 * Native code wants the result of any request with a RequestId above 0; the browser's own
	 * scripts use 0 and -1.
	 */
	public void EvaluateJS(final EOSOverlayId OverlayId, final long RequestId, final String javascript)
	{
		final EOSOverlayBrowser Browser = GetBrowser(OverlayId, "EvaluateJS");
		if (Browser != null)
		{
			EOSSDK.GetActivity().runOnUiThread(() -> Browser.EvaluateJS(RequestId, RequestId > 0, javascript));
		}
	}

	public void EndWebview(final EOSOverlayId OverlayId, final long RequestId)
	{
		final EOSOverlayBrowser Browser = GetBrowser(OverlayId, "EndWebview");
		if (Browser != null)
		{
			EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayWidgetManager.EndWebview, RequestId: " + RequestId);
			EOSSDK.GetActivity().runOnUiThread(() -> Browser.EndWebview(false));
		}
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings(final EOSOverlayId OverlayId)
	{
		final EOSOverlayBrowser Browser = GetBrowser(OverlayId, "GetDisplaySettings");
		return (Browser == null) ? null : Browser.GetDisplaySettings();
	}

	public boolean SetDisplaySettings(final EOSOverlayId OverlayId, final EOSOverlayWebviewDisplaySettings Settings)
	{
		final EOSOverlayBrowser Browser = GetBrowser(OverlayId, "SetDisplaySettings");
		if (Browser == null)
		{
			return false;
		}
		Browser.SetDisplaySettings(Settings);
		return true;
	}

	public void InvokeJavascriptCallback(final String ArgumentsString, final long InstanceId, final long BrowserId, final boolean IsSuccess)
	{
		final EOSOverlayId OverlayId = new EOSOverlayId(InstanceId, BrowserId);
		final EOSOverlayBrowser Browser = GetBrowser(OverlayId, "InvokeJavascriptCallback");
		final Long CallbackId = JavascriptCallbackIds.remove(OverlayId);
		if (Browser == null)
		{
			return;
		}
		if (CallbackId == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, no bridge call to answer");
			return;
		}
		EOSSDK.GetActivity().runOnUiThread(() -> Browser.InvokeJavascriptCallback(ArgumentsString, CallbackId, IsSuccess));
	}
}
