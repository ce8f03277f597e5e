/*
 * Subclass of the deprecated Apache DefaultHttpClient whose constructor takes a context, ignores
 * it, and builds the default client.
 */
package com.bellator.android.libtramaneictag;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public final class CustomHttpClient extends DefaultHttpClient {

	/**
	 * CustomHttpClient.
	 *
	 * @param ctx
	 *            コンテキスト
	 */
	public CustomHttpClient(final Context ctx) {
		super();
	}
}
