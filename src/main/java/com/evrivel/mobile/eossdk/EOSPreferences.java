/*
 * Keeps whether the overlay is enabled for the next launch in the application's
 * SharedPreferences. Unset reads as enabled.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.SharedPreferences;

public final class EOSPreferences
{
	public static final String PREFS_FILENAME = "EOS_Preferences";
	public static final String EnabledForNextLaunchKey = "EnabledForNextLaunch";

	private static SharedPreferences GetPreferences()
	{
		return EOSSDK.GetApplicationContext().getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	}

	public static boolean GetEnabledForNextLaunch()
	{
		return GetPreferences().getBoolean(EnabledForNextLaunchKey, true);
	}

	public static void SetEnabledForNextLaunch(boolean bIsEnabled)
	{
		GetPreferences().edit().putBoolean(EnabledForNextLaunchKey, bIsEnabled).apply();
	}
}
