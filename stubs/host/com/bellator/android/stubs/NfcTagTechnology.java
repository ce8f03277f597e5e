package com.bellator.android.stubs;

import org.robolectric.annotation.Implements;

/**
 * Part of the NFC controller stand-in under Robolectric: replaces Robolectric's own shadow of
 * BasicTagTechnology, whose connect only flips a flag, so that the framework's real connect and
 * transceive reach the card (FelicaCard) through its INfcTag.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class NfcTagTechnology {
}
