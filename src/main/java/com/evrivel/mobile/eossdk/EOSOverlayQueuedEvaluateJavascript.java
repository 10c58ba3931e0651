/*
 * One piece of JavaScript that EOSOverlayBrowser holds until its page starts, with the RequestId
 * and whether native code wants the result.
 */
package com.evrivel.mobile.eossdk;

public final class EOSOverlayQueuedEvaluateJavascript
{
	public final long RequestId;
	public final boolean bWantsResult;
	public final String Source;

	public EOSOverlayQueuedEvaluateJavascript(long InRequestId, boolean bInWantsResult, String InSource)
	{
		RequestId = InRequestId;
		bWantsResult = bInWantsResult;
		Source = InSource;
	}
}
