/*
 * Serves as the static entry point for overlay browsers. Each call packs InstanceId and BrowserId
 * into an EOSOverlayId and forwards it to one shared EOSOverlayWidgetManager, while the native On*
 * methods carry results and status changes back to native code. The enabled-for-next-launch flag
 * is read from and written to EOSPreferences.
 */
package com.evrivel.mobile.eossdk;

public final class EOSOverlay
{
	/**
	 * One instance serves every static call, so all overlay browsers are reached through this
	 * single manager.
	 */
	public static final EOSOverlayWidgetManager WidgetManager = new EOSOverlayWidgetManager();

	public static boolean GetEnabledForNextLaunch()
	{
		return EOSPreferences.GetEnabledForNextLaunch();
	}
	public static void SetEnabledForNextLaunch(boolean bIsEnabled)
	{
		EOSPreferences.SetEnabledForNextLaunch(bIsEnabled);
	}

	public static void InvokeJavascriptCallback(String ArgumentsString, long InstanceId, long BrowserId, boolean IsSuccess)
	{
		WidgetManager.InvokeJavascriptCallback(ArgumentsString, InstanceId, BrowserId, IsSuccess);
	}

	public static void LoadURL(long instanceId, long BrowserId, final String url, final String[] cookies, final String jsSource, final EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		final EOSOverlayId OverlayId = new EOSOverlayId(instanceId, BrowserId);
		WidgetManager.LoadURL(OverlayId, url, cookies, jsSource, DisplaySettings);
	}

	public static void EvaluateJS(long InstanceId, long BrowserId, final long RequestId, final String javascript)
	{
		final EOSOverlayId overlayId = new EOSOverlayId(InstanceId, BrowserId);
		WidgetManager.EvaluateJS(overlayId, RequestId, javascript);
	}

	public static void EndWebview(long InstanceId, long BrowserId, final long RequestId)
	{
		final EOSOverlayId overlayId = new EOSOverlayId(InstanceId, BrowserId);
		WidgetManager.EndWebview(overlayId, RequestId);
	}

	public static EOSOverlayWebviewDisplaySettings GetDisplaySettings(long InstanceId, long BrowserId)
	{
		final EOSOverlayId overlayid = new EOSOverlayId(InstanceId, BrowserId);
		return WidgetManager.GetDisplaySettings(overlayid);
	}

	public static boolean SetDisplaySettings(long InstanceId, long BrowserId, final EOSOverlayWebviewDisplaySettings Settings)
	{
		final EOSOverlayId overlayid = new EOSOverlayId(InstanceId, BrowserId);
		return WidgetManager.SetDisplaySettings(overlayid, Settings);
	}

	/**
	 * EOSOverlayBrowser.LoadURL calls this with false when cookie setup fails or the WebView is
	 * gone. It calls it with true just before the page load starts, not after the page finishes.
	 */
	public static native void OnLoadURL(long instanceId, long BrowserId, boolean bSuccess);
	/**
	 * EOSOverlayBrowser.EndWebview sends CLOSED on a normal end and CRASHED when the render
	 * process is gone.
	 */
	public static native void OnBrowserStatusChange(long instanceId, long BrowserId, EOSOverlay.BrowserStatus status);
	public static native void OnExecuteJavascriptFunction(long instanceId, long BrowserId, String data);
	/**
	 * Called from EvaluateJS's completion only when the caller asked for a result, carrying the
	 * same RequestId.
	 */
	public static native void OnEvaluateJavascriptResult(long instanceId, long BrowserId, long RequestId, String data);

	public static enum BrowserStatus {
		BEGIN_LOAD,
		END_LOAD,
		LOAD_ERROR,
		CLOSED,
		CRASHED
	}
}
