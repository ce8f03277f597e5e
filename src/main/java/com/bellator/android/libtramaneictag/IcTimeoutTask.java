/*
 * Timer task for the read wait: while timerPending is set it reports error 3002; otherwise it
 * cancels the reader's timer.
 */
package com.bellator.android.libtramaneictag;

import java.util.TimerTask;

/**
 * ICカード読み込み待ちタスク
 * 
 * 
 */
final class IcTimeoutTask extends TimerTask {

	private IcTagReader reader;

	IcTimeoutTask(IcTagReader icTagReader) {
		reader = icTagReader;
	}

	@Override
	public final void run() {
		if (reader.timerPending) {
			reader.ReturnError(3002);
		} else {
			reader.timer.cancel();
		}
	}
}
