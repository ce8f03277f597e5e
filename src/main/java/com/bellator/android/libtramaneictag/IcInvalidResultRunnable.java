/*
 * When posted, reports a result the library itself judged invalid. For card registration
 * (processType 1) it stores a result coded value plus 10000, and for card lookup (processType 2)
 * value plus 20000; for example, 3002 gives "13002" or "23002". It then fires the matching
 * listener callback.
 */
package com.bellator.android.libtramaneictag;

/**
 * コールバック通知用スレッド
 * 
 * 
 */
final class IcInvalidResultRunnable implements Runnable {

	private IcTagReader reader;
	private int code;

	IcInvalidResultRunnable(IcTagReader icTagReader, int value) {
		reader = icTagReader;
		code = value;
	}

	@Override
	public final void run() {
		if (reader.listener != null) {
			// ICカード登録
			if (reader.processType == 1) {
				reader.setIcResult = new ICReadResultSetICCard(String
						.valueOf(code + 10000), "ライブラリ内での無効判定");
				reader.listener.onCallBackSetICCard();
			}
			// ICカード情報取得
			if (reader.processType == 2) {
				reader.readIcResult = new ICReadResultICReadCard(String
						.valueOf(code + 20000), "ライブラリ内での無効判定", null,
						null);
				reader.listener.onCallBackICReadCard();

			}
		}
	}
}
