package com.bellator.android.libtramanemstag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import com.bellator.android.tmval.activity.AppRun;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Mobile Suica register and history read through the page's bridge. The FeliCa chip refuses the
 * app's permits; behind that check the test plays the activation the check would have allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class MsCardTest {

	@Test
	public void refusedPermitsEndReadAndRegisterIn2002() {
		AppRun run = new AppRun(true, true).signIn();
		run.bridge().MSRead();
		run.await("setMsReadResult('22002');");
		run.bridge().MSRegister(1);
		run.await("setMsSetResult('12002');");
		assertTrue(run.page.urls.indexOf("javascript:setMsSetStatus('0');")
				< run.page.urls.indexOf("javascript:setMsSetResult('12002');"));
	}

	@Test
	public void registersMobileSuicaBehindTheActivation() {
		AppRun run = register();
		assertEquals(AppRun.IDM, run.server.registeredIdm(AppRun.SESSION, "1"));
	}

	@Test
	public void readsMobileSuicaHistoryBehindTheActivation() {
		AppRun run = register();
		run.page.urls.clear();
		run.bridge().MSRead();
		run.await("setMsReadResult('22002');");
		activate(run);
		run.await("setMsReadResultEx('R0000', 'モバイルSuica', 10000);");
		List<String> urls = run.page.urls;
		int started = urls.indexOf("javascript:setMsReadStatus('1');");
		assertTrue(started >= 0 && started < urls.indexOf("javascript:setMsReadStatus('2');"));
		assertTrue(urls.indexOf("javascript:setMsReadStatus('3');")
				< urls.indexOf("javascript:setMsReadStatus('6');"));
		assertEquals(1, run.server.historyCount(AppRun.IDM));
	}

	@Test
	public void noCardOnTheChipReports2002() {
		AppRun run = new AppRun(true, true).signIn();
		run.bridge().MSRegister(1);
		run.await("setMsSetResult('12002');");
		run.page.urls.clear();
		activate(run);
		run.await("setMsSetResult('12002');");
	}

	/** MSRegister(1) with the card on the chip, completed behind the activation. */
	private static AppRun register() {
		AppRun run = new AppRun(true, true).signIn();
		run.felica.setTag(AppRun.card().toTag());
		run.bridge().MSRegister(1);
		run.await("setMsSetResult('12002');");
		activate(run);
		run.await("setMsSetResult('R0000');");
		return run;
	}

	/** The activation the permit check refused: the chip handed to the last reader, finished. */
	private static void activate(AppRun run) {
		List<ServiceConnection> connections =
				shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
		MsFelicaTagReader reader = (MsFelicaTagReader) connections.get(connections.size() - 1);
		reader.felicaDevice = run.felica;
		reader.finished();
	}
}
