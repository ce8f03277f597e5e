/*
 * Each test builds a fresh activity, a FelicaTagReader and a counting Listener, and then sets the
 * reader's felica field directly. Once the chip is attached and finished() is called, startRead
 * runs against whatever tag the chip currently holds, and the listener counts what the reader
 * reports.
 */
package com.bellator.android.libtramaneictag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bellator.android.stubs.Host;
import com.bellator.android.tmval.activity.AppRun;
import com.felicanetworks.mfc.Felica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The FeliCa-chip layer behind the permit check: the test plays the activation the check would
 * have allowed by handing the reader the chip and calling finished().
 */
@RunWith(RobolectricTestRunner.class)
public class FelicaTagReaderTest {

	/**
	 * JUnit creates a new instance for every test, so each test gets its own chip, listener and
	 * reader, and all counts start at zero.
	 */
	private final Felica felica = Host.bindFelica();
	private final Listener listener = new Listener();
	private final FelicaTagReader reader = new FelicaTagReader(
			Robolectric.buildActivity(Activity.class).setup().get(), listener);

	@Test
	public void readsTheCardHeldToTheChip() throws InterruptedException {
		// The flag is static, so a value set by another test in the same JVM would otherwise carry
		// over into this one.
		IcTagReader.cancelFlag = false; // as IcTagReader.StartReadProcess leaves it
		reader.felica = felica;
		// finished() is what makes the reader ready and reading, and it reports onRequested
		// exactly once.
		reader.finished();
		assertTrue(reader.isReady() && reader.isReading());
		assertEquals(1, listener.requested);

		felica.setTag(AppRun.card().toTag());
		reader.startRead();
		// The loop polls for up to 250 × 20 ms, which is 5 s, for the single callback.
		for (int i = 0; i < 250 && listener.callBacks == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, listener.found);
		assertEquals(1, listener.callBacks);
		IcTagData data = reader.getTagData();
		assertEquals(AppRun.IDM, data.idm);
		// The first two PMm bytes of AppRun.card(), 0x01 and 0x20, padded with zeros to eight
		// bytes.
		assertEquals("0120000000000000", data.icCode);
		// The history block that AppRun.card writes, passed through toHexString: 0x16 at byte 0,
		// 0x21 0xA5 at bytes 4–5, and 0x10 0x27 at bytes 10–11.
		assertEquals("1600000021A500000000102700000000", data.blocks090f[0]);
		// Block 19 was never written, yet all twenty history blocks are filled, with zeros.
		assertEquals("00000000000000000000000000000000", data.blocks090f[19]);
		// A block is 16 bytes, which gives 32 hex characters.
		assertEquals(32, data.blocks108f[2].length());
		assertEquals(32, data.blocks008b[0].length());
		assertEquals(0, reader.close());
	}

	@Test
	public void waitsForACardUntilClosed() throws InterruptedException {
		reader.felica = felica;
		reader.finished();
		reader.startRead();
		Thread.sleep(700);
		// With no tag on the chip, 700 ms passes with no find and no callback; closing ends the
		// wait without reporting either.
		assertEquals(0, listener.found + listener.callBacks);
		assertEquals(0, reader.close());
		assertEquals(0, listener.found + listener.callBacks);
	}

	@Test
	public void closeBeforeTheServiceConnectsReleasesTheBinding() {
		assertEquals(0, reader.open());
		assertEquals(0, reader.close());
		// Closing before the service connects must still unbind the reader, which is itself the
		// ServiceConnection.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
				.contains(reader));
	}

	private static final class Listener implements ITagListener {
		/**
		 * volatile so that the polling loop sees counts changed outside the test thread.
		 */
		volatile int requested, found, callBacks;

		@Override
		public void onCallBack() {
			callBacks++;
		}

		@Override
		public void onRequested() {
			requested++;
		}

		@Override
		public void onTagFind() {
			found++;
		}
	}
}
