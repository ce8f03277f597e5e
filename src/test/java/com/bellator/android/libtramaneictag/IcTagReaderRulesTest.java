/*
 * Checks IcTagReader's rules by writing its private fields with ReflectionHelpers and then reading
 * what it reports. The tests cover the getReqResult table, the timeout clamp, the refusal of Read
 * while a tag is locked, the domain and secret-key checks, and how service answers map to
 * resultCode. Each test works on a fresh reader that has a null listener.
 */
package com.bellator.android.libtramaneictag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bellator.android.stubs.CardApiServer;
import com.bellator.android.stubs.Host;
import com.bellator.android.tmval.activity.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IcTagReaderRulesTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final IcTagReader reader = new IcTagReader(activity, null);

	@Test
	public void reqResultFollowsFelicaThenNfc() {
		// The result is -1 until requestDone is set.
		assertEquals(-1, reader.getReqResult());
		ReflectionHelpers.setField(reader, "requestDone", true);
		// felicaUsable, felicaAvailable, nfcUsable, nfcAvailable -> result
		int[][] table = { { 1, 1, 0, 0, 0 }, { 0, 1, 1, 1, 5 }, { 0, 1, 0, 1, 2 }, { 0, 1, 0, 0, 3 },
				{ 0, 0, 1, 1, 6 }, { 0, 0, 0, 1, 4 }, { 0, 0, 0, 0, 1 } };
		// The rows run in order on one reader. When FeliCa is usable the result is 0 whatever NFC
		// is doing, so FeliCa is checked first; {0,0,1,1} with no FeliCa and NFC present and on
		// gives 6, and nothing at all gives 1.
		for (int[] row : table) {
			ReflectionHelpers.setField(reader, "felicaUsable", row[0] == 1);
			ReflectionHelpers.setField(reader, "felicaAvailable", row[1] == 1);
			ReflectionHelpers.setField(reader, "nfcUsable", row[2] == 1);
			ReflectionHelpers.setField(reader, "nfcAvailable", row[3] == 1);
			assertEquals(row[4], reader.getReqResult());
		}
	}

	@Test
	public void timeoutIsClampedToOneToSixtySeconds() {
		Host.bindFelica();
		// 500 ms is raised to 1000, and 120000 is lowered to 60000.
		reader.StartReadProcess(500);
		assertEquals(1000, (int) ReflectionHelpers.getField(reader, "timeout"));
		reader.StartReadProcess(120000);
		assertEquals(60000, (int) ReflectionHelpers.getField(reader, "timeout"));
	}

	@Test
	public void readRefusedWhileATagIsLockedStartsNothing() {
		int[] calls = new int[2]; // results, reads started
		IcTagReader locked = new IcTagReader(activity, new ICardListener() {
			public void onCallBackICReadCardStatus(int status) {}
			public void onCallBackICReadCard() { calls[0]++; }
			public void onCallBackSetICCardStatus(int status) {}
			public void onCallBackSetICCard() {}
		});
		locked.processType = 2;
		locked.mTagReader = new ITagReader() {
			public int open() { return 0; }
			public int close() { return 0; }
			public IcTagData getTagData() { return null; }
			public void startRead() { calls[1]++; }
			public boolean isReady() { return true; }
			public boolean isReading() { return true; }
		};
		// As onRequested leaves it with NFC usable, and a card found since.
		ReflectionHelpers.setField(locked, "status", 2);
		ReflectionHelpers.setField(locked, "connectStage", 2);
		ReflectionHelpers.setField(locked, "nfcUsable", true);
		locked.onTagFind();
		// With the tag locked by onTagFind, Read is refused: one result callback arrives with
		// 23001, startRead is never called, and no timer is armed.
		locked.Read();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls[0]);
		assertEquals("23001", locked.getReadResultICReadCard().getResponseStatus());
		assertEquals(0, calls[1]);
		assertNull(locked.timer);
	}

	@Test
	public void serverDomainMustBeAServiceHostAndKeyEightToSixtyFourLettersOrDigits() {
		assertTrue(reader.changeCPServerDomain("stgtm.service.example"));
		assertEquals("https://stgtm.service.example/user/spapi/ic_card/read",
				ReflectionHelpers.getField(reader, "readIcUrl"));
		assertFalse(reader.changeCPServerDomain("other.example"));
		assertEquals("https://stgtm.service.example/user/spapi/ic_card/register",
				ReflectionHelpers.getField(reader, "setIcUrl"));

		assertTrue(reader.changeCPServerSecretKey("abcd1234"));
		// Seven characters is too short, a hyphen is not a letter or digit, and 65 'a's is over
		// the limit; each failure keeps "abcd1234".
		assertFalse(reader.changeCPServerSecretKey("abc1234"));
		assertFalse(reader.changeCPServerSecretKey("abcd-1234"));
		assertFalse(reader.changeCPServerSecretKey(new String(new char[65]).replace('\0', 'a')));
		assertEquals("abcd1234", ReflectionHelpers.getField(reader, "serverSecretKey"));
	}

	@Test
	public void replyMapsToAResultCode() {
		// Clears the server's stored registrations and history so that the replies do not depend
		// on earlier tests.
		CardApiServer.start().reset();
		reader.tagData = new IcTagData();
		reader.tagData.idm = AppRun.IDM;

		// The service answers, but not R0000: the request names no session.
		reader.SvrCommICRead();
		// resultCode 2 means the service answered with a status other than R0000; 3 below means
		// nothing answered at that address.
		assertEquals(2, reader.resultCode);
		assertEquals(CardApiServer.STATUS_MISSING_FIELD,
				reader.getReadResultICReadCard().getResponseStatus());
		reader.SvrCommSetIC();
		assertEquals(2, reader.resultCode);

		// No answer.
		reader.setServerUri("127.0.0.1:9");
		reader.SvrCommICRead();
		assertEquals(3, reader.resultCode);

		// An answer that is not the service's XML.
		assertNull(Utility.getElementsValueICRead("<html><body>maintenance</body></html>"));
		assertNull(Utility.getElementsValueSetIC("maintenance"));
	}
}
