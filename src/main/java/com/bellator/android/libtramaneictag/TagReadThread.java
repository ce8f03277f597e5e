package com.bellator.android.libtramaneictag;

import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.CyclicData;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.RandomData;

/**
 * Waits for a tag, then reads fixed blocks into owner.tagData and reports through owner.listener.
 */
public final class TagReadThread extends Thread {

	private FelicaTagReader owner;
	private volatile boolean running = true;
	private volatile boolean tagFound = false;

	public TagReadThread(FelicaTagReader felicaTagReader) {
		owner = felicaTagReader;
	};

	public final void requestStop() {
		// Clearing tagFound as well lets the loop end only through running.
		tagFound = false;
		running = false;
	};

	@Override
	public final void run() {
		owner.tagData = new IcTagData();
		if (owner.tagData == null) {
			requestStop();
			owner.listener.onCallBack();
			return;
		}
		// A FelicaException before select succeeds means the loop tries again. Once tagFound is
		// true, the loop exits at its next check, whether the read succeeded or failed.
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
				byte[] value = owner.felica.getICCode();
				// Keeps only the first two IC code bytes and pads with zeros to 8 bytes. A reply
				// shorter than 2 bytes gives all 8 bytes zero.
				byte[] newVlue = new byte[8];
				if (value.length > 1) {
					newVlue[0] = value[0];
					newVlue[1] = value[1];
				} else {
					newVlue[0] = 0;
					newVlue[1] = 0;
				}
				for (int i = 2; i < 8; i++) {
					newVlue[i] = 0;
				}
				owner.tagData.icCode = Utility.toHexString(newVlue);

				// 2319 equals 0x090F. This reads blocks 0 to 19, one block per request, so
				// blocks090f must hold at least 20 entries.
				for (int i = 0; i < 20; i++) // サービスコード=0x090F
				{
					BlockList ttBlockList = new BlockList();
					ttBlockList.add(new Block(2319, i));

					newVlue = ((CyclicData) owner.felica
							.read(ttBlockList)[0]).getBytes();
					owner.tagData.blocks090f[i] = Utility.toHexString(newVlue);

				}

				// 4239 equals 0x108F. Three blocks are read, so blocks108f needs at least 3
				// entries.
				for (int i = 0; i < 3; i++) // サービスコード=0x108F
				{
					BlockList ttBlockList = new BlockList();
					ttBlockList.add(new Block(4239, i));
					newVlue = ((CyclicData) owner.felica
							.read(ttBlockList)[0]).getBytes();
					owner.tagData.blocks108f[i] = Utility.toHexString(newVlue);

				}

				// 139 equals 0x008B. The loop runs once and reads only block 0.
				for (int i = 0; i <= 0; i++) // サービスコード=0x008B
				{
					BlockList ttBlockList = new BlockList();
					ttBlockList.add(new Block(139, 0));

					newVlue = ((RandomData) owner.felica.read(ttBlockList)[0])
							.getBytes();
					owner.tagData.blocks008b[i] = Utility.toHexString(newVlue);

				}

				// リクエストキャンセルを判定

				if ((IcTagReader.cancelFlag == true)) {
					break;
				}
				owner.listener.onCallBack();
			} catch (FelicaException e) {
				// A failure after select means the tag was lost partway through, so partial data
				// is dropped and the listener is still called.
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
