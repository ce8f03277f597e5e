/*
 * Posted to deliver a status value to the listener, using the registration callback for
 * processType 1 and the card-information callback for processType 2. Other types, or a missing
 * listener, send nothing.
 */
package com.bellator.android.libtramaneictag;

/**
 * コールバック通知用スレッド
 * 
 * 
 */
final class IcStatusRunnable implements Runnable {

	private IcTagReader reader;
	private int status;

	IcStatusRunnable(IcTagReader icTagReader, int value) {
		reader = icTagReader;
		status = value;
	}

	@Override
	public final void run() {
		if (reader.listener != null) {
			// ICカード登録
			if (reader.processType == 1) {
				reader.listener.onCallBackSetICCardStatus(status);
			}
			// ICカード情報取得
			if (reader.processType == 2) {
				reader.listener.onCallBackICReadCardStatus(status);
			}
		}
	}
}
