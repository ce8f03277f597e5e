package com.bellator.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.bellator.android.tmval.R;
import com.bellator.android.tmval.activity.MainActivity;
import com.bellator.android.tmval.activity.SubActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see README): runs the app in its host, Robolectric, as a phone would start
 * it, with the host's part done (FeliCa SDK service bound, NFC on, the card API stand-in up).
 * Prints what the main screen's WebView got and writes screenshots of the main and sub screens
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CardApiServer.start();
		Host.bindFelica();
		Host.nfc(true);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		WebView webView = main.findViewById(R.id.webView1);
		ShadowWebView page = shadowOf(webView);
		System.out.println("URL: " + page.getLastLoadedUrl());
		System.out.println("User agent: " + webView.getSettings().getUserAgentString());
		page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
		screenshot(main, "target/main-screen.png");

		// The page opens a link in the sub screen through the bridge.
		Object bridge = page.getJavascriptInterface("Android");
		Method openSubBrowser = bridge.getClass().getMethod("openSubBrowser", String.class);
		openSubBrowser.invoke(bridge, "https://tm.service.example/user/spro/help");
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		SubActivity sub = Robolectric.buildActivity(SubActivity.class, next).setup().visible().get();
		screenshot(sub, "target/sub-screen.png");
		System.out.println("Screenshots: target/main-screen.png, target/sub-screen.png");
	}

	private static void screenshot(Activity activity, String file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
