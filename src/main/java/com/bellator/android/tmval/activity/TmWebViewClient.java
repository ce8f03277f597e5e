package com.bellator.android.tmval.activity;

import android.webkit.WebViewClient;

/**
 * The app's WebViewClient; each screen extends it with its own navigation and error handling.
 */
public class TmWebViewClient extends WebViewClient {
}
