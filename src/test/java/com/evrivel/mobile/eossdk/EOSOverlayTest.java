/*
 * An overlay page opened over the game, its JavaScript and bridge, its display
 * settings, its status and end, the enabled-for-next-launch flag and a page's new window, then the
 * rules they rest on. Robolectric's WebView, cookie store and main looper stand in for the renderer.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.evrivel.mobile.stubs.NativeSdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EOSOverlayTest extends GameHost
{
	/**
	 * The page the setup loads for ids 1 and 2; its cookie store entry is also what the cookie
	 * assertions read back.
	 */
	private static final String PAGE_URL = "https://example.com/page";

	/** A cookie store that refuses every cookie. */
	@Implements(CookieManager.class)
	public static class ShadowRefusingCookieManager
	{
		@Implementation
		protected static CookieManager getInstance()
		{
			return new RoboCookieManager()
			{
				@Override
				public void setCookie(String url, String value, ValueCallback<Boolean> callback)
				{
					callback.onReceiveValue(false);
				}
			};
		}
	}

	/** A request the page makes, for the WebView's clients. */
	private static WebResourceRequest PageRequest(String Url, boolean bMainFrame)
	{
		// Only getUrl and isForMainFrame matter to the clients under test; the other answers are
		// fixed so the interface is complete.
		return new WebResourceRequest()
		{
			@Override
			public Uri getUrl()
			{
				return Uri.parse(Url);
			}
			@Override
			public boolean isForMainFrame()
			{
				return bMainFrame;
			}
			@Override
			public boolean isRedirect()
			{
				return false;
			}
			@Override
			public boolean hasGesture()
			{
				return true;
			}
			@Override
			public String getMethod()
			{
				return "GET";
			}
			@Override
			public Map<String, String> getRequestHeaders()
			{
				return Collections.emptyMap();
			}
		};
	}

	/**
	 * Close button and darkened background are always on, so each test sees all four views a
	 * browser adds to the root view.
	 */
	private static EOSOverlayWebviewDisplaySettings Settings(boolean bVisible, float ZIndex)
	{
		final EOSOverlayWebviewDisplaySettings Settings = new EOSOverlayWebviewDisplaySettings();
		Settings.bIsVisible = bVisible;
		Settings.bHasCloseButton = true;
		Settings.bHasDarkenedBackground = true;
		Settings.ZIndex = ZIndex;
		return Settings;
	}

	private static List<String> OverlayCalls()
	{
		return NativeSdk.Calls.stream().filter(Call -> Call.startsWith("On")).collect(Collectors.toList());
	}

	private EOSOverlayBrowser Browser;
	private EOSOverlayWebView WebView;
	private ViewGroup Root;

	@Before
	public void StartGameAndLoadPage()
	{
		StartGame();
		CookieManager.getInstance().setCookie(PAGE_URL, "old=1");
		EOSSDK.setUserAgent("Game/1.0");
		EOSOverlay.LoadURL(1, 2, PAGE_URL, new String[] { "session=abc" }, "initial();", Settings(true, 0));
		Idle();
		Browser = EOSOverlay.WidgetManager.Browsers.get(new EOSOverlayId(1, 2));
		WebView = Browser.WebView;
		// The browser adds its views to the window's root view, not to the content view, so that
		// is where the tests look for them.
		Root = (ViewGroup)Game.findViewById(android.R.id.content).getRootView();
		// Drops the calls made while the game started; OnLoadURL stays, so it is index 0 in every
		// test that slices OverlayCalls.
		NativeSdk.Calls.removeIf(Call -> !Call.startsWith("On"));
	}

	private ShadowWebView ShadowView()
	{
		return shadowOf((WebView)WebView);
	}

	private EOSOverlayWebViewClient Client()
	{
		return (EOSOverlayWebViewClient)ShadowView().getWebViewClient();
	}

	/** What the renderer does as the page loads. */
	private void LoadPage()
	{
		// Robolectric's WebView does not load pages, so the client's callbacks are driven by hand,
		// in the order the renderer would call them.
		Client().onPageStarted(WebView, PAGE_URL, null);
		Client().onPageFinished(WebView, PAGE_URL);
	}

	@Test
	public void LoadURLOpensThePageOverTheGame()
	{
		assertSame(Root, WebView.getParent());
		assertEquals("session=abc", CookieManager.getInstance().getCookie(PAGE_URL));
		assertEquals(Collections.singletonList("OnLoadURL(1, 2, true)"), OverlayCalls());
		assertEquals(PAGE_URL, ShadowView().getLastLoadedUrl());
		// The user agent set before LoadURL is appended to the WebView's own string after a space.
		assertTrue(WebView.getSettings().getUserAgentString().endsWith(" Game/1.0"));
		assertEquals(View.VISIBLE, WebView.getVisibility());
		assertEquals(View.VISIBLE, Browser.LoadingBar.getVisibility());
		assertEquals(View.VISIBLE, Browser.CloseButton.getVisibility());
		assertEquals(View.VISIBLE, Browser.WebViewBackground.getVisibility());
		assertEquals("Close", Browser.CloseButton.getText().toString());
	}

	@Test
	public void LoadURLFailsWhenCookiesOrWebViewAreGone()
	{
		// With the WebView ended, a direct LoadURL on the same browser reports failure rather than
		// loading.
		Browser.EndWebview(false);
		NativeSdk.Calls.clear();
		Browser.LoadURL(PAGE_URL, new String[0], Settings(true, 0));
		assertEquals(Collections.singletonList("OnLoadURL(1, 2, false)"), OverlayCalls());

		// Loading ended ids again opens a new browser.
		EOSOverlay.LoadURL(1, 2, PAGE_URL, new String[0], "", Settings(true, 0));
		assertNotSame(Browser, EOSOverlay.WidgetManager.Browsers.get(new EOSOverlayId(1, 2)));
		assertEquals("OnLoadURL(1, 2, true)", OverlayCalls().get(1));
	}

	@Test
	@Config(shadows = ShadowRefusingCookieManager.class)
	public void LoadURLFailsWhenACookieIsRefused()
	{
		// The setup's one cookie is refused, so LoadURL reports false and never loads the URL.
		assertEquals(Collections.singletonList("OnLoadURL(1, 2, false)"), OverlayCalls());
		assertNull(ShadowView().getLastLoadedUrl());
	}

	@Test
	public void JavascriptWaitsForThePageAndAnswersWhenAsked()
	{
		// Before the page starts, requests join the queue after "initial();" in call order,
		// whatever their RequestId.
		EOSOverlay.EvaluateJS(1, 2, 5, "first()");
		EOSOverlay.EvaluateJS(1, 2, 0, "second()");
		assertEquals(Arrays.asList("initial();", "first()", "second()"), Browser.DeferredEvaluateJSSource.stream().map(Queued -> Queued.Source).collect(Collectors.toList()));
		assertNull(ShadowView().getLastEvaluatedJavascript());

		LoadPage();
		assertTrue(Browser.DeferredEvaluateJSSource.isEmpty());
		// Starting the page empties the queue in order, so the last script evaluated is the last
		// one queued.
		assertEquals("second()", ShadowView().getLastEvaluatedJavascript());
		// This answers second(), whose RequestId 0 asks for no result, so no
		// OnEvaluateJavascriptResult is reported for it.
		ShadowView().getLastEvaluatedJavascriptCallback().onReceiveValue("null");

		// Once the page has started, a script is evaluated at once, and RequestId 7, above 0, has
		// its result "2" reported to native code.
		EOSOverlay.EvaluateJS(1, 2, 7, "1+1");
		assertEquals("1+1", ShadowView().getLastEvaluatedJavascript());
		ShadowView().getLastEvaluatedJavascriptCallback().onReceiveValue("2");
		assertEquals(Arrays.asList("OnBrowserStatusChange(1, 2, BEGIN_LOAD)", "OnBrowserStatusChange(1, 2, END_LOAD)", "OnEvaluateJavascriptResult(1, 2, 7, 2)"), OverlayCalls().subList(1, 4));
	}

	@Test
	public void PageBridgeCallIsAnsweredInThePage()
	{
		LoadPage();
		final EOSOverlayJavascriptInterface Bridge = (EOSOverlayJavascriptInterface)ShadowView().getJavascriptInterface("eosBridgeJs");
		// The bridge call's callback id 7 is kept per browser and reappears as callbackId in the
		// script that resolves the page's promise.
		Bridge.executeJavascriptFunction(7, "{\"name\":\"getUser\"}");
		assertEquals("OnExecuteJavascriptFunction(1, 2, {\"name\":\"getUser\"})", NativeSdk.Calls.get(NativeSdk.Calls.size() - 1));

		EOSOverlay.InvokeJavascriptCallback("{\"a\":1}", 1, 2, true);
		assertEquals("window.__eos_detail__.resolveBridgePromise( {\"callbackId\":7,\"isSuccess\":true,\"arguments\":{\"a\":1}})", ShadowView().getLastEvaluatedJavascript());

		// That call is answered; a second answer has nothing to resolve.
		EOSOverlay.EvaluateJS(1, 2, 0, "other()");
		EOSOverlay.InvokeJavascriptCallback("{\"a\":2}", 1, 2, true);
		assertEquals("other()", ShadowView().getLastEvaluatedJavascript());
	}

	@Test
	public void DisplaySettingsAreReadAndChanged()
	{
		final EOSOverlayWebviewDisplaySettings Hidden = Settings(false, 3);
		assertTrue(EOSOverlay.SetDisplaySettings(1, 2, Hidden));
		assertSame(Hidden, EOSOverlay.GetDisplaySettings(1, 2));
		// A hidden page is made INVISIBLE and not clickable, and ZIndex 3 becomes the WebView's z.
		assertEquals(View.INVISIBLE, WebView.getVisibility());
		assertFalse(WebView.isClickable());
		assertEquals(3f, WebView.getZ(), 0f);

		assertTrue(EOSOverlay.SetDisplaySettings(1, 2, Settings(true, 2)));
		assertEquals(View.VISIBLE, WebView.getVisibility());
		// The close button sits just above its page: ZIndex 2 puts it at 2.1.
		assertEquals(2.1f, Browser.CloseButton.getZ(), 0.001f);
	}

	@Test
	public void SafeAreaKeepsThePageInsideTheInsets()
	{
		final EOSOverlayWebviewDisplaySettings SafeArea = Settings(true, 0);
		SafeArea.bUseSafeArea = true;
		// A second browser, ids 1 and 3, is the only one with bUseSafeArea, so only it takes the
		// insets as margins.
		EOSOverlay.LoadURL(1, 3, PAGE_URL, new String[0], "", SafeArea);
		final EOSOverlayWebView SafeView = EOSOverlay.WidgetManager.Browsers.get(new EOSOverlayId(1, 3)).WebView;
		SafeView.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 200)).build().toWindowInsets());
		final ViewGroup.MarginLayoutParams Margins = (ViewGroup.MarginLayoutParams)SafeView.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 30, 200), Arrays.asList(Margins.leftMargin, Margins.topMargin, Margins.rightMargin, Margins.bottomMargin));
		// The setup's browser, without bUseSafeArea, keeps a top margin of 0.
		assertEquals(0, ((ViewGroup.MarginLayoutParams)WebView.getLayoutParams()).topMargin);
	}

	@Test
	public void PageStatusIsReported()
	{
		LoadPage();
		assertEquals(View.GONE, Browser.LoadingBar.getVisibility());
		final WebResourceError Error = new WebResourceError()
		{
			@Override
			public int getErrorCode()
			{
				return -2;
			}
			@Override
			public CharSequence getDescription()
			{
				return "host lookup";
			}
		};
		// An error for a favicon is not for the main frame and is not reported; the main-frame
		// error that follows is the only LOAD_ERROR.
		Client().onReceivedError(WebView, PageRequest(PAGE_URL + "/favicon.ico", false), Error);
		Client().onReceivedError(WebView, PageRequest(PAGE_URL, true), Error);
		assertEquals(Arrays.asList("OnBrowserStatusChange(1, 2, BEGIN_LOAD)", "OnBrowserStatusChange(1, 2, END_LOAD)", "OnBrowserStatusChange(1, 2, LOAD_ERROR)"), OverlayCalls().subList(1, 4));
	}

	@Test
	public void CloseButtonEndsThePage()
	{
		Browser.CloseButton.performClick();
		// Index 0 is the setup's OnLoadURL, so CLOSED is the first callback after it.
		assertEquals("OnBrowserStatusChange(1, 2, CLOSED)", OverlayCalls().get(1));
		assertTrue(ShadowView().wasDestroyCalled());
		assertEquals(-1, Root.indexOfChild(WebView));
		// The WebView, loading bar, close button and background are all removed, leaving the root
		// view with one child.
		assertEquals(1, Root.getChildCount());
	}

	@Test
	public void EndWebviewEndsOnceAndLostRendererIsACrash()
	{
		EOSOverlay.EndWebview(1, 2, 9);
		// The browser has already ended, so the second EndWebview reports no second CLOSED.
		EOSOverlay.EndWebview(1, 2, 10);
		assertEquals(Arrays.asList("OnLoadURL(1, 2, true)", "OnBrowserStatusChange(1, 2, CLOSED)"), OverlayCalls());

		EOSOverlay.LoadURL(1, 2, PAGE_URL, new String[0], "", Settings(true, 0));
		final EOSOverlayWebView NewView = EOSOverlay.WidgetManager.Browsers.get(new EOSOverlayId(1, 2)).WebView;
		// Returning true marks the lost renderer as handled; the browser reports CRASHED at index
		// 3, after OnLoadURL, CLOSED and the new OnLoadURL.
		assertTrue(shadowOf((WebView)NewView).getWebViewClient().onRenderProcessGone(NewView, null));
		assertEquals("OnBrowserStatusChange(1, 2, CRASHED)", OverlayCalls().get(3));
	}

	@Test
	public void UnknownOverlayIdsAnswerNothing()
	{
		// Ids 9 and 9 have no browser: reads answer null or false, and every other call reports
		// nothing to native code.
		assertNull(EOSOverlay.GetDisplaySettings(9, 9));
		assertFalse(EOSOverlay.SetDisplaySettings(9, 9, Settings(true, 0)));
		EOSOverlay.EvaluateJS(9, 9, 5, "x()");
		EOSOverlay.EndWebview(9, 9, 1);
		EOSOverlay.InvokeJavascriptCallback("{}", 9, 9, true);
		assertEquals(Collections.singletonList("OnLoadURL(1, 2, true)"), OverlayCalls());
	}

	@Test
	public void EnabledForNextLaunchIsRemembered()
	{
		// Unset, the preference reads as enabled.
		assertTrue(EOSOverlay.GetEnabledForNextLaunch());
		EOSOverlay.SetEnabledForNextLaunch(false);
		assertFalse(EOSOverlay.GetEnabledForNextLaunch());
	}

	@Test
	public void NewWindowOpensOutsideTheOverlay()
	{
		// The transport is what the WebView's chrome client fills with the new window's WebView.
		final WebView.WebViewTransport Transport = ((WebView)WebView).new WebViewTransport();
		final Message CreateWindow = Message.obtain(new Handler(Looper.getMainLooper()), 0, Transport);
		assertTrue(ShadowView().getWebChromeClient().onCreateWindow(WebView, false, true, CreateWindow));
		final WebView NewWindow = Transport.getWebView();
		// The new window's first navigation is taken over: it is sent to the device's browser as a
		// VIEW intent, started through the game Activity.
		assertTrue(shadowOf(NewWindow).getWebViewClient().shouldOverrideUrlLoading(NewWindow, PageRequest("https://example.com/help", true)));

		final Intent Started = shadowOf(Game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Started.getAction());
		assertEquals("https://example.com/help", Started.getDataString());
	}
}
