/*
 * Posted after a successful card-information task; it calls the listener's onCallBackICReadCard
 * when a listener is set.
 */
package com.bellator.android.libtramaneictag;

/**
 * コールバック通知用スレッド
 * 
 * 
 */
final class IcReadCallbackRunnable implements Runnable {

	private IcReadTask task;

	IcReadCallbackRunnable(IcReadTask readTask) {
		task = readTask;
	}

	@Override
	public final void run() {
		if (task.reader.listener != null) {
			task.reader.listener.onCallBackICReadCard();
		}
	}
}
