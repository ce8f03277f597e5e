/*
 * Each test starts the app with NFC either absent, off or on, signs in, calls the bridge's ICRead,
 * and waits for the result code that the page receives.
 */
package com.bellator.android.tmval.activity;

import com.bellator.android.libtramaneictag.IcTagReader;
import com.bellator.android.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** How an IC card history read ends on the page when something is missing or fails. */
@RunWith(RobolectricTestRunner.class)
public class IcCardErrorsTest {

	@Test
	public void noNfcReader() {
		// Without an NFC reader the read ends at once with 22001, whereas NFC switched off gives
		// 22004.
		AppRun run = new AppRun(false, false).signIn();
		run.bridge().ICRead();
		run.await("setIcReadResult('22001');");
	}

	@Test
	public void nfcSwitchedOff() {
		AppRun run = new AppRun(true, false).signIn();
		run.bridge().ICRead();
		run.await("setIcReadResult('22004');");
	}

	@Test
	public void noCardWithinTheTimeout() {
		AppRun run = new AppRun(true, true).signIn();
		run.bridge().ICRead();
		run.await("setIcReadResult('23002');");
	}

	@Test
	public void serviceAnswersAnErrorForAnUnregisteredCard() {
		AppRun run = new AppRun(true, true).signIn();
		run.bridge().ICRead();
		// The card is touched only after status '0' reaches the page, so the reader is already
		// waiting for it.
		run.await("setIcReadStatus('0');");
		Host.touchNfc(AppRun.card());
		// The server was reset, so the card is not registered and the service answers with an
		// error, which the page gets as 25001.
		run.await("setIcReadResult('25001');");
	}

	@Test
	public void serviceUnreachable() {
		AppRun run = new AppRun(true, true).signIn();
		IcTagReader reader = ReflectionHelpers.getField(run.activity, "mReader");
		// The activity's own reader is pointed at an address where nothing answers, which gives
		// 25002.
		reader.setServerUri("127.0.0.1:9");
		run.bridge().ICRead();
		run.await("setIcReadStatus('0');");
		Host.touchNfc(AppRun.card());
		run.await("setIcReadResult('25002');");
	}
}
