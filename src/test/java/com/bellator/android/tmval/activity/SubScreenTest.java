/*
 * Drives SubActivity under Robolectric, opened with a "target-url" extra, and inspects its WebView
 * through the PageRecorder shadow. It covers the loaded page and settings, the title bar, the
 * close button and back key, routing of links by URI scheme, the error page and location prompts.
 * open() builds a fresh activity before each test.
 */
package com.bellator.android.tmval.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.bellator.android.tmval.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubScreenTest {
	private static final String SITE = "https://tm.service.example", URL = SITE + "/help";
	private SubActivity activity;
	private WebView web;
	private PageRecorder page;

	@Before
	public void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class).putExtra("target-url", URL);
		activity = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
		web = activity.findViewById(R.id.wbv_sub);
		page = Shadow.extract(web);
	}

	@Test
	public void opensTarget() {
		assertEquals(List.of(URL), page.urls);
		var s = (RoboWebSettings) web.getSettings();
		assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getGeolocationEnabled());
	}

	@Test
	public void showsTitle() {
		TextView title = activity.findViewById(R.id.txt_title);
		// The test expects onReceivedTitle to show the title exactly as given, spaces kept.
		// onPageFinished then reads the current history entry's title and shows it trimmed, so a
		// blank title gives empty text.
		page.getWebChromeClient().onReceivedTitle(web, " Help ");
		assertEquals(" Help ", title.getText().toString());
		page.pushEntryToHistory(" Help "); // the shadow's title is its current history entry
		page.getWebViewClient().onPageFinished(web, URL);
		assertEquals("Help", title.getText().toString());
		page.pushEntryToHistory(" ");
		page.getWebViewClient().onPageFinished(web, URL);
		assertEquals("", title.getText().toString());
	}

	@Test
	public void closeFinishesAtOnce() {
		// History is made available first, to show that the close button finishes the activity
		// even when the page could still go back.
		page.setCanGoBack(true);
		activity.findViewById(R.id.btn_close).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWalksHistoryThenFinishes() {
		// With history, back is consumed by exactly one goBack and the activity stays open.
		// Without history, back is still consumed but finishes the activity.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		page.setCanGoBack(true);
		assertTrue(activity.dispatchKeyEvent(back));
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		page.setCanGoBack(false);
		assertTrue(activity.dispatchKeyEvent(back));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void routesLinksByScheme() {
		var client = page.getWebViewClient();
		// http and https links return false, so the WebView loads them itself. The other schemes
		// below are expected to return true and be handled by the activity.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://x.example/"));
		assertFalse(client.shouldOverrideUrlLoading(web, "https://x.example/"));
		var app = shadowOf(activity.getApplication());
		app.checkActivities(true); // an intent no app takes throws, as on a device
		for (Intent want : new Intent[] {new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:desk@x.example")),
				new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0312345678")),
				new Intent(Intent.ACTION_VIEW, Uri.parse("geo:35.6,139.7")).addCategory(Intent.CATEGORY_BROWSABLE)}) {
			String url = want.getDataString();
			// Each intent is tried twice. With no app to take it, the test expects the toast and
			// no started activity. After a ResolveInfo is registered for that intent, it expects a
			// started activity whose action, data and categories match, as filterEquals compares.
			ShadowToast.reset();
			assertTrue(client.shouldOverrideUrlLoading(web, url));
			assertEquals("現在サポートされていない操作です。", ShadowToast.getTextOfLatestToast());
			assertNull(app.getNextStartedActivity());
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(want, new ResolveInfo());
			assertTrue(client.shouldOverrideUrlLoading(web, url));
			assertTrue(url, want.filterEquals(app.getNextStartedActivity()));
		}
		// None of the routed links went through loadUrl.
		assertEquals(List.of(URL), page.urls);
	}

	@Test
	public void failedLoadShowsErrorPage() {
		// A failed load is expected to switch the WebView to the bundled error_sub.html asset.
		page.getWebViewClient().onReceivedError(web, -2, "offline", URL);
		assertEquals("file:///android_asset/error_sub.html", page.getLastLoadedUrl());
	}

	@Test
	public void grantsLocation() {
		List<Object> granted = new ArrayList<>();
		// The lambda stands in for the permission callback and records its arguments. The test
		// expects one grant for the site's origin, not retained.
		page.getWebChromeClient().onGeolocationPermissionsShowPrompt(SITE,
				(origin, allow, retain) -> granted.add(List.of(origin, allow, retain)));
		assertEquals(List.of(List.of(SITE, true, false)), granted);
	}
}
