/*
 * Checks under Robolectric that MainActivity starts inside DSLApplication and that its WebView
 * opens the service's top page with the expected user agent, JavaScript and DOM storage switched
 * on, and a WebAppInterface bridge registered as "Android".
 */
package com.bellator.android.tmval.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.bellator.android.tmval.R;
import com.bellator.android.tmval.application.DSLApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void applicationAndMainScreenOpenOnTheTopPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.getApplication() instanceof DSLApplication);

		WebView webView = activity.findViewById(R.id.webView1);
		// The cast only works if PageRecorder is the shadow installed for WebView in this run. Its
		// inherited getters report the last URL loaded and the registered JavaScript interfaces.
		PageRecorder page = Shadow.extract(webView);
		assertEquals("https://tm.service.example/user/spro/top", page.getLastLoadedUrl());
		assertEquals("トラマネ for 駅すぱあと旅費交通費精算Web 1.0.0",
				webView.getSettings().getUserAgentString());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		assertTrue(page.getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
	}
}
