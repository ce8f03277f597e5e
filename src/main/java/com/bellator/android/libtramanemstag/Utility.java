package com.bellator.android.libtramanemstag;

/**
 * libtramaneictag's Utility, under this package's name.
 */
final class Utility extends com.bellator.android.libtramaneictag.Utility {

	private Utility() {
	}
}
