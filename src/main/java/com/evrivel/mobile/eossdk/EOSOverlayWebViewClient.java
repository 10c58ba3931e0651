/*
 * Reports an overlay page's status to native code (BEGIN_LOAD, END_LOAD, LOAD_ERROR) and passes
 * page start, page end and the loss of the render process on to its delegate, the browser.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EOSOverlayWebViewClient extends WebViewClient
{
	public final EOSOverlayId OverlayId;
	public final EOSOverlayWebViewClientDelegate Delegate;

	public EOSOverlayWebViewClient(EOSOverlayId InOverlayId, EOSOverlayWebViewClientDelegate InDelegate)
	{
		OverlayId = InOverlayId;
		Delegate = InDelegate;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebViewClient.onPageStarted, URL: " + EOSLog.Redact(url));
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.BEGIN_LOAD);
		Delegate.onPageStarted();
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebViewClient.onPageFinished, URL: " + EOSLog.Redact(url));
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.END_LOAD);
		Delegate.onPageFinished();
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		// A failed image or script of the page is not a failed page.
		if (request.isForMainFrame())
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onReceivedError, " + error.getErrorCode() + ": " + error.getDescription());
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onRenderProcessGone");
		Delegate.onRenderProcessGone();
		// Handled: the browser has ended its WebView, so the app goes on.
		return true;
	}
}
