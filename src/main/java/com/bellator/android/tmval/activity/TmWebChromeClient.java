package com.bellator.android.tmval.activity;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * The app's WebChromeClient: a page that asks for the location gets it.
 */
public class TmWebChromeClient extends WebChromeClient {

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		callback.invoke(origin, true, false);
	}
}
