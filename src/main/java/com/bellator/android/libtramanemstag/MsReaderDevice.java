package com.bellator.android.libtramanemstag;

import com.bellator.android.libtramaneictag.IcTagData;

/**
 * The Mobile Suica reader that MsTagReader drives; MsFelicaTagReader reads through the FeliCa
 * chip.
 */
interface MsReaderDevice {

	/** @return 0:成功 1:失敗 */
	int open();

	void startReading();

	/** @return 0:成功 1:失敗 */
	int close();

	/** @return 0:成功 1:失敗 */
	int pause();

	IcTagData getTagData();

	boolean isReady();

	boolean isOpened();
}
