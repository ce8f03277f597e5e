/*
 * Performs the card-registration server exchange in the background, mirroring the card-information
 * task. resultCode becomes 1 without tag data, or 2 before SvrCommSetIC runs. onPostExecute maps
 * getReadResult() either to a finished status with the registration callback or to an error code
 * between 4001 and 7001.
 */
package com.bellator.android.libtramaneictag;

import android.os.AsyncTask;

/**
 * ICカード登録のサーバー通信を行うタスク.
 * 
 * 
 */
final class SetIcTask extends AsyncTask {

	final IcTagReader reader;

	SetIcTask(IcTagReader reader) {
		this.reader = reader;
	}

	@Override
	protected final Object doInBackground(final Object... params) {

		Utility.debugOut("IcTagReader.onReadedSetIc.doInBackground"
				, "[IN]");
		// キャンセル判定
		if (!isCancelled()) {
			// タグ読み込み結果が取れていない

			if (reader.tagData == null) {

				reader.resultCode = 1;

			} else {

				reader.resultCode = 2;

				reader.SvrCommSetIC();
			}

			Utility.debugOut(
					"IcTagReader.SessionSvr.doInBackground", "[OUT]");
		}
		return null;
	}

	/**
	 * スレッド後処理.
	 * 
	 */
	@Override
	public final void onPostExecute(final Object result) {
		Utility.debugOut("IcTagReader.SessionSvr.doInBackground", "[IN]");

		super.onPostExecute(result);
		// The read is marked done and cancel is cleared before any result is reported. AsyncTask
		// does not call this method after a cancel.
		reader.SetReadDone(true);
		reader.SetCancel(false);
		// Same mapping as the card-information task: 0 succeeds, 1 to 5 give 4001, 5001, 5002,
		// 6001 and 6002, and any other value gives 7001.
		switch(reader.getReadResult()){
		case 0:{
			reader.ReturnReaderStatus(ICardListener.FINISHH_ANALYZING);
			reader.handler.post(new SetIcCallbackRunnable(this));
		}
			break;
		case 1:	
			reader.ReturnError(4001);
		break;
		case 2:	
			reader.ReturnError(5001);
		break;
		case 3:	
			reader.ReturnError(5002);
		break;
		case 4:
			reader.ReturnError(6001);
		break;
		case 5:
			reader.ReturnError(6002);
		break;
		default :
			reader.ReturnError(7001);
			break;
		}
		Utility.debugOut("IcTagReader.SessionSvr.doInBackground", "[OUT]");
	}
}
