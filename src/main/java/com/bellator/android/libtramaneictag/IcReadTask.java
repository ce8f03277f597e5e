/*
 * Runs the card-information server exchange off the main thread, then dispatches its outcome.
 * doInBackground sets resultCode to 1 when no tag data was read; otherwise it sets 2 before
 * calling SvrCommICRead. onPostExecute maps getReadResult() either to a success status plus
 * callback or to an error code.
 */
package com.bellator.android.libtramaneictag;

import android.os.AsyncTask;

/**
 * ICカード情報取得のサーバー通信を行うタスク.
 * 
 * 
 */
final class IcReadTask extends AsyncTask {

	final IcTagReader reader;

	IcReadTask(IcTagReader reader) {
		this.reader = reader;
	}

	@Override
	protected final Object doInBackground(final Object... params) {

		Utility.debugOut("IcTagReader.onReadedIcRead.doInBackground"
				, "[IN]");
		// キャンセル判定
		if (!isCancelled()) {
			// タグ読み込み結果が取れていない

			if (reader.tagData == null) {

				reader.resultCode = 1;

			} else {

				reader.resultCode = 2;

				reader.SvrCommICRead();
			}

			Utility.debugOut(
					"IcTagReader.onReadedIcRead.doInBackground", "[OUT]");
		}
		return null;
	}

	/**
	 * スレッド後処理.
	 * 
	 */
	@Override
	public final void onPostExecute(final Object result) {
		Utility.debugOut("IcTagReader.onReadedIcRead.onPostExecute"
				, "[IN]");
		super.onPostExecute(result);
		// The read is marked done and cancel is cleared before the result is dispatched, so a new
		// read can begin even on the error paths. AsyncTask does not call this method after a
		// cancel.
		reader.SetReadDone(true);
		reader.SetCancel(false);
		// Result 0 reports the analysis-finished status and posts the success callback. Results 1
		// to 5 map to errors 4001, 5001, 5002, 6001 and 6002, and any other value maps to 7001.
		switch(reader.getReadResult()){
		case 0:{
			reader.ReturnReaderStatus(ICardListener.FINISHH_ANALYZING);
			reader.handler.post(new IcReadCallbackRunnable(this));
			Utility.debugOut("IcTagReader.onReadedIcRead.onPostExecute"
					, "[BREAK 1]");
		}
			break;
		case 1:	
			reader.ReturnError(4001);
			Utility.debugOut("IcTagReader.onReadedIcRead.onPostExecute"
					, "[BREAK 2]");
			break;
		case 2:	
			reader.ReturnError(5001);
			Utility.debugOut("IcTagReader.onReadedIcRead.onPostExecute"
					, "[BREAK 3]");
			break;
		case 3:	
			reader.ReturnError(5002);
			Utility.debugOut("IcTagReader.onReadedIcRead.onPostExecute"
					, "[BREAK 4]");
			break;
		case 4:
			reader.ReturnError(6001);
			Utility.debugOut("IcTagReader.onReadedIcRead.onPostExecute"
					, "[BREAK 5]");
			break;
		case 5:
			reader.ReturnError(6002);
			Utility.debugOut("IcTagReader.onReadedIcRead.onPostExecute"
					, "[BREAK 6]");
			break;
		default :
			reader.ReturnError(7001);
			Utility.debugOut("IcTagReader.onReadedIcRead.onPostExecute"
					, "[BREAK 7]");
			break;
		}
		Utility.debugOut("IcTagReader.onReadedIcRead.onPostExecute", "[OUT]");
	}
}
