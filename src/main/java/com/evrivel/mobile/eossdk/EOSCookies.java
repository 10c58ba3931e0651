/*
 * Clears and sets the overlay's cookies in Android's CookieManager. Each call answers its
 * callback once, with whether the whole step succeeded.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class EOSCookies
{
	/**
	 * CookieManager answers whether any cookie was there to remove; clearing an empty store
	 * succeeds too.
	 */
	public static void RemoveAllCookies(final ValueCallback<Boolean> Callback)
	{
		CookieManager.getInstance().removeAllCookies(bAnyRemoved -> Callback.onReceiveValue(true));
	}

	/**
	 * Sets each cookie string for InURL and answers once all are set: true only when every one
	 * was.
	 */
	public static void SetCookies(String InURL, List<String> InCookies, final ValueCallback<Boolean> Callback)
	{
		if (InCookies.isEmpty())
		{
			Callback.onReceiveValue(true);
			return;
		}

		final AtomicInteger Remaining = new AtomicInteger(InCookies.size());
		final AtomicBoolean bAllSet = new AtomicBoolean(true);
		for (String Cookie : InCookies)
		{
			CookieManager.getInstance().setCookie(InURL, Cookie, bSet -> {
				if (!bSet)
				{
					EOSLog.OverlayInternal.Warning("EOSCookies.SetCookies failed, URL: " + EOSLog.Redact(InURL));
					bAllSet.set(false);
				}
				if (Remaining.decrementAndGet() == 0)
				{
					Callback.onReceiveValue(bAllSet.get());
				}
			});
		}
	}
}
