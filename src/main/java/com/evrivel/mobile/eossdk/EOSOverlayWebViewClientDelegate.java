/*
 * What EOSOverlayWebViewClient tells its browser about the page's life.
 */
package com.evrivel.mobile.eossdk;

public interface EOSOverlayWebViewClientDelegate
{
	void onPageStarted();
	void onPageFinished();
	void onRenderProcessGone();
}
