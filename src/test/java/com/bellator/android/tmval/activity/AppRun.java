package com.bellator.android.tmval.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.bellator.android.stubs.CardApiServer;
import com.bellator.android.stubs.FelicaCard;
import com.bellator.android.stubs.Host;
import com.bellator.android.tmval.R;
import com.felicanetworks.mfc.Felica;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

/** The app on the host, as the tests drive it: the main screen up and a page with a session. */
public final class AppRun {
	public static final String TOP = "https://tm.service.example/user/spro/top";
	public static final String SESSION = "sess01";

	public final CardApiServer server = CardApiServer.start();
	public final Felica felica;
	public final MainActivity activity;
	public final WebView webView;
	public final PageRecorder page;

	public AppRun(boolean nfc, boolean nfcOn) {
		server.reset();
		felica = Host.bindFelica();
		if (nfc) {
			Host.nfc(nfcOn);
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView1);
		page = Shadow.extract(webView);
	}

	/** The page finishes loading with the session cookie set. */
	public AppRun signIn() {
		CookieManager.getInstance().setCookie(TOP, "SESSID=\"" + SESSION + "\"");
		page.getWebViewClient().onPageFinished(webView, TOP);
		return this;
	}

	public MainActivity.WebAppInterface bridge() {
		return (MainActivity.WebAppInterface) page.getJavascriptInterface("Android");
	}

	/** Runs the main thread until the page is called with the given script, or fails. */
	public void await(String script) {
		long end = System.currentTimeMillis() + 20000;
		while (!page.urls.contains("javascript:" + script)) {
			if (System.currentTimeMillis() > end) {
				fail("the page never got " + script + "; it got " + page.urls);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A card with one history entry whose balance is 10000 yen. */
	public static FelicaCard card() {
		FelicaCard card = new FelicaCard(new byte[] { 1, 1, 2, 3, 4, 5, 6, 7 },
				new byte[] { 1, 0x20, 0x22, 4, 0x27, 0x67, (byte) 0xFF, (byte) 0xFF });
		byte[] history = new byte[16];
		history[0] = 0x16;
		history[4] = 0x21;
		history[5] = (byte) 0xA5;
		history[10] = 0x10;
		history[11] = 0x27;
		card.setBlock(0x090F, 0, history);
		return card;
	}

	public static final String IDM = "0101020304050607";
}
