/*
 * Names one overlay browser by the native InstanceId and BrowserId. It is the key of
 * EOSOverlayWidgetManager's map and the prefix of every overlay log line.
 */
package com.evrivel.mobile.eossdk;

public final class EOSOverlayId
{
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(long InInstanceId, long InBrowserId)
	{
		InstanceId = InInstanceId;
		BrowserId = InBrowserId;
	}

	@Override
	public boolean equals(Object Other)
	{
		if (!(Other instanceof EOSOverlayId))
		{
			return false;
		}
		final EOSOverlayId OtherId = (EOSOverlayId)Other;
		return InstanceId == OtherId.InstanceId && BrowserId == OtherId.BrowserId;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(InstanceId) * 31 + Long.hashCode(BrowserId);
	}

	@Override
	public String toString()
	{
		return "[" + InstanceId + ":" + BrowserId + "]";
	}
}
