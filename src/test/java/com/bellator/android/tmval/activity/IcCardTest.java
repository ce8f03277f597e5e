/*
 * One app run registers a card and then reads its history, touching the same card over NFC after
 * each status '0'.
 */
package com.bellator.android.tmval.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellator.android.stubs.FelicaCard;
import com.bellator.android.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IC card register and history read through the page's bridge, over NFC. */
@RunWith(RobolectricTestRunner.class)
public class IcCardTest {

	@Test
	public void registersTheCardThenReadsItsHistory() {
		AppRun run = new AppRun(true, true).signIn();
		FelicaCard card = AppRun.card();

		run.bridge().ICRegister(1);
		run.await("setIcSetStatus('0');");
		Host.touchNfc(card);
		run.await("setIcSetResult('R0000');");
		// The server records the IDM under the signed-in session and the number passed to
		// ICRegister.
		assertEquals(AppRun.IDM, run.server.registeredIdm(AppRun.SESSION, "1"));

		// Cleared so that the order checks below see only the read's scripts.
		run.page.urls.clear();
		run.bridge().ICRead();
		run.await("setIcReadStatus('0');");
		Host.touchNfc(card);
		// 'ICカード' and 10000 come from the one history entry that AppRun.card writes.
		run.await("setIcReadResultEx('R0000', 'ICカード', 10000);");
		assertTrue(run.page.urls.indexOf("javascript:setIcReadStatus('1');")
				< run.page.urls.indexOf("javascript:setIcReadStatus('3');"));
		assertEquals(1, run.server.historyCount(AppRun.IDM));
	}
}
