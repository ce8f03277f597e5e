/*
 * Background thread that waits for a FeliCa card, reads fixed blocks from it into the owner's
 * tagData and reports through the owner's listener. Each loop pass tries a select, and until one
 * succeeds, FeliCa errors are logged and the loop retries. Once a select succeeds, tagFound is
 * set, so the loop ends after that pass whether the reads succeed, fail or are cancelled.
 */
package com.bellator.android.libtramaneictag;

import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.CyclicData;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.RandomData;

public final class TagReadThread extends Thread {

	private FelicaTagReader owner;
	/**
	 * Volatile because requestStop is called from the closing thread while run() reads these
	 * flags.
	 */
	private volatile boolean running = true;
	private volatile boolean tagFound = false;

	public TagReadThread(FelicaTagReader felicaTagReader) {
		owner = felicaTagReader;
	}

	public final void requestStop() {
		tagFound = false;
		running = false;
	}

	@Override
	public final void run() {
		owner.tagData = new IcTagData();
		if (owner.tagData == null) {
			requestStop();
			owner.listener.onCallBack();
			return;
		}
		while (running) {
			if (owner.felica == null) {
				break;
			}
			else if(this.tagFound){
				break;
			}
			try {
				if (interrupted())
					break;
				else {
					owner.felica.setSelectTimeout(500);
					owner.felica.select(1, 3);
					this.tagFound = true;
					owner.listener.onTagFind();
				}

				// IDm
				owner.tagData.idm = Utility.toHexString(owner.felica
						.getIDm());

				// ICコードを16進数変換
				byte[] icCode = owner.felica.getICCode();
				// Only the first two IC code bytes are kept and the other six are zero; an IC code
				// shorter than two bytes yields eight zero bytes.
				byte[] bytes = new byte[8];
				if (icCode.length > 1) {
					bytes[0] = icCode[0];
					bytes[1] = icCode[1];
				} else {
					bytes[0] = 0;
					bytes[1] = 0;
				}
				for (int i = 2; i < 8; i++) {
					bytes[i] = 0;
				}
				owner.tagData.icCode = Utility.toHexString(bytes);

				for (int i = 0; i < 20; i++) // サービスコード=0x090F
				{
					BlockList blockList = new BlockList();
					// 2319 is 0x090F, the service code named above; blocks 0 to 19 are read with
					// one request each.
					blockList.add(new Block(2319, i));

					bytes = ((CyclicData) owner.felica
							.read(blockList)[0]).getBytes();
					owner.tagData.blocks090f[i] = Utility.toHexString(bytes);

				}

				for (int i = 0; i < 3; i++) // サービスコード=0x108F
				{
					BlockList blockList = new BlockList();
					// 4239 is 0x108F; blocks 0 to 2 are read.
					blockList.add(new Block(4239, i));
					bytes = ((CyclicData) owner.felica
							.read(blockList)[0]).getBytes();
					owner.tagData.blocks108f[i] = Utility.toHexString(bytes);

				}

				for (int i = 0; i <= 0; i++) // サービスコード=0x008B
				{
					BlockList blockList = new BlockList();
					blockList.add(new Block(139, 0));

					bytes = ((RandomData) owner.felica.read(blockList)[0])
							.getBytes();
					owner.tagData.blocks008b[i] = Utility.toHexString(bytes);

				}

				// リクエストキャンセルを判定

				if ((IcTagReader.cancelFlag == true)) {
					break;
				}
				owner.listener.onCallBack();
			} catch (FelicaException e) {
				// An error after the card was selected discards tagData but still calls back, so
				// the listener sees null data; tagFound then ends the loop.
				if (tagFound) {
					owner.tagData = null;
					owner.listener.onCallBack();
					Utility.errorOut("FelicaTagReader.ReadThread",
							"Error : 途中で抜かれた");
				}
				Utility.errorOut("FelicaTagReader.ReadThread", "読み込みに失敗");
			}
		}
	}
}
