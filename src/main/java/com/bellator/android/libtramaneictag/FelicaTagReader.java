/*
 * Drives a FeliCa chip through its bound service. open() binds the service, and onServiceConnected
 * activates the chip with the configured keys. finished() or errorOccurred() then reports the
 * outcome, and each ends in the listener's onRequested. Once the chip is opened, startRead()
 * launches a TagReadThread that fills tagData and calls back the listener. The fields listener,
 * tagData and felica are package-visible so that the thread and the notifier can reach them.
 * close() undoes these steps in reverse: it stops and joins the thread, closes and inactivates the
 * chip, then unbinds.
 */
package com.bellator.android.libtramaneictag;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.felicanetworks.mfc.AppInfo;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaEventListener;
import com.felicanetworks.mfc.FelicaException;

public class FelicaTagReader implements ServiceConnection, FelicaEventListener,
ITagReader {
	private static final String TAG = FelicaTagReader.class.getSimpleName();
	/**
	 * Keys handed to activateFelica when the service connects.
	 */
	private final static String[] felicaKeys = ServerConfig.FELICA_KEYS;

	/**
	 * Created in the constructor, so it posts to the Looper of the constructing thread;
	 * errorOccurred uses it to deliver its notification there.
	 */
	private Handler handler;
	private boolean reading;
	private Context context;
	private boolean serviceBound;
	/**
	 * Becomes true when activation finishes, or when activation fails because another application
	 * holds the chip.
	 */
	private boolean ready;
	/**
	 * Set by finished() before it tries felica.open(), so that close() calls felica.close() before
	 * inactivating the chip.
	 */
	private boolean pendingOpen;
	ITagListener listener;
	private TagReadThread readThread;
	IcTagData tagData;
	Felica felica;

	public FelicaTagReader(Activity c, ITagListener listener) {
		Utility.debugOut("FelicaTagReader", "[IN]");
		handler = new Handler();

		context = c;
		this.listener = listener;

		tagData = null;
		ready = false;
		reading = false;

		Utility.debugOut("FelicaTagReader", "[OUT]");
	}

	/**
	 * リーダーを開きシステムを初期化します。
	 */
	@Override
	public final int open() {
		// Returns 0 when the bind succeeds now or has already succeeded, and 1 when bindService
		// refuses. The chip itself is activated later and asynchronously, in onServiceConnected.
		Utility.debugOut(TAG + "#open", "[IN]");
		boolean bound = false;


		Utility.debugOut("FelicaTagReader", "ServiceConnect [IN]");

		// serviceBound becomes true once the bind is requested, so a close before
		// onServiceConnected still unbinds and the pending connection never arrives.
		if (!this.serviceBound) {

			Intent bindIntent = new Intent();
			bindIntent.setClass(context, Felica.class);

			if (!context.bindService(bindIntent, this, Context.BIND_AUTO_CREATE)) {
				Utility.debugOut("FelicaTagReader", "ServiceConnect サービス接続失敗");
				bound = false;
			} else {
				Utility.debugOut("FelicaTagReader", "ServiceConnect サービス接続済み");
				this.serviceBound = true;
				bound = true;
				Utility.debugOut("FelicaTagReader", "ServiceConnect [OUT]");
			}
		} else {
			Utility.debugOut("FelicaTagReader", "ServiceConnect サービス接続済み");
			bound = true;
			Utility.debugOut("FelicaTagReader", "ServiceConnect [OUT]");
		}

		if ( false == bound ) {
			Utility.debugOut(TAG + "open", "サービス起動失敗、Felicaサポートしない");
			Utility.debugOut(TAG + "#open", "[OUT]");
			Utility.debugOut(TAG + "#open", "ret = " + 1);
			return 1;
		}

		Utility.debugOut(TAG + "#open", "[OUT]");
		Utility.debugOut(TAG + "#open", "ret = " + 0);

		return 0;
	}

	/**
	 * リーダーを閉じシステムを終了します。
	 */
	@Override
	public final synchronized int close() {
		// Returns 0 on success and 1 if joining the thread is interrupted or the chip throws.
		// Later steps still run after either failure, so unbinding is still attempted.
		int ret = 0;
		Utility.debugOut("FelicaTagReader", "close [IN]");
		if (null != readThread) {
			// requestStop only clears flags, and join waits for any select or block read in
			// progress to end before felica is cleared below.
			readThread.requestStop();
			try {
				readThread.join();
			} catch (InterruptedException e) {
				Utility.errorOut("FelicaTagReader",
						"close 読み取りスレッド停止時に例外発生" + "\n"
								+ e.getLocalizedMessage());
				ret = 1;
			}
			readThread = null;
		}
		try {
			if (null != felica) {
				if (pendingOpen) {
					pendingOpen = false;
					felica.close();
				}
				felica.inactivateFelica();
			}
		} catch (FelicaException e) {
			Utility.errorOut("FelicaTagReader",
					"close FeliCaチップ無効化に例外発生:" + e.getLocalizedMessage());
			ret = 1;
		}
		// Cleared even when inactivation threw, so the next open() rebinds and onServiceConnected
		// supplies a fresh instance.
		felica = null;

		Utility.debugOut("FelicaTagReader", "ServiceDisConnect [IN]");
		if (this.serviceBound) {
			this.serviceBound = false;
			context.unbindService(this);
		}
		Utility.debugOut("FelicaTagReader", "ServiceDisConnect [OUT]");

		Utility.debugOut("FelicaTagReader", "close [OUT]");

		return ret;
	}

	@Override
	public final IcTagData getTagData() {
		return tagData;
	}

	@Override
	public final void startRead() {
		// Cleared first, so getTagData returns null until the new thread stores a fresh IcTagData.
		tagData = null;
		// A thread starts only when none exists. readThread is reset only in close(), so calls
		// made after a read has ended do nothing until close() runs.
		if (null == readThread) {
			readThread = new TagReadThread(this);
			if (null != readThread) {
				readThread.start();
			} else {
				listener.onCallBack();
			}
		}
	}

	@Override
	public final boolean isReady() {
		return ready;
	}

	@Override
	public void errorOccurred(int errorCode, String errorMessage,
			AppInfo anotherAppInfo) {
		// Called by the FeliCa service when activation fails. errorno is 4 by default, 2 for code
		// 3 and 3 for code 7, and it is only logged, like the message.
		Utility.debugOut("FelicaTagReader.errorOccurred", "[IN]");
		int errorno = 4;
		String result = "";
		switch (errorCode) {
		case 4: {
			result += "Felica#activateFelica() failed\n";
			result += "Error:";
			result += "valid permits not found";
		}
			break;
		case 3: {
			result += "Felica#activateFelica() failed\n";
			result += "Error:";
			result += "HTTP error";
			errorno = 2;
		}
			break;
		case 7: {
			result = "Felica#activateFelica() failed\n";
			result += "Error:";
			result += "FeliCa Chip is used by other application(PID:"
					+ anotherAppInfo.getPid() + ")";

			errorno = 3;
			// Code 7 marks the reader ready even though activation failed, so isReady() being true
			// does not by itself mean the chip was opened.
			ready = true;
		}
			break;
		default: {
			result += "Felica#activateFelica() failed\n";
			result += "Error:";
			result += "unexpected error";
		}
			break;
		}

		Utility.debugOut("FelicaTagReader.errorOccurred", "errorno: " + errorno);
		Utility.debugOut("FelicaTagReader.errorOccurred", "result: " + result);
		// reading is cleared and the notice goes through the handler, so onRequested runs on the
		// handler's thread.
		reading = false;
		handler.post(new FelicaRequestNotifier(this));
		Utility.debugOut("FelicaTagReader.errorOccurred", "[OUT]");
	}

	@Override
	public final boolean isReading() {
		return reading;
	}

	@Override
	public void finished() {
		Utility.debugOut("FelicaTagReader.finished", "[IN]");
		// Called when activation succeeds. pendingOpen is set before open, so the close() in the
		// catch below also calls felica.close().
		ready = true;
		pendingOpen = true;
		if (felica != null) {
			try {
				felica.open();
				reading = true;
			} catch (FelicaException e) {
				this.close();
				reading = false;
			} finally {
				// The listener is notified whether open succeeded or not; reading tells which.
				// Unlike errorOccurred, this call is made directly rather than posted.
				if (listener != null)
					listener.onRequested();
			}
		}
		Utility.debugOut("FelicaTagReader.finished", "[OUT]");
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Utility.debugOut("FelicaTagReader.onServiceConnected", "[IN]");
		// activateFelica only starts activation; its outcome arrives through finished() or
		// errorOccurred(), and only a synchronous throw is reported here.
		boolean ret = false;
		// serviceBound is set again here, for a connection that comes back after a disconnect.
		this.felica = ((Felica.LocalBinder) service).getInstance();
		this.serviceBound = true;
		try {
			felica.activateFelica(felicaKeys, this);
			ret = true;
		} catch (IllegalArgumentException e) {
			ret = false;
		} catch (FelicaException e) {
			ret = false;
		}
		if ((!ret) && (listener != null)) {
			reading = false;
			listener.onRequested();
		}
		Utility.debugOut("FelicaTagReader.onServiceConnected", "[OUT]");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Utility.debugOut("FelicaTagReader.onServiceDisconnected", "[IN]");
		// Cleared before close() so that close() skips unbindService for a connection the system
		// has already dropped.
		serviceBound = false;
		reading = false;
		this.close();
		if (listener != null) {
			listener.onRequested();
		}
		Utility.debugOut("FelicaTagReader.onServiceDisconnected", "[OUT]");
	}
}
