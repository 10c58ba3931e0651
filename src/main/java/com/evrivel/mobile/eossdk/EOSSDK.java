/*
 * Connects a native login flow to Android. It keeps the hosting activity in static fields, binds a
 * browser's custom tab service, opens login pages, and passes the resulting redirect URL to native
 * code through auth. init must run first, since nearly every method reads mActivity or mContext.
 * Login data that arrives while the app is away is moved into an encrypted preferences file and is
 * used on the next resume or launch only if it is under a minute old. mLoginState gates
 * completion, so each login started by LaunchURL reaches auth at most once, either with redirect
 * data or with a cancel error URL.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Main entry point logic for EOS SDK operation
 */
public class EOSSDK
{
	/**
	 * Set by init, and replaced by any later init. All package manager queries, resource reads and
	 * activity starts go through these two fields.
	 */
	public static Activity mActivity;
	public static Context mContext;

	/**
	 * Filled and cleared by mConnection. PrewarmURL needs the session. LaunchURL uses
	 * mCustomTabsIntent only after PrewarmURL has built it, and otherwise falls back to a plain
	 * view intent.
	 */
	public static CustomTabsSession mCustomTabsSession;
	public static CustomTabsIntent mCustomTabsIntent;
	public static CustomTabsClient mCustomTabsClient;

	/**
	 * Null until createKeychain succeeds. The read and write helpers reset the keychain when they
	 * find it null.
	 */
	public static SharedPreferences mSharedPreferences = null;
	/**
	 * Set while resetKeychain rebuilds the keychain, so that a creation that fails again is not
	 * retried once more.
	 */
	private static boolean mIsResettingKeychain = false;

	/**
	 * The same file name is opened encrypted in createKeychain and cleared as plain preferences in
	 * resetKeychain, so a clear wipes every encrypted entry too.
	 */
	public static final String KEYCHAIN_PREFS_FILENAME = "EOS_KeychainPreferences";
	/**
	 * AuthKey holds the cached redirect data. AuthKeyTime holds its timestamp as a decimal string,
	 * compared against epoch milliseconds in HasCachedLoginData, and an empty AuthKeyTime means
	 * there is no cache.
	 */
	public static final String AuthKey = "AuthKey";
	public static final String AuthKeyTime = "AuthKeyTime";

	/**
	 * Only LocalWebViewClient uses this view here, and it destroys the view once a code redirect
	 * is seen.
	 */
	public static WebView loginWebView;

	/**
	 * Every LaunchURL with an https URL sets IN_PROGRESS again, so a COMPLETED or CANCELED state
	 * never blocks the next attempt.
	 */
	public static LoginState mLoginState = LoginState.NONE;

	//#region Support for Custom Tabs

	/***
	 * Define the connection callback for the browser service
	 */
	public static final CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection()
	{
		// Stores the client and creates the session that the prewarm path needs. A null session
		// leaves PrewarmURL returning CUSTOM_TAB_EXCEPTION, and the warmup(0L) result only selects
		// which message is logged.
		@Override
		public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client)
		{
			mCustomTabsClient = client;

			if (!mCustomTabsClient.warmup(0L))
			{
				EOSLog.Eos.Warning("Custom Tab Client warmup failed");
			}
			else
			{
				EOSLog.EosInternal.Log("Custom Tab Client warmup successful");
			}

			// Session is ready to use after this for customizing the browser
			mCustomTabsSession = mCustomTabsClient.newSession(null);
			if (mCustomTabsSession == null)
			{
				EOSLog.Eos.Error("Custom Tab Session failed");
			}
			else
			{
				EOSLog.EosInternal.Log("Custom Tab Session successful");
			}
		}

		// Clearing all three fields makes PrewarmURL fail with CUSTOM_TAB_EXCEPTION and makes
		// LaunchURL use a plain view intent until the service connects again.
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			EOSLog.EosInternal.Log("Custom Tab service disconnected");

			mCustomTabsClient = null;
			mCustomTabsSession = null;
			mCustomTabsIntent = null;
		}
	};

	/***
	 * Get the browser package we want to use for Custom Tabs
	 */
	public static String sPackageNameToUse = null;
	/**
	 * The result is cached in sPackageNameToUse, but a null result is not remembered, so the
	 * queries rerun on each call until a package is found. Candidates are the default browsable
	 * http handlers, or all handlers if none is default, and the first one in the package
	 * manager's order that also resolves the custom tabs service action wins.
	 */
	public static String getPackageNameToUse()
	{
		if (sPackageNameToUse != null)
		{
			return sPackageNameToUse;
		}

		// Intent used to find the apps that can open web links
		Intent webViewHandlerIntent = new Intent()
				.setAction(Intent.ACTION_VIEW)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.setData(Uri.fromParts("http", "", null));

		// Reused for every candidate, with setPackage narrowing the service query to one package
		// per pass.
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");

		// Get the default apps that can handle VIEW intents.
		List<ResolveInfo> defaultHandlersInfo =
				getResolveInfoList(webViewHandlerIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// If no default VIEW intent handlers, query all handlers.
		if (defaultHandlersInfo.isEmpty())
		{
			defaultHandlersInfo = getResolveInfoList(webViewHandlerIntent, 0);
		}

		ArrayList<String> packagesSupportingCustomTabs = new ArrayList<>();
		for (ResolveInfo resolveInfo : defaultHandlersInfo)
		{
			serviceIntent.setPackage(resolveInfo.activityInfo.packageName);
			if (resolveService(serviceIntent))
			{
				packagesSupportingCustomTabs.add(resolveInfo.activityInfo.packageName);
			}
		}

		// No packages support custom tabs service.
		if (packagesSupportingCustomTabs.isEmpty())
		{
			sPackageNameToUse = null;
		}
		else
		{
			// Use the first package that supports custom tabs.
			sPackageNameToUse = packagesSupportingCustomTabs.get(0);
		}

		return sPackageNameToUse;
	}

	/**
	 * @param intent The {@link Intent} to use for query.
	 * @param flags  Additional option flags for customizing the search. See {@link PackageManager#MATCH_ALL},
	 *               {@link PackageManager#GET_RESOLVED_FILTER}, etc.
	 * @return The list of {@link ResolveInfo} objects to handle {@code intent}.
	 */
	public static List<ResolveInfo> getResolveInfoList(Intent intent, int flags)
	{
		// Needs mActivity from init; called earlier, it fails on the null field.
		return mActivity.getPackageManager().queryIntentActivities(intent, flags);
	}

	/**
	 * Use {@link PackageManager} to find a service to handle the {@code intent}.
	 *
	 * @param serviceIntent The {@link Intent} to use for query the {@link Service}.
	 * @return true if any {@link Service} found, otherwise false.
	 */
	public static boolean resolveService(Intent serviceIntent)
	{
		return mActivity.getPackageManager().resolveService(serviceIntent, 0) != null;
	}

	//#endregion

	//#region Callbacks - marshalling between native C++ and Java

	/***
	 * Utility to retrieve the current screen orientation
	 */
	public static int getDeviceOrientation()
	{
		// Returns the Configuration orientation constant, for example 1 for portrait or 2 for
		// landscape.
		return mActivity.getResources().getConfiguration().orientation;
	}

	/**
	 * Sets the user agent string
	 *
	 * @param inUserAgent the user agent string
	 */
	public static void setUserAgent(final String inUserAgent)
	{
		// Only stored here; nothing shown reads EOSUserAgent back.
		EOSUserAgent = inUserAgent;
	}

	//#endregion

	public static void init(Activity activity)
	{
		// Setup the activity for UI operation
		mActivity = activity;
		mContext = mActivity.getApplicationContext();

		// Create the keychain for secure data storage
		createKeychain();

		// Bind the custom tab service
		initCustomTabClient();

		// Register app activity lifecycle changes so we can respond when returning from the provider (web) login
		Application application = mActivity.getApplication();
		if (application != null)
		{
			// Unregistering first keeps a repeated init from adding the same callback twice, which
			// would run the resume login check twice.
			application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
			application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
		}

		// If the auth handler already received login data, persist it in the keychain
		if (!EOSAuthHandlerActivity.LoginData.isEmpty())
		{
			// Login data that reached the auth handler before init is moved into the keychain
			// here, which is why createKeychain has to run earlier in init.
			CacheLoginData();
		}
	}

	/***
	 * Bind to the custom tab service
	 * Nothing is bound if getPackageNameToUse() returns null
	 */
	public static void initCustomTabClient()
	{
		// This local shadows the static field of the same name and holds the same cached value.
		String sPackageNameToUse = getPackageNameToUse();
		if (sPackageNameToUse == null)
		{
			EOSLog.EosInternal.Log("No package found for binding custom tab service");
		}
		else if (!CustomTabsClient.bindCustomTabsService(mActivity, sPackageNameToUse, mConnection))
		{
			EOSLog.EosInternal.Log("Custom tab bind fail");
		}
		else
		{
			EOSLog.EosInternal.Log("Custom tab bind successful");
		}
	}

	/**
	 * Handles redirects inside loginWebView. A URL containing epic/auth?code= goes straight to
	 * auth without checking or changing mLoginState, and the view is then hidden and destroyed.
	 * Returning false in every case leaves loading to the WebView itself.
	 */
	private static class LocalWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			final String url = request.getUrl().toString();
			if (url.contains("epic/auth?code="))
			{
				loginWebView.setVisibility(View.INVISIBLE);
				auth(url);
				loginWebView.removeAllViews();
				loginWebView.destroy();
			}

			return false;
		}
	}

	//#region Keychain - secure storage

	/**
	 * Delete all secure data in the EOS SDK keychain
	 */
	public static void resetKeychain()
	{
		// Clears through mContext rather than the encrypted wrapper, so the clear works even when
		// the wrapper could not be built; the wrapper is then rebuilt.
		EOSSDK.GetApplicationContext()
				.getSharedPreferences(KEYCHAIN_PREFS_FILENAME, Context.MODE_PRIVATE).edit().clear().apply();

		mIsResettingKeychain = true;
		createKeychain();
		mIsResettingKeychain = false;
	}

	/**
	 * Create a secure storage preference from Android's Shared Preferences
	 */
	public static void createKeychain()
	{
		try
		{
			// Names are encrypted with AES256-SIV, so the same key name always maps to the same
			// stored entry, while values use AES256-GCM. The master key is created on first use.
			mSharedPreferences = EncryptedSharedPreferences.create(KEYCHAIN_PREFS_FILENAME,
					MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
					mActivity,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		}
		catch (Exception e)
		{
			EOSLog.Eos.Error("Resetting EOS SDK keychain: Failed to create: " + e.getMessage());
			// On any failure, including a file that can no longer be decrypted, the file is wiped
			// and creation is retried once through resetKeychain, so all stored values are lost.
			if (!mIsResettingKeychain)
			{
				resetKeychain();
			}
		}
	}

	/**
	 * Read a value from the keychain
	 *
	 * @param key the key/name of the data value
	 * @return a string of the keychain value
	 */
	public static String Keychain_ReadValue(String key)
	{
		if(mSharedPreferences != null)
		{
			// A missing key yields "", the same value ResetCachedLoginData writes, so callers
			// cannot tell an absent value from a cleared one.
			return mSharedPreferences.getString(key, "");
		}
		else
		{
			EOSLog.Eos.Error("Resetting EOS SDK keychain: No keychain present");
			// The value is not read again after the reset, so the caller gets "" even if the
			// keychain now exists.
			resetKeychain();
			return "";
		}
	}

	/**
	 * Writes a key/value pair to the keychain
	 * The keychain automatically encrypts the value
	 *
	 * @param key   key/name of the data value
	 * @param value the data to store
	 * @return if the keychain successfully stored the encrypted value
	 */
	public static boolean Keychain_WriteValue(String key, String value)
	{
		if(mSharedPreferences != null)
		{
			// commit writes synchronously and reports success, which apply would not. A failed
			// write is logged and returned as false.
			boolean success = mSharedPreferences.edit().putString(key, value).commit();
			if (!success)
			{
				EOSLog.EosInternal.Error("Failed to write new keychain value: [" + key + "]");
			}

			return success;
		}
		else
		{
			EOSLog.Eos.Error("Resetting EOS SDK keychain: No keychain present");
			// The value is dropped, not retried, after the reset.
			resetKeychain();
			return false;
		}
	}

	/**
	 * Get the package name of the installer
	 *
	 * @return the installer package name, or "Unknown" if there is none
	 */
	public static String GetInstallerSourceName()
	{
		String installerName = EOSSDK.GetInstallerInternalName();

		// Either installer lookup returns null when no installer is recorded or the lookup fails,
		// and that null becomes "Unknown".
		return (installerName == null) ? "Unknown" : installerName;
	}

	/**
	 * Get the marketplace that the app was installed from
	 *
	 * @return the sales marketplace
	 */
	public static String GetSalesMarketIdentifier()
	{
		// Returns exactly the installer package name, with no separate marketplace lookup.
		return EOSSDK.GetInstallerSourceName();
	}

	/**
	 * Get the package name of the installer
	 * There are different approaches depending on the Android version
	 *
	 * @return the installer package name, or null
	 */
	public static String GetInstallerInternalName()
	{
		// getInstallSourceInfo exists from API level 30 onward, where getInstallerPackageName is
		// deprecated.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			return GetInstallerPackageNameApi30();
		}
		else
		{
			return GetInstallerPackageNameApiBefore30();
		}
	}

	/**
	 * Get the marketplace that the app was installed from using Android 30 API
	 *
	 * @return the sales marketplace
	 */
	public static String GetInstallerPackageNameApi30()
	{
		String result = null;

		try
		{
			InstallSourceInfo isi = (mContext.getPackageManager()).getInstallSourceInfo(mActivity.getPackageName());
			result = isi.getInstallingPackageName();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			EOSLog.EosInternal.Error("GetInstallerPackageNameApi30 NameNotFoundException " + e.getMessage());
		}
		catch (Exception e)
		{
			EOSLog.EosInternal.Error("GetInstallerPackageNameApi30 exception " + e.getMessage());
		}

		// Any caught exception leaves result null, which GetInstallerSourceName maps to "Unknown".
		return result;
	}

	/**
	 * Get the marketplace that the app was installed from using Android 29 or lower API
	 *
	 * @return the sales marketplace
	 */
	public static String GetInstallerPackageNameApiBefore30()
	{
		return mContext.getPackageManager().getInstallerPackageName(mActivity.getPackageName());
	}

	//#endregion

	//#region Login Callbacks

	/**
	 * Sends the redirect URL received from the login to the native EOS SDK.
	 *
	 * @param redirectUrl The redirect url received from the login server.
	 */
	public static native void auth(String redirectUrl);

	/**
	 * Pass the login code to the EOS SDK
	 *
	 * @param redirectUrl URL containing the Login Data
	 */
	public static void CompleteLogin(String redirectUrl)
	{
		// Only IN_PROGRESS proceeds, and the state changes before auth runs, so a second call for
		// the same login is ignored.
		if (mLoginState == LoginState.IN_PROGRESS)
		{
			mLoginState = LoginState.COMPLETED;
			EOSSDK.auth(redirectUrl);
		}
	}

	/**
	 * Cancel the Login
	 */
	public static void CancelLogin()
	{
		if (mLoginState == LoginState.IN_PROGRESS)
		{
			mLoginState = LoginState.CANCELED;
			// Cancellation reaches native code as this error redirect in place of a real one.
			EOSSDK.auth("auth?error=cancelled");
		}
	}

	//#region Cached Login Data - used for re-opening the app after a webpage login

	/***
	 * Persist the current login data
	 */
	public static void CacheLoginData()
	{
		// Both values are written before ResetData clears the handler's copy. A failed write is
		// only logged, and the handler data is cleared anyway.
		Keychain_WriteValue(AuthKey, EOSAuthHandlerActivity.LoginData);
		Keychain_WriteValue(AuthKeyTime, String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
		EOSAuthHandlerActivity.ResetData();
	}

	/***
	 * Get the currently cached login data
	 *
	 * @return the current auth key
	 */
	public static String GetCachedLoginData()
	{
		return Keychain_ReadValue(AuthKey);
	}

	/***
	 * Clear the currently cached login data
	 */
	public static void ResetCachedLoginData()
	{
		// Empty strings, not removal, mark the cache as cleared, and HasCachedLoginData treats an
		// empty time as no cache.
		Keychain_WriteValue(AuthKey, "");
		Keychain_WriteValue(AuthKeyTime, "");
	}

	/***
	 * Check if there's any cached login data present
	 * The cached data will expire automatically if it is older than a minute
	 */
	public static boolean HasCachedLoginData()
	{
		String keyTime = Keychain_ReadValue(AuthKeyTime);
		if (keyTime == null || keyTime.isEmpty())
		{
			return false;
		}

		final long keyDiff = new Date().getTime() - Long.parseLong(keyTime);
		final long keyExpiryTime = 60 * 1000; // 60 seconds in milliseconds
		// Example: a stored time of 1,000,000 and a current time of 1,061,000 give 61,000 ms,
		// which is over the 60,000 ms limit, so the cache is cleared and false returned. At
		// exactly 60,000 ms the cache is still used.
		if (keyDiff > keyExpiryTime)
		{
			// Received login request that is older than a minute.
			// It's likely to be invalid so we clear it out.
			ResetCachedLoginData();
			return false;
		}

		return true;
	}

	//#endregion

	//#endregion

	//#region Open URL

	/**
	 * User agent string set through setUserAgent
	 */
	public static String EOSUserAgent = "Unknown";

	/**
	 * Launch a web page for logging in to the provider
	 *
	 * @param uriString URL to show in the browser
	 */
	public static long LaunchURL(String uriString)
	{
		int result;

		if (uriString.startsWith("https://"))
		{
			// Store the activity name that performed the authentication
			EOSAuthHandlerActivity.LaunchActivity = mActivity.getComponentName().getClassName();

			// Pass auth to EOS SDK as active
			mLoginState = LoginState.IN_PROGRESS;

			// The launching activity class is recorded and the state set to IN_PROGRESS before any
			// launch path runs, since CompleteLogin ignores calls in any other state.
			try
			{
				isOculus();

				// Check if we have cached data
				if (HasCachedLoginData())
				{
					// Fresh cached data finishes the login at once without opening a page, and is
					// then cleared so it cannot be used twice.
					CompleteLogin(GetCachedLoginData());
					ResetCachedLoginData();
				}
				else if (mCustomTabsIntent != null)
				{
					// Taken only after PrewarmURL has built mCustomTabsIntent and the service has
					// not disconnected since.
					mCustomTabsIntent.launchUrl(GetActivity(), Uri.parse(uriString));
				}
				else
				{
					Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                    // NO_HISTORY keeps the browser activity off the back stack once the user
                    // leaves it.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// If we want the browser to go to a new activity need these additional flags
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

					// Make sure a browser can handle the intent
					ComponentName componentName = launchIntent.resolveActivity(mActivity.getPackageManager());
					// A null component means no activity resolves the intent. This returns
					// RESOLVE_ACTIVITY_EXCEPTION (2) without starting anything and leaves
					// mLoginState at IN_PROGRESS.
					if (componentName == null)
					{
						EOSLog.Eos.Error("No browser found for intent");
						return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
					}
					else if (componentName.getClassName().endsWith("ForwardIntentToParent"))
					{
						// The Android user id is uid / 100000; for example, uid 1010123 gives user
						// 10. A resolved class name ending in ForwardIntentToParent is treated as
						// no browser in this profile and returns ACTIVITY_NOT_FOUND_EXCEPTION (3).
						int currentUserId = android.os.Process.myUid() / 100000;
						EOSLog.Eos.Error("No browser found in current profile " + currentUserId);
						return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
					}

					mActivity.startActivity(launchIntent);
				}

				// SUCCESS means a page was started or cached data was handed over, not that login
				// finished. The redirect data arrives later, on resume.
				result = LaunchUrlResult.SUCCESS.Value();
			}
            catch (ActivityNotFoundException e)
            {
                EOSLog.Eos.Error("Activity not found. " + e.getMessage());
                result = LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
			}
			catch (Exception e)
			{
				EOSLog.Eos.Error("Error launching URL. " + e.getMessage());
				result = LaunchUrlResult.GENERIC_EXCEPTION.Value();
			}
		}
		else
		{
			EOSLog.Eos.Error("Invalid URL format");
			result = LaunchUrlResult.INVALID_URL.Value();
		}

		// Returned as a long for the native caller and always holds one of the LaunchUrlResult
		// codes.
		return result;
	}

	/**
	 * Use the warm up service for quicker loading of login URL
	 * The results are returned to avoid crashing the engine when this step fails
	 *
	 * @return a LaunchUrlResult value
	 */
	public static long PrewarmURL(String uriString)
    {
        int result;

		// With no session from mConnection, mCustomTabsIntent is left untouched and
		// CUSTOM_TAB_EXCEPTION (4) is returned.
		if (mCustomTabsSession ==  null)
		{
			EOSLog.Eos.Error("No Custom Tab Session available");
			result = LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
		}
        else
        {
            // Preload the login URL for faster launch
            final Uri uri = Uri.parse(uriString);
            // The boolean only chooses the log message; the intent is built and SUCCESS returned
            // either way.
            final boolean preloadResult = mCustomTabsSession.mayLaunchUrl(uri, null, null);
            if (preloadResult)
            {
                EOSLog.Eos.Log("Prewarming URL successful");
            }
            else
            {
                EOSLog.Eos.Log("Failed to prewarm URL");
            }

            final CustomTabColorSchemeParams.Builder colorSchemeParamsBuilder = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.parseColor("#272727"));

            final CustomTabColorSchemeParams colorSchemeParams = colorSchemeParamsBuilder.build();

            // Replaces any earlier mCustomTabsIntent, so the latest prewarm decides how LaunchURL
            // opens the page.
            mCustomTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                    .setDefaultColorSchemeParams(colorSchemeParams)
                    .setShowTitle(true)
                    .build();

            mCustomTabsIntent.intent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
            );

            final Uri referrerUri = Uri.parse("android-app://" + mActivity.getPackageName());
            mCustomTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, referrerUri);

            result = LaunchUrlResult.SUCCESS.Value();
        }


        return result;
    }

    //#region Utils

    /**
	 * Checks whether the game is running on an Oculus device.
	 *
	 * @return true if running on the Oculus, otherwise false
	 */
	public static boolean isOculus()
	{
		Class<?> SystemProperties;

		try
		{
			// android.os.SystemProperties is not public API, so it is reached by reflection. get
			// is static, so the class object passed as the receiver is ignored.
			SystemProperties = Class.forName("android.os.SystemProperties");
			String modelBuild =
					(String)SystemProperties.getMethod("get", new Class[]{String.class}).invoke(SystemProperties,
							new Object[]{"ro.product.manufacturer"});
			if (modelBuild != null)
			{
				// The match is exact and case-sensitive; a null property or any caught reflection
				// failure gives false.
				return modelBuild.equals("Oculus");
			}

			return false;
		}
		catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	//#endregion

	//#region Lifecycle Callbacks

	/***
	 * Callback for when the activity enters or leaves the foreground
	 */
	public static final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks =
			new Application.ActivityLifecycleCallbacks()
			{
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState)
				{
				}

				@Override
				public void onActivityStarted(Activity activity)
				{
				}

				// Runs on every resume of any activity in the app. Handler data is first moved
				// into the keychain, and then a fresh cache completes an IN_PROGRESS login, stays
				// untouched under NONE, or only logs for other states. With no fresh cache,
				// CancelLogin runs, and it acts only while a login is IN_PROGRESS, so returning
				// without redirect data cancels that login.
				@Override
				public void onActivityResumed(Activity activity)
				{
					// If we have cached login data (webpage auth), send it to EOS to complete the login
					if (!EOSAuthHandlerActivity.LoginData.isEmpty())
					{
						EOSSDK.CacheLoginData();
					}

					if (EOSSDK.HasCachedLoginData())
					{
						switch (mLoginState)
						{
							case IN_PROGRESS:
								EOSSDK.CompleteLogin(EOSSDK.GetCachedLoginData());
								EOSSDK.ResetCachedLoginData();
								break;

							case NONE:
								break;

							default:
								EOSLog.EosInternal.Error("Unhandled case: unknown login state");
								break;
						}
					}
					else
					{
						EOSSDK.CancelLogin();
					}
				}

				@Override
				public void onActivityPaused(Activity activity)
				{
				}

				@Override
				public void onActivityStopped(Activity activity)
				{
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState)
				{
				}

				@Override
				public void onActivityDestroyed(Activity activity)
				{
				}
			};

	//#endregion

	//#region InterfaceMarshalling C++ <-> Java

	public static Activity GetActivity()
	{
		return mActivity;
	}

	public static Context GetApplicationContext()
	{
		return mContext;
	}

	public static String GetOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/**
	 * Stores the passed in client id for the auth handler.
	 *
	 * @return always true
	 * @param cai_client_id_str The client id string
	 */
	public static boolean verifyPlatformsOptions(String cai_client_id_str)
	{
		// Stored for EOSAuthHandlerActivity as given; nothing is checked here.
		EOSAuthHandlerActivity.ClientId = cai_client_id_str;
		return true;
	}

	//#endregion
}
