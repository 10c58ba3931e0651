/*
 * The WebView of one overlay browser. EOSOverlayBrowser adds it to the root view, applies the
 * display settings' visibility and z order to it and then forwards the settings here on the UI
 * thread; destroy takes it out of the root view again.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

public class EOSOverlayWebView extends WebView
{
	public final EOSOverlayId OverlayId;

	public EOSOverlayWebView(Context InContext, EOSOverlayId InOverlayId)
	{
		super(InContext);
		OverlayId = InOverlayId;
	}

	/**
	 * Takes the settings that EOSOverlayBrowser has applied; true tells it they were accepted.
	 */
	public boolean SetDisplaySettings(EOSOverlayWebviewDisplaySettings Settings)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebView.SetDisplaySettings: " + Settings);
		return true;
	}

	/**
	 * EOSOverlayBrowser added this view to the root view, and a WebView leaves the view system
	 * before it is destroyed.
	 */
	@Override
	public void destroy()
	{
		((ViewGroup)getParent()).removeView(this);
		super.destroy();
	}
}
