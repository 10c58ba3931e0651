/*
 * Stand-in for a browser on the device that offers the custom tabs service. Install enters its
 * browsable http and https handler and its service in Robolectric's package manager, and has
 * Robolectric hand this service's binder to bindService, so that EOSSDK can bind, warm up, open a
 * session, prewarm and launch a custom tab. It keeps the sessions it opened and the URLs it was
 * told may launch.
 */
package com.evrivel.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class CustomTabsBrowser extends CustomTabsService
{
	public static final String PACKAGE_NAME = "com.evrivel.mobile.stubs.browser";

	public boolean bWarmedUp;
	public final List<CustomTabsSessionToken> Sessions = new ArrayList<>();
	public final List<Uri> MayLaunchUrls = new ArrayList<>();

	public static CustomTabsBrowser Install(Application InApplication)
	{
		final ShadowPackageManager PackageManager = shadowOf(InApplication.getPackageManager());

		final ComponentName BrowserActivity = new ComponentName(PACKAGE_NAME, PACKAGE_NAME + ".BrowserActivity");
		final IntentFilter WebFilter = new IntentFilter(Intent.ACTION_VIEW);
		WebFilter.addCategory(Intent.CATEGORY_DEFAULT);
		WebFilter.addCategory(Intent.CATEGORY_BROWSABLE);
		WebFilter.addDataScheme("http");
		WebFilter.addDataScheme("https");
		PackageManager.addActivityIfNotPresent(BrowserActivity);
		PackageManager.addIntentFilterForActivity(BrowserActivity, WebFilter);

		final ComponentName Service = new ComponentName(PACKAGE_NAME, CustomTabsBrowser.class.getName());
		PackageManager.addServiceIfNotPresent(Service);
		PackageManager.addIntentFilterForService(Service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

		final CustomTabsBrowser Browser = Robolectric.setupService(CustomTabsBrowser.class);
		shadowOf(InApplication).setComponentNameAndServiceForBindService(Service, Browser.onBind(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)));
		return Browser;
	}

	@Override
	protected boolean warmup(long flags)
	{
		bWarmedUp = true;
		return true;
	}

	@Override
	protected boolean newSession(CustomTabsSessionToken sessionToken)
	{
		return Sessions.add(sessionToken);
	}

	@Override
	protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles)
	{
		return Sessions.contains(sessionToken) && MayLaunchUrls.add(url);
	}

	@Override
	protected Bundle extraCommand(String commandName, Bundle args)
	{
		return null;
	}

	@Override
	protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle)
	{
		return false;
	}

	@Override
	protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin)
	{
		return false;
	}

	@Override
	protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras)
	{
		return RESULT_FAILURE_DISALLOWED;
	}

	@Override
	protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras)
	{
		return false;
	}

	@Override
	protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras)
	{
		return false;
	}
}
