/*
 * Checks MainActivity's WebView screen: when the page becomes visible and which session cookie is
 * kept, when the error page loads, how links are routed and cancel the card readers, plus the back
 * key, refresh and the JavaScript bridge's links and toasts. Before each test a fresh activity is
 * built, and its WebView, the shadow that records loaded URLs, and the WebViewClient are fetched.
 */
package com.bellator.android.tmval.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bellator.android.libtramaneictag.IcTagReader;
import com.bellator.android.libtramanemstag.MsTagReader;
import com.bellator.android.tmval.R;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private static final String SITE = "https://tm.service.example";
	private static final String ERROR = "file:///android_asset/error.html";
	private MainActivity activity;
	private WebView web;
	private PageRecorder page;
	private WebViewClient client;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = activity.findViewById(R.id.webView1);
		page = Shadow.extract(web);
		client = page.getWebViewClient();
		// Cleared so that assertions count only the loads made by the test itself.
		page.urls.clear();
	}

	@Test
	public void finishedPageShowsAndKeepsSession() {
		// The WebView stays GONE until a page finishes loading.
		assertEquals(View.GONE, web.getVisibility());
		CookieManager.getInstance().setCookie(SITE + "/top", "SESSID=\"abc\"");
		client.onPageFinished(web, SITE + "/top");
		assertEquals(View.VISIBLE, web.getVisibility());
		CookieManager.getInstance().setCookie("https://other.example/", "lang=ja");
		client.onPageFinished(web, "https://other.example/");
		// SESSID is taken without its quotes from the site's cookie. A later page from another
		// site, whose cookie has no SESSID, does not change it.
		assertEquals("abc", ReflectionHelpers.getField(activity, "SESSID"));
	}

	@Test
	public void failedLoadShowsErrorPage() {
		client.onReceivedError(web, -2, "offline", SITE);
		client.onReceivedError(web, request(false), null); // an image on the page
		client.onReceivedError(web, request(true), null);
		// The older error callback and a main-frame request each load the error page; a failed
		// subresource does not, which leaves two loads.
		assertEquals(List.of(ERROR, ERROR), page.urls);
	}

	private static WebResourceRequest request(boolean mainFrame) {
		// Every method of the proxy returns mainFrame, so only boolean getters such as
		// isForMainFrame can be called on it.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> mainFrame);
	}

	@Test
	public void linkCancelsReadersOpensOtherSitesInTheSubScreenAndShowsErrorOffline() {
		// Both flags are static and shared across tests, so they are reset before this test checks
		// them.
		IcTagReader.cancelFlag = MsTagReader.cancelFlag = false;
		// The read and register pages load in the WebView (false) and leave both flags alone; any
		// other page of the site also loads there but sets both flags.
		assertFalse(client.shouldOverrideUrlLoading(web, SITE + "/user/spval/ic_card/read"));
		assertFalse(client.shouldOverrideUrlLoading(web, SITE + "/user/spval/ic_card/register"));
		assertFalse(IcTagReader.cancelFlag || MsTagReader.cancelFlag);
		assertFalse(client.shouldOverrideUrlLoading(web, SITE + "/user/spro/menu"));
		assertTrue(IcTagReader.cancelFlag && MsTagReader.cancelFlag);

		// Other sites are taken over (true) and open SubActivity, with the URL in "target-url".
		assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
		Intent sub = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(SubActivity.class.getName(), sub.getComponent().getClassName());
		assertEquals("https://other.example/", sub.getStringExtra("target-url"));

		// With no active network, a site link is taken over and the error page loads in its place.
		// The error page itself is let through, so it is recorded only once.
		shadowOf(activity.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertTrue(client.shouldOverrideUrlLoading(web, SITE + "/user/spro/menu"));
		assertFalse(client.shouldOverrideUrlLoading(web, ERROR));
		assertEquals(List.of(ERROR), page.urls);
	}

	@Test
	public void backIsSwallowed() {
		// Back is consumed and the activity does not finish.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void refreshReloads() {
		activity.onRefresh();
		assertEquals(1, page.getReloadInvocations());
	}

	@Test
	public void bridgeOpensLinks() {
		var bridge = (MainActivity.WebAppInterface) page.getJavascriptInterface("Android");
		var app = shadowOf(activity.getApplication());
		// openSubBrowser and openOutLink both start SubActivity with "target-url", while
		// openOtherViewer sends ACTION_VIEW with the URL as its data.
		bridge.openSubBrowser(SITE + "/a");
		assertEquals(SITE + "/a", app.getNextStartedActivity().getStringExtra("target-url"));
		bridge.openOutLink("https://out.example/");
		Intent sub = app.getNextStartedActivity();
		assertEquals(SubActivity.class.getName(), sub.getComponent().getClassName());
		assertEquals("https://out.example/", sub.getStringExtra("target-url"));
		bridge.openOtherViewer("https://out.example/a.pdf");
		Intent view = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://out.example/a.pdf", view.getDataString());
	}

	@Test
	public void bridgeShowsToasts() {
		var bridge = (MainActivity.WebAppInterface) page.getJavascriptInterface("Android");
		// The one-argument makeToast shows a short toast; the overload takes the duration from its
		// caller.
		bridge.makeToast("saved");
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		bridge.makeToast("sent", Toast.LENGTH_LONG);
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertEquals("sent", ShadowToast.getTextOfLatestToast());
	}
}
