/*
 * Drives MsTagReader through Device, an MsReaderDevice whose ready and opened flags the test sets
 * and whose counters record reads and pauses. The tests cover getReqResult as the chip state
 * changes, when Pause and Read are refused, a single timeout after pause and read, how the service
 * status maps to readResult, and the domain, key and timeout rules, which differ from
 * IcTagReader's.
 */
package com.bellator.android.libtramanemstag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bellator.android.libtramaneictag.IcTagData;
import com.bellator.android.stubs.CardApiServer;
import com.bellator.android.tmval.activity.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MsTagReaderRulesTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final MsTagReader reader = new MsTagReader(activity, null);
	private final Device device = new Device();

	@Test
	public void reqResultFollowsTheChipsState() {
		// The result is -1 until onRequested has run.
		assertEquals(-1, reader.getReqResult());
		reader.readerDevice = device;
		// Not ready gives 1, ready but not opened gives 2, and ready and opened gives 0. Only that
		// last call starts a read, so reads ends at 1.
		reader.onRequested();
		assertEquals(1, reader.getReqResult());
		device.ready = true;
		reader.onRequested();
		assertEquals(2, reader.getReqResult());
		device.opened = true;
		reader.onRequested();
		assertEquals(0, reader.getReqResult());
		assertEquals(1, device.reads);
	}

	@Test
	public void pauseAndReadAreRefusedOutOfStateOrWhileLocked() {
		reader.readerDevice = device;
		// Before onRequested has seen an opened chip, both Pause and Read are refused with 1 and
		// the device is not called.
		assertEquals(1, reader.Pause());
		assertEquals(1, reader.Read());

		device.ready = device.opened = true;
		reader.onRequested();
		assertEquals(0, reader.Pause());
		assertEquals(1, device.pauses);
		// Read restarts the device, so reads goes to 2 in total, the first having come from
		// onRequested.
		assertEquals(0, reader.Read());
		assertEquals(2, device.reads);

		reader.onTagFind();
		// Once a tag is found, both calls are refused and no further read starts.
		assertEquals(1, reader.Pause());
		assertEquals(1, reader.Read());
		assertEquals(2, device.reads);
	}

	@Test
	public void readAfterPauseTimesOutOnce() throws InterruptedException {
		int[] results = { 0 };
		MsTagReader reading = new MsTagReader(activity, new IMobileListener() {
			public void onCallBackMsICReadCard() { results[0]++; }
			public void onCallBackMsICReadCardStatus(int status) {}
			public void onCallBackMsSetICCard() {}
			public void onCallBackMsSetICCardStatus(int status) {}
		});
		reading.readerDevice = device;
		device.ready = device.opened = true;
		reading.StartMsICReadProcess("sess01", 300);
		reading.onRequested();
		assertEquals(0, reading.Pause());
		assertEquals(0, reading.Read());
		// 900 ms covers three 300 ms timeouts, yet only one result, 23002, is reported.
		Thread.sleep(900);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results[0]);
		assertEquals("23002", reading.getReadResultICReadCard().getResponseStatus());
	}

	@Test
	public void serviceStatusOtherThanR0000IsAFailure() {
		CardApiServer.start().reset();
		reader.readData = new IcTagData();
		reader.readData.idm = AppRun.IDM;
		// The service answers, but not R0000: the request names no session.
		reader.SvrCommICRead();
		// Both reading and registering give readResult 2 when the service status is not R0000.
		assertEquals(2, reader.readResult);
		reader.SvrCommSetIC();
		assertEquals(2, reader.readResult);
	}

	@Test
	public void serverDomainAndKeyPatterns() {
		// A host with a port is accepted; a bare name and a name followed by a path are refused,
		// and setIcUrl keeps the last accepted host.
		assertTrue(reader.changeCPServerDomain("localhost:8443"));
		assertFalse(reader.changeCPServerDomain("tm"));
		assertFalse(reader.changeCPServerDomain("tm.service.example/x"));
		assertEquals("https://localhost:8443/user/spapi/ic_card/register",
				ReflectionHelpers.getField(reader, "setIcUrl"));

		// Unlike IcTagReader, which accepts only letters and digits, this key may contain ':',
		// '.', '_' and '-'. Seven characters and a space are still refused.
		assertTrue(reader.changeCPServerSecretKey("key:1.2_3-4"));
		assertFalse(reader.changeCPServerSecretKey("key1234"));
		assertFalse(reader.changeCPServerSecretKey("key 12345"));
		assertEquals("key:1.2_3-4", ReflectionHelpers.getField(reader, "secretKey"));
	}

	@Test
	public void timeoutHasOnlyAnUpperBound() {
		reader.readerDevice = device;
		// 90000 is cut to 60000, but 500 is kept; unlike IcTagReader there is no 1000 ms floor.
		reader.StartReadProcess(90000);
		assertEquals(60000, (int) ReflectionHelpers.getField(reader, "timeout"));
		reader.StartReadProcess(500);
		assertEquals(500, (int) ReflectionHelpers.getField(reader, "timeout"));
	}

	/** A reader device whose chip state the test sets. */
	private static final class Device implements MsReaderDevice {
		/**
		 * MsTagReader reads the flags through isReady and isOpened, and the counters record
		 * startReading and pause calls.
		 */
		boolean ready, opened;
		int reads, pauses;

		@Override
		public int open() {
			return 0;
		}

		@Override
		public void startReading() {
			reads++;
		}

		@Override
		public int close() {
			return 0;
		}

		@Override
		public int pause() {
			pauses++;
			return 0;
		}

		@Override
		public IcTagData getTagData() {
			return null;
		}

		@Override
		public boolean isReady() {
			return ready;
		}

		@Override
		public boolean isOpened() {
			return opened;
		}
	}
}
