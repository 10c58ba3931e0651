/*
 * Manages one overlay page: a full-window WebView stacked over the activity's root view with a
 * background, a loading bar and a close button. LoadURL resets and sets cookies asynchronously,
 * applies the display settings, reports OnLoadURL to native code and loads the page. Display
 * changes are stored at once and applied later on the UI thread. JavaScript is queued until the
 * WebViewClient reports onPageStarted and then runs in arrival order. A null WebView field means
 * EndWebview has run, and every asynchronous path rereads it and stops when it is null.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EOSOverlayBrowser is meant to manage a WebView instance, WebViewClients and any input
 */
public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate
{
	/**
	 * Carries InstanceId and BrowserId, which prefix every log line and are passed back to every
	 * EOSOverlay native callback.
	 */
	public final EOSOverlayId OverlayId;

	/**
	 * EndWebview sets this to null. Methods copy it to a local and stop when it is null, so late
	 * cookie callbacks, JavaScript calls and display tasks do nothing after shutdown.
	 */
	public EOSOverlayWebView WebView;
	public EOSOverlayLoadingBar LoadingBar;
	/**
	 * Stays null when its constructor throws, so every use checks for null.
	 */
	public EOSOverlayClosedButton CloseButton;
	public EOSOverlayBackground WebViewBackground;

	/**
	 * This collection is a buffer for any JavaScript Source the game may want to run
	 * in the context of the webview. The order received matters since one bit of JavaScript
	 * source may be reliant on another bit having needed executed already.
	 */
	public final ArrayList<EOSOverlayQueuedEvaluateJavascript> DeferredEvaluateJSSource = new ArrayList<>();

	/**
	 * Set once the webview starts loading a page. Until then, JavaScript is queued
	 * in DeferredEvaluateJSSource; afterwards it is evaluated directly.
	 */
	public boolean bReadyToEvaluateJavascript;

	// Pointer to object keeping track of display settings for this browser
	public final AtomicReference<EOSOverlayWebviewDisplaySettings> DisplaySettings = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());

	/**
	 * Copied from bIsVisible in LoadURL, where it decides whether the loading bar is shown.
	 */
	public boolean ShouldHaveLoadingBar = false;
	
	// Returns the navigation bar height for the given orientation, or 0 if unknown
	private int GetNavigationBarHeight(Context Context, int Orientation) {
		// getIdentifier looks the dimension up by name in the android package and returns 0 when
		// it is absent. Any non-portrait orientation uses the landscape name.
		Resources Resources = Context.getResources();
		int ResourceId = Resources.getIdentifier(
			Orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
			"dimen", "android");
		if (ResourceId > 0) {
			return Resources.getDimensionPixelSize(ResourceId);
		}
		return 0;
	}

	/**
	 * Inside the constructor, DisplaySettings names the parameter, not the field; it is consulted
	 * only for bUseSafeArea and may be null. Views are created in stacking order: background,
	 * WebView, loading bar (brought to front), then close button.
	 */
	public EOSOverlayBrowser(Activity InContext, EOSOverlayId InOverlayId, final String InitialJavascriptSource, final EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSLog.OverlayInternal.VeryVerbose(InOverlayId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(InitialJavascriptSource));

		this.OverlayId = InOverlayId;

		// Queue our initial JavaScript source.
		// Note: We can't evaluate JS until the webview starts loading a page.
		DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(0L, false, InitialJavascriptSource));

		// All overlay views attach to the topmost view of the activity's hierarchy rather than the
		// content view, so MATCH_PARENT covers the whole window.
		final ViewGroup UnrealRootView = (ViewGroup)InContext.findViewById(android.R.id.content).getRootView();
		
		// This view must be the first to start creating so that it can
		// be behind the loading bar and the WebView.
		WebViewBackground = new EOSOverlayBackground(InContext, UnrealRootView);

		WebView = new EOSOverlayWebView(InContext, InOverlayId);
		// Page scripts reach EOSOverlayJavascriptInterface as the global eosBridgeJs object.
		WebView.addJavascriptInterface(new EOSOverlayJavascriptInterface(InOverlayId), "eosBridgeJs");
		// append EOS to existing user agent
		WebView.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(InContext) + String.format(" %s", EOSSDK.EOSUserAgent));
		// Needed for the page's own scripts as well as for evaluateJavascript and the eosBridgeJs
		// bridge.
		WebView.getSettings().setJavaScriptEnabled(true);
		WebView.setWebChromeClient(new EOSOverlayWebChromeClient(InContext, InOverlayId));
		// Passing this as the delegate routes onPageStarted, onPageFinished and
		// onRenderProcessGone back into this class.
		WebView.setWebViewClient(new EOSOverlayWebViewClient(InOverlayId, this));
		// Kept transparent so the background view created first shows through wherever the page
		// draws nothing.
		WebView.setBackgroundColor(Color.TRANSPARENT);
		WebView.getSettings().setDomStorageEnabled(true);

		WebView.getSettings().setSupportMultipleWindows(true);

		// Add the webview to the layout, hidden until a URL is loaded.
		WebView.setOutlineProvider(null);
		// Keeps the WebView out of sight and out of input until SetDisplaySettings applies
		// bIsVisible.
		SetVisibility(WebView, false);
		FrameLayout.LayoutParams UnrealLayoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		UnrealRootView.addView(WebView, UnrealLayoutParameters);
		// adjust view for safe area insets if so configured
       	if (DisplaySettings != null && DisplaySettings.bUseSafeArea)
       	{
       		final EOSOverlayBrowser Browser = this;
       		// The lambda copies four values from the inset object into the top, bottom, left and
       		// right margins. In portrait it then raises the bottom margin to at least the
       		// navigation bar height: a copied bottom value of 0 with a 48 px bar gives max(0, 48)
       		// = 48.
       		ViewCompat.setOnApplyWindowInsetsListener(WebView, (v, insets) -> {
	        	Insets inset = insets.getSystemWindowInsets();

	        	ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	        	mlp.topMargin = inset.top;
	        	mlp.bottomMargin = inset.bottom;
	        	mlp.leftMargin = inset.left;
	        	mlp.rightMargin = inset.right;
				// In portrait, keep the bottom margin at least as tall as the navigation bar
				int CurrentScreenOrientation = InContext.getResources().getConfiguration().orientation;
				if( CurrentScreenOrientation == Configuration.ORIENTATION_PORTRAIT)
				{
					int InsetY = Browser.GetNavigationBarHeight(InContext, CurrentScreenOrientation );
					mlp.bottomMargin = Math.max(mlp.bottomMargin, InsetY);
				}
	           	v.setLayoutParams(mlp);
	           	return insets;
	        });
       	}
		WebView.invalidate();

		// Create the Loading bar to show before the page is loaded.
		LoadingBar = new EOSOverlayLoadingBar(InContext,  UnrealRootView);
		// Puts the loading bar above the WebView added just before it.
		LoadingBar.bringToFront();

		// A failing close button is logged and left null rather than aborting the browser, since
		// the WebView and the other views are already attached by then.
		try
		{
			CloseButton = new EOSOverlayClosedButton(InContext, UnrealRootView, this);
		}
		catch(Exception e)
		{
			EOSLog.Overlay.Error(InOverlayId + " EOSOverlayBrowser close button error " + e);
		}
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings()
	{
		// Returns the stored object itself, not a copy.
		return DisplaySettings.get();
	}

	/**
	 * Builds one script call from its arguments. For example, callback 7 with success true and
	 * arguments {"a":1} gives window.__eos_detail__.resolveBridgePromise(
	 * {"callbackId":7,"isSuccess":true,"arguments":{"a":1}}). InArguments is spliced in as raw
	 * text, so it must already be a valid JavaScript value. The script goes through EvaluateJS
	 * with RequestId -1 and no result, so before page start it is queued and still returns true.
	 */
	public boolean InvokeJavascriptCallback(String InArguments, long InCallbackId, boolean bInIsSuccess)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + InCallbackId + ", IsSuccess: " + bInIsSuccess + ", ArgumentsString: " + EOSLog.Redact(InArguments));
		if(WebView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + InCallbackId);
			return false;
		}
		JSONObject JSONObject = new JSONObject();
		try
		{
			JSONObject.put("callbackId", InCallbackId);
			JSONObject.put("isSuccess", bInIsSuccess);

            StringBuilder JavascriptBuilder = new StringBuilder();
            JavascriptBuilder.append("window.__eos_detail__.resolveBridgePromise(").append( " ").append(JSONObject.toString());
            // Removes the final curly brase so we can append the arguments string.
            JavascriptBuilder.deleteCharAt(JavascriptBuilder.length()-1);
            // Dropping the serialized object's closing brace and re-adding it after the arguments
            // field yields one object with three fields. This relies on toString ending with that
            // brace.
            JavascriptBuilder.append(",")
                    .append("\"arguments\":").append(InArguments).append("}")
                    .append(")");
			return EvaluateJS(-1L, false, JavascriptBuilder.toString());
		}
		catch(JSONException e)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(e.toString()));
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs its steps in order inside nested callbacks: remove all cookies, set cookies for InURL
	 * from InProtectedURLs, check that the WebView still exists, then apply DisplaySettings and
	 * load. Any failed step reports OnLoadURL(false) and stops. InProtectedURLs and
	 * DisplaySettings must be non-null, because both are dereferenced inside the callbacks.
	 * OnLoadURL(true) means setup succeeded and fires before loadUrl, not when the page finishes.
	 */
	public void LoadURL(String InURL, String[] InProtectedURLs, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL");
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(InURL) + ", Cookies: " + EOSLog.Redact(Arrays.toString(InProtectedURLs)));

		final EOSOverlayBrowser Browser = this;

		EOSCookies.RemoveAllCookies(bSuccessRemove -> {
			if (!bSuccessRemove) {
				EOSLog.Overlay.Error(Browser.OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
				EOSOverlay.OnLoadURL(Browser.OverlayId.InstanceId, Browser.OverlayId.BrowserId, false);
				return;
			}
			EOSCookies.SetCookies(InURL, Arrays.asList(InProtectedURLs), bSuccessSet -> {
				if (!bSuccessSet) {
					EOSLog.Overlay.Error(Browser.OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
					EOSOverlay.OnLoadURL(Browser.OverlayId.InstanceId, Browser.OverlayId.BrowserId, false);
					return;
				}
				// Safety check that we haven't been shutdown in the interim
				EOSOverlayWebView BrowserWebView = WebView;
				if (BrowserWebView == null) {
					EOSLog.Overlay.Error(Browser.OverlayId + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
					EOSOverlay.OnLoadURL(Browser.OverlayId.InstanceId, Browser.OverlayId.BrowserId, false);
					return;
				}
				// SetDisplaySettings stores the settings before posting its UI task, so the
				// GetDisplaySettings reads below already see the new bHasCloseButton and
				// bHasDarkenedBackground.
				Browser.SetDisplaySettings(DisplaySettings);
				Browser.ShouldHaveLoadingBar = DisplaySettings.bIsVisible;

				EOSLog.OverlayInternal.Log(Browser.OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");
				EOSOverlay.OnLoadURL(Browser.OverlayId.InstanceId, Browser.OverlayId.BrowserId, true);
				BrowserWebView.loadUrl(InURL);

				// Each view is null-checked here because CloseButton can stay null from
				// construction and EndWebview nulls all of them.
				if (LoadingBar != null && Browser.ShouldHaveLoadingBar)
				{
					LoadingBar.showLoadingBar();
				}
				if (CloseButton != null && Browser.GetDisplaySettings().bHasCloseButton)
				{
					CloseButton.showCloseButton();
				}
				if (WebViewBackground != null && Browser.GetDisplaySettings().bHasDarkenedBackground)
				{
					WebViewBackground.showBackground();
				}
			});
		});
	}

	/**
	 * Returns false only when the WebView is gone. Before onPageStarted, the script is queued with
	 * its RequestId and flag and true is returned, meaning accepted but not yet run. Afterwards
	 * the script is evaluated at once.
	 */
	public boolean EvaluateJS(long RequestId, boolean bWantsResult, final String JavaScriptSource)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", bReadyToEvaluateJavascript: " + bReadyToEvaluateJavascript + ", Javascript: " + EOSLog.Redact(JavaScriptSource));

		// Safety check that we haven't been shutdown in the interim
		EOSOverlayWebView BrowserWebView = WebView;
		if (BrowserWebView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + RequestId + ", bWantsResult: " + bWantsResult);
			return false;
		}

		// Check to see if the webview has been signaled ready to evaluate JS
		if(!bReadyToEvaluateJavascript)
		{
			DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(RequestId, bWantsResult, JavaScriptSource));
			return true;
		}
		else 
		{
			final EOSOverlayBrowser Browser = this;
			// The completion receives the evaluation result as a string. It is forwarded to native
			// code with RequestId only when bWantsResult is set; otherwise it is only logged.
			BrowserWebView.evaluateJavascript(JavaScriptSource, output -> {
				EOSLog.OverlayInternal.VeryVerbose(Browser.OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(output));
				if (bWantsResult)
				{
					EOSOverlay.OnEvaluateJavascriptResult(Browser.OverlayId.InstanceId, Browser.OverlayId.BrowserId, RequestId, output);
				}
			});
		}
		return true;
	}

	/**
	 * Visibility and the clickable, focusable, enabled and touch-focus flags always change
	 * together, so a hidden view neither draws nor takes input. INVISIBLE, unlike GONE, keeps the
	 * view's layout.
	 */
	public void SetVisibility(View view, boolean visibility)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetVisibility:" + visibility);
		if (visibility)
		{
			view.setVisibility(View.VISIBLE);
			view.setClickable(true);
			view.setFocusable(true);
			view.setEnabled(true);
			view.setFocusableInTouchMode(true);
		}
		else
		{
			view.setVisibility(View.INVISIBLE);
			view.setClickable(false);
			view.setFocusable(false);
			view.setEnabled(false);
			view.setFocusableInTouchMode(false);
		}
	}
	
	/**
	 * Stores the settings immediately on the calling thread. The view changes run later in a
	 * FutureTask posted with runOnUiThread, so this returns before they are applied. When the
	 * settings are visible, the WebView and then the close button are brought to front, which
	 * leaves the button on top.
	 */
	public void SetDisplaySettings(EOSOverlayWebviewDisplaySettings settings)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + settings);
		DisplaySettings.set(settings);

		FutureTask<Boolean> UnrealTask = new FutureTask<>(() -> {
			// Safety check that we haven't been shutdown in the interim
			EOSOverlayWebView BrowserWebView = WebView;
			if (BrowserWebView == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
				return false;
			}

			SetVisibility(WebView, settings.bIsVisible);
			if (settings.bIsVisible)
			{
				WebView.bringToFront();
				if (CloseButton != null)
				{
					CloseButton.bringToFront();
				}
			}

			// Forward to the webview if it exists
			ViewCompat.setZ(WebView, settings.ZIndex);
			if(CloseButton != null)
			{
				// The close button gets ZIndex plus 0.1, for example 2.1 for 2, so its value
				// always stays just above the WebView's.
				ViewCompat.setZ(CloseButton, settings.ZIndex + 0.1f);
			}
			return WebView.SetDisplaySettings(settings);
		});

		Activity activity = EOSSDK.GetActivity();
		activity.runOnUiThread(UnrealTask);
	}

	/**
	 * The flag is set before the loop so that each EvaluateJS call takes the direct path instead
	 * of appending to the list being iterated. The guard makes only the first page start flush the
	 * queue.
	 */
	@Override
	public void onPageStarted()
	{
		// Now that we're loading a page, we're ready to start accepting JS for evaluation (in the context of that page)
		// Flush out any pending JS that got queued before the page started loading.
		if(!bReadyToEvaluateJavascript)
		{
			bReadyToEvaluateJavascript = true;
			for (EOSOverlayQueuedEvaluateJavascript queuedSource : DeferredEvaluateJSSource)
			{
				EvaluateJS(queuedSource.RequestId, queuedSource.bWantsResult, queuedSource.Source);
			}
			DeferredEvaluateJSSource.clear();
		}
	}

	/**
	 * Only the loading bar is hidden; the close button and background stay until EndWebview.
	 */
	@Override
	public void onPageFinished()
	{
		if (LoadingBar != null)
		{
			LoadingBar.hideLoadingBar();
		}
	}

	@Override
	public void onRenderProcessGone()
	{
		// A lost render process is treated as a crash, so native code receives CRASHED instead of
		// CLOSED.
		EndWebview(true);
	}

	/**
	 * Destroys the loading bar, close button, background and WebView, nulls each field, and then
	 * reports CLOSED or CRASHED. A second call finds WebView null, logs a warning and returns
	 * false without reporting again.
	 */
	public boolean EndWebview(boolean InIsCrash)
	{
		// Safety check that we haven't been shutdown in the interim
		EOSOverlayWebView BrowserWebView = WebView;
		if (BrowserWebView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
			return false;
		}

		if (LoadingBar != null)
		{
			LoadingBar.destroy();
			LoadingBar = null;
		}
		if (CloseButton != null)
		{
			CloseButton.destroy();
			CloseButton = null;
		}
		if (WebViewBackground != null)
		{
			WebViewBackground.destroy();
			WebViewBackground = null;
		}
		if (WebView != null)
		{
			WebView.destroy();
			WebView = null;
		}

		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + InIsCrash);
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, InIsCrash ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);
		return true;
	}
}
