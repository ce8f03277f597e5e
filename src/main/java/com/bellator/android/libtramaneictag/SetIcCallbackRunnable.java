/*
 * Posted after a successful registration task; it calls the listener's onCallBackSetICCard when a
 * listener is set.
 */
package com.bellator.android.libtramaneictag;

/**
 * コールバック通知用スレッド
 * 
 * 
 */
final class SetIcCallbackRunnable implements Runnable {

	private SetIcTask task;

	SetIcCallbackRunnable(SetIcTask setIcTask) {
		task = setIcTask;
	}

	@Override
	public final void run() {
		if (task.reader.listener != null) {
			task.reader.listener.onCallBackSetICCard();
		}
	}
}
