/*
 * Logging, redaction, init, the keychain, opening and prewarming the login page,
 * finishing a login through EOSAuthHandlerActivity, and the device and app queries, then the
 * rules they rest on.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.evrivel.mobile.stubs.CustomTabsBrowser;
import com.evrivel.mobile.stubs.NativeSdk;

import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKTest extends GameHost
{
	/**
	 * An https address; LaunchURL answers INVALID_URL for the same address over http, as
	 * LaunchURLResultCodes shows, so the scheme is what lets the launch tests reach the browser.
	 */
	private static final String LOGIN_URL = "https://example.com/login";
	/**
	 * The eossdk scheme is what Redirect resolves to EOSAuthHandlerActivity, and the whole URL,
	 * query included, is what the auth record must carry.
	 */
	private static final String REDIRECT_URL = "eossdk://auth?code=abc";

	/**
	 * Keeps only the auth(...) records from NativeSdk.Calls and drops the Log and
	 * IsIncludeRedactEnabled ones, so a count of one means exactly one login was completed or
	 * canceled.
	 */
	private static List<String> Auths()
	{
		return NativeSdk.Calls.stream().filter(Call -> Call.startsWith("auth(")).collect(Collectors.toList());
	}

	/**
	 * Each entry reads as the numeric Android priority, a space, then the message, which is why
	 * the expected lists join Log.ERROR and the like with the text.
	 */
	private static List<String> AndroidLogs()
	{
		return ShadowLog.getLogsForTag(EOSLogger.LOG_TAG).stream().map(Item -> Item.type + " " + Item.msg).collect(Collectors.toList());
	}

	/** The browser redirects to the login scheme: Android starts the handler, which keeps the URL. */
	private Intent Redirect(String Url)
	{
		final Intent RedirectIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
		// Resolving the view intent first checks that the manifest routes the eossdk scheme to the
		// handler, and not merely that the handler can be built by class.
		final ResolveInfo Handler = Game.getPackageManager().resolveActivity(RedirectIntent, 0);
		assertEquals(EOSAuthHandlerActivity.class.getName(), Handler.activityInfo.name);
		// Creating the handler is enough: it keeps the URL and finishes in onCreate, as the next
		// assertion checks.
		final Activity HandlerActivity = Robolectric.buildActivity(EOSAuthHandlerActivity.class, RedirectIntent).create().get();
		assertTrue(HandlerActivity.isFinishing());
		// The intent the handler started is the way back into the game;
		// RedirectFinishesTheLoginOnTheNextResume checks that it names the Activity recorded at
		// launch.
		return shadowOf(HandlerActivity).getNextStartedActivity();
	}

	private void ReturnToGame()
	{
		// Pause then resume, as when the user comes back from the browser; the resume is where the
		// SDK either completes the pending login or cancels it.
		GameController.pause().resume();
	}

	@Test
	public void LogsGoToNativeLogFirst()
	{
		EOSLog.Eos.Warning("hello");
		// GameHost sets bTakesLogs to true, so native logging accepts the message and nothing
		// falls back to the Android log.
		assertEquals(Collections.singletonList("Log(EOS, WARNING, hello)"), NativeSdk.Calls);
		assertTrue(AndroidLogs().isEmpty());
	}

	@Test
	public void FallbackToAndroidLogForEosAndOverlayOnly()
	{
		// With native logging refusing, the levels map as traced here: Fatal and Error to ERROR,
		// Warning to WARN, Display and Log to INFO, Verbose to DEBUG, VeryVerbose to VERBOSE; each
		// message is prefixed by its category's tag text, and the two Internal categories are not
		// written at all.
		NativeSdk.bTakesLogs = false;
		EOSLog.Eos.Fatal("a");
		EOSLog.Overlay.Error("b");
		EOSLog.Eos.Warning("c");
		EOSLog.Overlay.Display("d");
		EOSLog.Eos.Log("e");
		EOSLog.Overlay.Verbose("f");
		EOSLog.Eos.VeryVerbose("g");
		EOSLog.EosInternal.Error("dropped");
		EOSLog.OverlayInternal.Error("dropped");
		assertEquals(Arrays.asList(Log.ERROR + " LogEos: a", Log.ERROR + " LogEosOverlay: b", Log.WARN + " LogEos: c",
				Log.INFO + " LogEosOverlay: d", Log.INFO + " LogEos: e", Log.DEBUG + " LogEosOverlay: f", Log.VERBOSE + " LogEos: g"), AndroidLogs());
	}

	@Test
	public void RedactsUnlessNativeSaysRedactionIsOff() throws Exception
	{
		// bIncludeRedact is false by default, so redaction is on.
		assertTrue(EOSLog.ShouldRedact());
		assertEquals("<Redacted>", EOSLog.Redact("secret"));
		assertEquals("<Redacted>", EOSLog.RedactInt(42));
		// Worked cases: ten and nine characters keep three at each end, "secret" keeps one at each
		// end, a single character is repeated around the dots, and the empty string stays empty.
		assertEquals("abc...hij", EOSLog.RedactMid("abcdefghij"));
		assertEquals("abc...ghi", EOSLog.RedactMid("abcdefghi"));
		assertEquals("s...t", EOSLog.RedactMid("secret"));
		assertEquals("a...a", EOSLog.RedactMid("a"));
		assertEquals("", EOSLog.RedactMid(""));

		// The flag is read once; running its holder's initializer again reads the new answer.
		final Class<?> FlagHolder = Class.forName(EOSLog.class.getName() + "$IncludeRedactHolder");
		NativeSdk.bIncludeRedact = true;
		try
		{
			// Running the holder's static initializer makes it call IsIncludeRedactEnabled again
			// and pick up the changed answer.
			ReflectionHelpers.callStaticMethod(FlagHolder, "__staticInitializer__");
			assertFalse(EOSLog.ShouldRedact());
			assertEquals("secret", EOSLog.Redact("secret"));
			assertEquals("abcdefghij", EOSLog.RedactMid("abcdefghij"));
		}
		finally
		{
			// Restoring the flag and rerunning the initializer leaves redaction on for later tests
			// in the same JVM; without this the holder would keep answering false.
			NativeSdk.bIncludeRedact = false;
			ReflectionHelpers.callStaticMethod(FlagHolder, "__staticInitializer__");
		}
	}

	@Test
	public void InitStartsKeychainCustomTabsAndTakesEarlierLoginData()
	{
		final CustomTabsBrowser Browser = InstallBrowser();
		// Login data as if the handler had taken a redirect before init, stamped now so it is
		// inside the one-minute limit.
		EOSAuthHandlerActivity.LoginData = REDIRECT_URL;
		EOSAuthHandlerActivity.LoginDataTimestamp = new Date().getTime();
		StartGame();

		assertNotNull(EOSSDK.mSharedPreferences);
		assertTrue(Browser.bWarmedUp);
		assertNotNull(EOSSDK.mCustomTabsSession);
		// Init moves the handler's data out and clears the field to the empty string.
		assertEquals("", EOSAuthHandlerActivity.LoginData);

		// The cached redirect completes the next login without opening a page.
		assertEquals(0, EOSSDK.LaunchURL(LOGIN_URL));
		assertNull(shadowOf(Game).getNextStartedActivity());
		assertEquals(Collections.singletonList("auth(" + REDIRECT_URL + ")"), Auths());
		assertFalse(EOSSDK.HasCachedLoginData());
	}

	@Test
	public void KeychainKeepsValuesAndIsWiped()
	{
		StartGame();
		assertTrue(EOSSDK.Keychain_WriteValue("token", "s3cr3t"));
		assertEquals("s3cr3t", EOSSDK.Keychain_ReadValue("token"));
		// Stored encrypted: the plain file holds neither the name nor the value.
		final String PlainFile = Game.getSharedPreferences(EOSSDK.KEYCHAIN_PREFS_FILENAME, 0).getAll().toString();
		assertFalse(PlainFile.contains("token") || PlainFile.contains("s3cr3t"));

		EOSSDK.resetKeychain();
		// A value that is not found reads as the empty string, not null.
		assertEquals("", EOSSDK.Keychain_ReadValue("token"));
	}

	@Test
	public void KeychainIsRebuiltAfterAFailedReadOrWrite()
	{
		StartGame();
		// Clearing the field makes the next call find no store; the read returns the empty string
		// and builds a new one.
		EOSSDK.mSharedPreferences = null;
		assertEquals("", EOSSDK.Keychain_ReadValue("token"));
		assertNotNull(EOSSDK.mSharedPreferences);

		EOSSDK.mSharedPreferences = null;
		// A write against a missing store fails and stores nothing, but it rebuilds the store, so
		// the retry succeeds.
		assertFalse(EOSSDK.Keychain_WriteValue("token", "value"));
		assertEquals("", EOSSDK.Keychain_ReadValue("token"));
		assertTrue(EOSSDK.Keychain_WriteValue("token", "value"));
	}

	@Test
	public void KeychainThatCannotBeCreatedIsTriedOnceMore()
	{
		// Without a keystore every creation fails: init and the helpers must still return.
		Security.removeProvider("AndroidKeyStore");
		// Clearing the field first means the null checked below is init's result, not a store left
		// by an earlier test.
		EOSSDK.mSharedPreferences = null;
		StartGame();
		assertNull(EOSSDK.mSharedPreferences);
		assertEquals("", EOSSDK.Keychain_ReadValue("token"));
		assertFalse(EOSSDK.Keychain_WriteValue("token", "value"));
	}

	@Test
	public void LaunchURLOpensTheLoginPageInTheBrowser()
	{
		InstallBrowser();
		StartGame();
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		final Intent Started = shadowOf(Game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Started.getAction());
		assertEquals(LOGIN_URL, Started.getDataString());
		// NO_HISTORY keeps the opened page out of the back stack once the user leaves it.
		assertTrue((Started.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		assertEquals(LoginState.IN_PROGRESS, EOSSDK.mLoginState);
		// The game's Activity class is recorded, so the handler can start it again after the
		// redirect.
		assertEquals(Activity.class.getName(), EOSAuthHandlerActivity.LaunchActivity);
	}

	@Test
	public void LaunchURLResultCodes()
	{
		StartGame();
		// The http address is refused before anything is resolved, and the login state stays NONE.
		assertEquals(LaunchUrlResult.INVALID_URL.Value(), EOSSDK.LaunchURL("http://example.com/login"));
		assertEquals(LoginState.NONE, EOSSDK.mLoginState);
		// No browser is installed in this test, so resolving the https view intent fails.
		assertEquals(LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value(), EOSSDK.LaunchURL(LOGIN_URL));

		// In a work profile with no browser of its own, the intent resolves to the forwarder.
		final ShadowPackageManager PackageManager = shadowOf(Game.getPackageManager());
		final ComponentName Forwarder = new ComponentName("android", "com.android.internal.app.ForwardIntentToParent");
		final IntentFilter WebFilter = new IntentFilter(Intent.ACTION_VIEW);
		WebFilter.addCategory(Intent.CATEGORY_DEFAULT);
		WebFilter.addDataScheme("https");
		PackageManager.addActivityIfNotPresent(Forwarder);
		PackageManager.addIntentFilterForActivity(Forwarder, WebFilter);
		// Only the forwarder matches, so the launch is refused and nothing is started.
		assertEquals(LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		assertNull(shadowOf(Game).getNextStartedActivity());
	}

	@Test
	public void PrewarmedLoginOpensInACustomTab()
	{
		final CustomTabsBrowser Browser = InstallBrowser();
		StartGame();
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.PrewarmURL(LOGIN_URL));
		// The browser's session received the URL through mayLaunchUrl.
		assertEquals(Collections.singletonList(Uri.parse(LOGIN_URL)), Browser.MayLaunchUrls);

		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		final Intent Started = shadowOf(Game).getNextStartedActivity();
		// The custom tab is aimed at the browser's package and carries the session.
		assertEquals(CustomTabsBrowser.PACKAGE_NAME, Started.getPackage());
		assertTrue(Started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
		assertEquals(LOGIN_URL, Started.getDataString());
	}

	@Test
	public void WithoutSessionPrewarmFailsAndLaunchFallsBackToViewIntent()
	{
		InstallBrowser();
		StartGame();
		// Prewarming once makes sure a session exists before the disconnect drops it.
		EOSSDK.PrewarmURL(LOGIN_URL);
		EOSSDK.mConnection.onServiceDisconnected(new ComponentName(CustomTabsBrowser.PACKAGE_NAME, "x"));
		assertEquals(LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value(), EOSSDK.PrewarmURL(LOGIN_URL));

		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		// Without a session the launch still succeeds, but as a plain view intent with no session
		// extra.
		assertFalse(shadowOf(Game).getNextStartedActivity().hasExtra(CustomTabsIntent.EXTRA_SESSION));
	}

	@Test
	public void RedirectFinishesTheLoginOnTheNextResume()
	{
		InstallBrowser();
		StartGame();
		EOSSDK.LaunchURL(LOGIN_URL);
		// The browser takes the foreground, so the game pauses before the redirect arrives.
		GameController.pause();

		final Intent BackToGame = Redirect(REDIRECT_URL + "&state=1");
		assertEquals(Activity.class.getName(), BackToGame.getComponent().getClassName());
		// The resume completes the login with the full redirect URL, query included.
		GameController.resume();
		assertEquals(Collections.singletonList("auth(" + REDIRECT_URL + "&state=1)"), Auths());
		assertEquals(LoginState.COMPLETED, EOSSDK.mLoginState);

		ReturnToGame();
		// The state is COMPLETED, so a later resume sends nothing more.
		assertEquals(1, Auths().size());
	}

	@Test
	public void ResumeWithoutRedirectCancelsOnce()
	{
		InstallBrowser();
		StartGame();
		EOSSDK.LaunchURL(LOGIN_URL);
		// The first resume without redirect data sends the cancel URL; the second finds no login
		// in progress.
		ReturnToGame();
		ReturnToGame();
		assertEquals(Collections.singletonList("auth(auth?error=cancelled)"), Auths());
		assertEquals(LoginState.CANCELED, EOSSDK.mLoginState);

		// A redirect that comes after the cancel finds no login in progress.
		Redirect(REDIRECT_URL);
		ReturnToGame();
		EOSSDK.CompleteLogin(REDIRECT_URL);
		EOSSDK.CancelLogin();
		assertEquals(1, Auths().size());
	}

	@Test
	public void RedirectDataOlderThanAMinuteIsDropped()
	{
		InstallBrowser();
		StartGame();
		EOSSDK.LaunchURL(LOGIN_URL);
		Redirect(REDIRECT_URL);
		// Ages the stored redirect to 61 seconds, past the one-minute limit.
		EOSAuthHandlerActivity.LoginDataTimestamp = new Date().getTime() - 61 * 1000;
		ReturnToGame();
		assertEquals(Collections.singletonList("auth(auth?error=cancelled)"), Auths());
		// Dropping stale data also clears its time from the keychain.
		assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKeyTime));

		// At the limit itself the data is still used.
		EOSSDK.LaunchURL(LOGIN_URL);
		// The redirect is written straight under the keychain keys the resume reads, 59 seconds
		// old.
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKey, REDIRECT_URL);
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(new Date().getTime() - 59 * 1000));
		ReturnToGame();
		// Index 1 is the second auth call, after the cancel above.
		assertEquals("auth(" + REDIRECT_URL + ")", Auths().get(1));
	}

	@Test
	public void DeviceAndAppQueries()
	{
		StartGame();
		// Installer and initiating package are both set, and both queries read this one source.
		shadowOf(Game.getPackageManager()).setInstallSourceInfo(Game.getPackageName(), "com.android.vending", "com.android.vending");
		assertEquals("com.android.vending", EOSSDK.GetInstallerSourceName());
		assertEquals("com.android.vending", EOSSDK.GetSalesMarketIdentifier());
		assertEquals(Configuration.ORIENTATION_PORTRAIT, EOSSDK.getDeviceOrientation());
		assertEquals(android.os.Build.VERSION.RELEASE, EOSSDK.GetOSVersion());
		assertFalse(EOSSDK.isOculus());
		EOSSDK.setUserAgent("Game/1.0");
		assertEquals("Game/1.0", EOSSDK.EOSUserAgent);
		// Verifying the options also hands the client id to the handler activity.
		assertTrue(EOSSDK.verifyPlatformsOptions("client"));
		assertEquals("client", EOSAuthHandlerActivity.ClientId);
		assertEquals(Game, EOSSDK.GetActivity());
		assertEquals(Game.getApplicationContext(), EOSSDK.GetApplicationContext());
	}

	@Test
	public void UnknownInstallerReadsAsUnknown()
	{
		StartGame();
		// With no install source set, the installer reads as "Unknown".
		assertEquals("Unknown", EOSSDK.GetInstallerSourceName());
	}
}
