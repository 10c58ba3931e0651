/*
 * Receives the login page's redirect to the app's login scheme. Android starts it for that VIEW
 * intent; it keeps the redirect URL and the time it came in static fields, brings the Activity that
 * started the login back to the front and finishes without a screen of its own. EOSSDK moves the
 * data into the keychain on the next init or resume and clears it here with ResetData.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

public class EOSAuthHandlerActivity extends Activity
{
	/**
	 * The redirect URL, or "" when there is none.
	 */
	public static String LoginData = "";
	/**
	 * When LoginData came, in epoch milliseconds.
	 */
	public static long LoginDataTimestamp = 0;
	/**
	 * Class name of the Activity that started the login, set by EOSSDK.LaunchURL.
	 */
	public static String LaunchActivity;
	/**
	 * The client id that verifyPlatformsOptions was given.
	 */
	public static String ClientId;

	public static void ResetData()
	{
		LoginData = "";
		LoginDataTimestamp = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Uri RedirectUri = getIntent().getData();
		if (RedirectUri != null)
		{
			EOSLog.EosInternal.Log("EOSAuthHandlerActivity received login data");
			LoginData = RedirectUri.toString();
			LoginDataTimestamp = new Date().getTime();
		}

		// Returning to the launching activity resumes it, and that resume hands the data to EOSSDK.
		if (LaunchActivity != null)
		{
			Intent LaunchIntent = new Intent().setClassName(this, LaunchActivity);
			LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(LaunchIntent);
		}
		finish();
	}
}
