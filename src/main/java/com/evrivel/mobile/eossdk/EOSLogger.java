/*
 * Routes each message by category and level to the native Log method first and, when that returns
 * false, to Android's Log under the EOSSDK tag. Every level method from Fatal to VeryVerbose
 * funnels into the private instance Log. That method picks the android.util.Log priority from the
 * level and prefixes the message with GetLogCategoryString. For example, Warning("x") on the EOS
 * logger becomes Log.w("EOSSDK", "LogEos: x").
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

public final class EOSLogger
{
	public static final String LOG_TAG = "EOSSDK";
	public final EOSLog.Category category;

	/** Whether or not we allow fallback to android logging if unreal logging is unavailable */
	public final boolean AllowOSLoggingFallback;

	public EOSLogger(EOSLog.Category category)
	{
		this.category = category;
		// We only want to allow fallback for top level logging categories. DO NOT ADD LogEosInternal or LogOverlayInternal
		// These categories _may_ call this android log helper class, which would create infinite recursion
		this.AllowOSLoggingFallback = category == EOSLog.Category.OVERLAY || category == EOSLog.Category.EOS;
	}

	/**
	 * Maps each current Category value to a fixed prefix. "LogEosUnknown" is returned only if a
	 * value without a case reaches the switch, and a null category throws from the switch itself.
	 */
	public static String GetLogCategoryString(EOSLog.Category InCategory)
	{
		String OutString = "LogEosUnknown";
		switch (InCategory)
		{
		case EOS:
			OutString = "LogEos";
			break;
		case EOS_INTERNAL:
			OutString = "LogEosInternal";
			break;
		case OVERLAY:
			OutString = "LogEosOverlay";
			break;
		case OVERLAY_INTERNAL:
			OutString = "LogOverlayInternal";
			break;
		}
		return OutString;
	}

	/**
	 * When the native call returns false for EOS_INTERNAL or OVERLAY_INTERNAL, the message is
	 * dropped without output. FATAL shares ERROR's Android priority, and DISPLAY shares LOG's.
	 */
	private void Log(EOSLog.Level InLevel, String InMessage)
	{
		if (!Log(category, InLevel, InMessage))
		{
			if(AllowOSLoggingFallback)
			{
				String FullMessage = GetLogCategoryString(category) + ": " + InMessage;
				switch (InLevel)
				{
				case FATAL:
				case ERROR:
					Log.e(LOG_TAG, FullMessage);
					break;
				case WARNING:
					Log.w(LOG_TAG, FullMessage);
					break;
				case DISPLAY:
				case LOG:
					Log.i(LOG_TAG, FullMessage);
					break;
				case VERBOSE:
					Log.d(LOG_TAG, FullMessage);
					break;
				case VERY_VERBOSE:
					Log.v(LOG_TAG, FullMessage);
					break;
				}
			}
		}
	}

	/**
	 * The three Log overloads are told apart by their parameters. The public single-String one
	 * logs at LOG level, the private one adds the Android fallback, and this native one is what
	 * both try first.
	 */
	public static native boolean Log(EOSLog.Category InCategory, EOSLog.Level InLevel, String InMessage);

	public void Fatal(String InMessage)
	{
		Log(EOSLog.Level.FATAL, InMessage);
	}
	public void Error(String InMessage)
	{
		Log(EOSLog.Level.ERROR, InMessage);
	}
	public void Warning(String InMessage)
	{
		Log(EOSLog.Level.WARNING, InMessage);
	}
	public void Display(String InMessage)
	{
		Log(EOSLog.Level.DISPLAY, InMessage);
	}
	public void Log(String InMessage)
	{
		Log(EOSLog.Level.LOG, InMessage);
	}
	public void Verbose(String InMessage)
	{
		Log(EOSLog.Level.VERBOSE, InMessage);
	}
	public void VeryVerbose(String InMessage)
	{
		Log(EOSLog.Level.VERY_VERBOSE, InMessage);
	}
}
