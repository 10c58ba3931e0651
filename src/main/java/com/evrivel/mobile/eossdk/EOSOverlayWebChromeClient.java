/*
 * Opens a page's new window (the overlay allows multiple windows) outside the overlay: the new
 * window gets a WebView of its own only to learn its URL, which then goes to the device's browser
 * through the Context this client was given.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EOSOverlayWebChromeClient extends WebChromeClient
{
	public final Context Context;
	public final EOSOverlayId OverlayId;

	public EOSOverlayWebChromeClient(Context InContext, EOSOverlayId InOverlayId)
	{
		Context = InContext;
		OverlayId = InOverlayId;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
	{
		final WebView NewWindow = new WebView(Context);
		NewWindow.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView NewWindowView, WebResourceRequest request)
			{
				EOSLog.Overlay.Log(OverlayId + " EOSOverlayWebChromeClient, new window opens outside the overlay: " + EOSLog.Redact(request.getUrl().toString()));
				Context.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
				NewWindowView.destroy();
				return true;
			}
		});
		((WebView.WebViewTransport)resultMsg.obj).setWebView(NewWindow);
		resultMsg.sendToTarget();
		return true;
	}
}
