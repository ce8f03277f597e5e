/*
 * When posted to a Handler, it tells the owning reader's listener that a FeliCa request has
 * finished, if a listener is set.
 */
package com.bellator.android.libtramaneictag;

final class FelicaRequestNotifier implements Runnable {
	private FelicaTagReader owner;

	FelicaRequestNotifier(FelicaTagReader source) {
		owner = source;
	}

	@Override
	public final void run() {
		if (owner.listener != null)
			owner.listener.onRequested();
	}
}
