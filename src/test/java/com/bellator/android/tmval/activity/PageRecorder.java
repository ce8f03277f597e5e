package com.bellator.android.tmval.activity;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL a WebView was told to load, so tests see each call into the page. */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {
	public final List<String> urls = new ArrayList<String>();

	@Override
	@Implementation
	protected void loadUrl(String url) {
		urls.add(url);
		super.loadUrl(url);
	}
}
