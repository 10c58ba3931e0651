/*
 * The start: does the host's part and no more. Under Robolectric it creates a plain game Activity,
 * installs the device stand-ins from stubs/, starts the SDK with EOSSDK.init, starts a login with
 * EOSSDK.LaunchURL and opens an overlay page with EOSOverlay.LoadURL for the two URLs given on the
 * command line, then prints LaunchURL's result code and every call the native stand-in received.
 */
package com.evrivel.mobile.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSOverlayWebviewDisplaySettings;
import com.evrivel.mobile.eossdk.EOSSDK;
import com.evrivel.mobile.stubs.CustomTabsBrowser;
import com.evrivel.mobile.stubs.DeviceKeyStore;
import com.evrivel.mobile.stubs.NativeSdk;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameExample
{
	public static void main(String[] args)
	{
		if (args.length != 2)
		{
			System.out.println("usage: GameExample <login URL> <overlay page URL>");
			System.exit(2);
		}
		// Robolectric runs the game in a sandbox of its own; the URLs reach it as properties.
		System.setProperty("example.login", args[0]);
		System.setProperty("example.page", args[1]);
		final Result RunResult = new JUnitCore().run(GameExample.class);
		for (Failure RunFailure : RunResult.getFailures())
		{
			System.out.println(RunFailure.getTrace());
		}
		System.exit(RunResult.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run()
	{
		DeviceKeyStore.Install();
		CustomTabsBrowser.Install(RuntimeEnvironment.getApplication());
		final Activity Game = Robolectric.buildActivity(Activity.class).setup().get();

		EOSSDK.init(Game);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("LaunchURL result: " + EOSSDK.LaunchURL(System.getProperty("example.login")));

		final EOSOverlayWebviewDisplaySettings Settings = new EOSOverlayWebviewDisplaySettings();
		Settings.bIsVisible = true;
		Settings.bHasCloseButton = true;
		Settings.bHasDarkenedBackground = true;
		EOSOverlay.LoadURL(1, 2, System.getProperty("example.page"), new String[0], "", Settings);
		shadowOf(Looper.getMainLooper()).idle();

		for (String Call : NativeSdk.Calls)
		{
			System.out.println("native received: " + Call);
		}
	}
}
