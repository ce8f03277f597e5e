/*
 * Posted after a tag read to route the follow-up by processType. A pending cancel first runs
 * CancelReadProcess, and routing still happens afterwards: type 1 goes to onReadedSetIc and type 2
 * to onReadedIcRead.
 */
package com.bellator.android.libtramaneictag;

/**
 * 読み込み後の処理を処理種別ごとに振り分けるRunnable.
 * 
 * 
 */
final class IcReaderStatusRunnable implements Runnable {
	private IcTagReader reader;

	IcReaderStatusRunnable(IcTagReader icTagReader) {
		this.reader = icTagReader;
	}

	@Override
	public final void run() {
		if (IcTagReader.cancelFlag) {
			reader.CancelReadProcess();
		}

		if (reader.processType == 1) {
			reader.onReadedSetIc();
		}
		if (reader.processType == 2) {
			reader.onReadedIcRead();
		}

	}
}
