/*
 * Stand-in for the native EOS SDK, the host that links this Java side: Robolectric shadows for the
 * native methods of EOSLog, EOSLogger, EOSOverlay and EOSSDK, named in robolectric.properties.
 * Each records the call it received in Calls, for the example and the tests to read. Log answers
 * bTakesLogs (whether native logging took the message) and IsIncludeRedactEnabled answers
 * bIncludeRedact, so both branches of each can run.
 */
package com.evrivel.mobile.stubs;

import com.evrivel.mobile.eossdk.EOSLog;
import com.evrivel.mobile.eossdk.EOSLogger;
import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class NativeSdk
{
	public static final List<String> Calls = Collections.synchronizedList(new ArrayList<>());
	public static boolean bTakesLogs = true;
	public static boolean bIncludeRedact = false;

	private static void Record(String Name, Object... Arguments)
	{
		final StringBuilder Call = new StringBuilder(Name).append('(');
		for (int Index = 0; Index < Arguments.length; Index++)
		{
			Call.append(Index == 0 ? "" : ", ").append(Arguments[Index]);
		}
		Calls.add(Call.append(')').toString());
	}

	@Implements(EOSLog.class)
	public static class ShadowEOSLog
	{
		@Implementation
		protected static boolean IsIncludeRedactEnabled()
		{
			Record("IsIncludeRedactEnabled");
			return bIncludeRedact;
		}
	}

	@Implements(EOSLogger.class)
	public static class ShadowEOSLogger
	{
		@Implementation
		protected static boolean Log(EOSLog.Category InCategory, EOSLog.Level InLevel, String InMessage)
		{
			Record("Log", InCategory, InLevel, InMessage);
			return bTakesLogs;
		}
	}

	@Implements(EOSSDK.class)
	public static class ShadowEOSSDK
	{
		@Implementation
		protected static void auth(String redirectUrl)
		{
			Record("auth", redirectUrl);
		}
	}

	@Implements(EOSOverlay.class)
	public static class ShadowEOSOverlay
	{
		@Implementation
		protected static void OnLoadURL(long instanceId, long BrowserId, boolean bSuccess)
		{
			Record("OnLoadURL", instanceId, BrowserId, bSuccess);
		}

		@Implementation
		protected static void OnBrowserStatusChange(long instanceId, long BrowserId, EOSOverlay.BrowserStatus status)
		{
			Record("OnBrowserStatusChange", instanceId, BrowserId, status);
		}

		@Implementation
		protected static void OnExecuteJavascriptFunction(long instanceId, long BrowserId, String data)
		{
			Record("OnExecuteJavascriptFunction", instanceId, BrowserId, data);
		}

		@Implementation
		protected static void OnEvaluateJavascriptResult(long instanceId, long BrowserId, long RequestId, String data)
		{
			Record("OnEvaluateJavascriptResult", instanceId, BrowserId, RequestId, data);
		}
	}
}
