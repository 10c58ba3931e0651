/*
 * The host's part for the tests: clears what the SDK and the native stand-in keep in static fields
 * between tests, installs the device stand-ins (the browser only when a test asks for it), and
 * starts the SDK on a plain game Activity.
 */
package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evrivel.mobile.stubs.CustomTabsBrowser;
import com.evrivel.mobile.stubs.DeviceKeyStore;
import com.evrivel.mobile.stubs.NativeSdk;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public abstract class GameHost
{
	protected ActivityController<Activity> GameController;
	protected Activity Game;

	@Before
	public void ClearStaticState()
	{
		EOSSDK.sPackageNameToUse = null;
		EOSSDK.mCustomTabsClient = null;
		EOSSDK.mCustomTabsSession = null;
		EOSSDK.mCustomTabsIntent = null;
		EOSSDK.mLoginState = LoginState.NONE;
		EOSAuthHandlerActivity.ResetData();
		EOSAuthHandlerActivity.LaunchActivity = null;
		EOSOverlay.WidgetManager.Browsers.clear();
		EOSOverlay.WidgetManager.JavascriptCallbackIds.clear();
		NativeSdk.Calls.clear();
		NativeSdk.bTakesLogs = true;
		DeviceKeyStore.Install();
	}

	protected CustomTabsBrowser InstallBrowser()
	{
		return CustomTabsBrowser.Install(RuntimeEnvironment.getApplication());
	}

	protected void StartGame()
	{
		GameController = Robolectric.buildActivity(Activity.class).setup();
		Game = GameController.get();
		EOSSDK.init(Game);
		Idle();
	}

	protected static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
