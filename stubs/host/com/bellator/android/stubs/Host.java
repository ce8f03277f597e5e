package com.bellator.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.felicanetworks.mfc.Felica;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a run under Robolectric, for the tests and the start command: what Android
 * and the phone do for the app.
 */
public final class Host {

	private Host() {
	}

	/**
	 * Creates the FeliCa SDK's service and lets Android bind it, as a phone with the SDK does.
	 *
	 * @return the service, whose setTag holds a card to the chip
	 */
	public static Felica bindFelica() {
		Application app = RuntimeEnvironment.getApplication();
		Felica felica = Robolectric.setupService(Felica.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, Felica.class), felica.onBind(null));
		return felica;
	}

	/** Gives the phone an NFC controller, switched on or off. */
	public static void nfc(boolean enabled) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
	}

	/** Holds a card to the phone's NFC reader: Android's broadcast of the discovered tag. */
	public static void touchNfc(FelicaCard card) {
		RuntimeEnvironment.getApplication().sendBroadcast(card.discoveredIntent());
	}
}
