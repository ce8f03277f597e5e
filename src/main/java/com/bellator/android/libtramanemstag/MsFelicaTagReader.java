/*
 * Drives a FeliCa chip through the platform service and feeds a read thread. open binds the
 * service, and onServiceConnected takes the Felica instance and calls activateFelica. The outcome
 * arrives either in finished, which opens the chip and tries one select, or in errorOccurred, and
 * both end in the listener's onRequested. startReading then runs a TagReadThread that fills
 * tagData, sharing felicaDevice, listener and tagData with this object. pause stops only that
 * thread, while close also closes and inactivates the device and unbinds the service.
 */
package com.bellator.android.libtramanemstag;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.bellator.android.libtramaneictag.IcTagData;
import com.bellator.android.libtramaneictag.ServerConfig;
import com.felicanetworks.mfc.AppInfo;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaEventListener;
import com.felicanetworks.mfc.FelicaException;

/** FeliCa ﾀｸﾞﾘｰﾀﾞｰ */
public class MsFelicaTagReader implements ServiceConnection, FelicaEventListener, MsReaderDevice {

	/** ﾃﾞﾊﾞｯｸ用TAGﾚﾍﾞﾙ */
	private String logTag = MsFelicaTagReader.class.getSimpleName();
	/** ｼｽﾃﾑｺｰﾄﾞ */
	private static final String[] systemCodes = ServerConfig.FELICA_KEYS;
	/** 読込ｽﾚｯﾄﾞ */
	private TagReadThread readThread;
	/** ｻｰﾋﾞｽ接続済みﾌﾗｸﾞ */
	private boolean serviceBound;
	/** ﾌｪﾘｶﾌﾟﾗｯﾄﾌｫｰﾑｵｰﾌﾟﾝ状態ﾌﾗｸﾞ(activateFelica用) */
	private boolean felicaOpened;
	/** ﾚﾃﾞｨﾌﾗｸﾞ */
	private boolean ready;
	/** ﾌｪﾘｶﾀｸﾞｵｰﾌﾟﾝ状態ﾌﾗｸﾞ */
	private boolean opened;
	/** ﾌｪﾘｶﾀｸﾞ操作ｵﾌﾞｼﾞｪｸﾄ */
	Felica felicaDevice;
	/** ﾘｽﾅｰ */
	IMsTagListener listener;
	/** 読み込み結果 */
	IcTagData tagData;
	/** Contextｵﾌﾞｼﾞｪｸﾄ */
	private Context context;
	/** ﾊﾝﾄﾞﾗｾｯﾄ */
	private Handler handler;

	/**
	 * コンストラクタ
	 * @param activity 呼び出しActivityｵﾌﾞｼﾞｪｸﾄ
	 * @param listener ﾘｽﾅｰ
	 */
	public MsFelicaTagReader( Activity activity, IMsTagListener listener ){
		// Handler() binds to the constructing thread's Looper, so the reader must be built on a
		// thread that has one; errorOccurred posts its notice there.
		Utility.debugOut( "MsFelicaTagReader", "[IN]" );
		// ﾊﾝﾄﾞﾗｾｯﾄ
		this.handler = new Handler();
		this.context = activity;
		this.listener = listener;
		this.tagData = null;
		this.ready = false;
		this.opened = false;
		Utility.debugOut( "MsFelicaTagReader", "[OUT]" );
	}

	/** (抽象ﾒｿｯﾄﾞ)
	 * ﾘｰﾀﾞｰｵｰﾌﾟﾝ処理
	 * @return 0:成功 1:失敗
	 **/
	@Override
	public final int open() {
		Utility.debugOut( "MsFelicaTagReader.open", "[IN]" );
		//返却値
		int retcode;
		//ﾌｪﾘｶﾀｸﾞｱｸｾｽｻｰﾋﾞｽ接続確立
		boolean success = true;
		//すでに接続済みかどうか
		if ( serviceBound == false ){
			//ｻｰﾋﾞｽ接続要求
			Intent intent = new Intent();
			intent.setClass( context, Felica.class );
			// bindService only reports whether the bind request was accepted; the device arrives
			// later in onServiceConnected, so 0 means requested, not connected. When already
			// bound, 0 is returned without a new bind. serviceBound is set with the request, so a
			// close before onServiceConnected still unbinds.
			success = context.bindService( intent, this, Context.BIND_AUTO_CREATE );
			serviceBound = success;
		}
		// ﾌｪﾘｶﾀｸﾞｱｸｾｽｻｰﾋﾞｽ接続確立
		retcode = (success) ? 0 : 1;
		return retcode;
	}

	/**
	 * タグ読み込み開始
	 * @see MsReaderDevice#startReading()
	 */
	@Override
	public final void startReading(){
		// Clears the last result first. A new thread starts only when readThread is null, and a
		// finished thread stays referenced until pause or close clears it, so calling again before
		// then starts no read.
		this.tagData = null;
		//読込ｽﾚｯﾄﾞが動いてなかったら起動
		if ( this.readThread == null ){
			this.readThread = new TagReadThread( this );
			if ( this.readThread != null ){
				this.readThread.start();
			}
			else{
				//Threadがnullなら此処で読み込み終了
				if ( this.listener != null ){
					this.listener.onCallBack();
				}
			}
		}
	}

	/** (抽象ﾒｿｯﾄﾞ)
	 * ﾘｰﾀﾞｰｸﾛｰｽﾞ処理
	 * @see MsReaderDevice#close()
	 **/
	@Override
	public final synchronized int close() {
		Utility.debugOut( logTag + "#close", "[IN]" );
		//返却値
		int retcode = 0;
		//読込ｽﾚｯﾄﾞを止める
		if ( this.readThread != null ){
			// requestStop then join waits for the loop to end its current pass, and this runs
			// under the same object lock as pause.
			this.readThread.requestStop();
			try{
				this.readThread.join();
			}
			catch ( InterruptedException errinfo ){
				Log.e( logTag + "#close", errinfo.getLocalizedMessage() );
				retcode = 1;
			}
			this.readThread = null;
		}
		//リソース解放
		if ( this.felicaDevice != null ){
			try{
				// finished sets felicaOpened before it tries open, so the chip is closed here
				// whenever activation completed, even if open then failed. The flag drops first so
				// a repeat close skips this.
				if ( this.felicaOpened == true ){
					this.felicaOpened = false;
					//クローズ処理
					this.felicaDevice.close();
					Log.e( logTag + "#close", "close成功" );
				}
				//アプリケーション無効化
				this.felicaDevice.inactivateFelica();
			}
			catch ( FelicaException errinfo ){
				Utility.errorOut( logTag + "#close", "close失敗:" + errinfo.getLocalizedMessage() );
				retcode = 1;
			}
		}
		// The reference is dropped even when close or inactivateFelica threw, so later calls see
		// no device.
		this.felicaDevice = null;
		// ﾌｪﾘｶﾀｸﾞｻｰﾋﾞｽへの接続を終了させる
		Utility.debugOut( logTag + "#ServiceDisConnect", "[IN]" );
		// The flag is cleared before unbinding so the unbind happens once; onServiceDisconnected
		// clears it first, so its close does not unbind.
		if ( this.serviceBound == true ){
			this.serviceBound = false;
			this.context.unbindService( this );
		}
		Utility.debugOut( logTag + "#ServiceDisConnect", "[OUT]" );
		Utility.debugOut( logTag + "#close", "[OUT]" );
		return retcode;
	}

	/** (抽象ﾒｿｯﾄﾞ)
	 * ﾘｰﾀﾞｰ一時停止処理
	 * @see MsReaderDevice#pause()
	 **/
	@Override
	public synchronized final int pause() {
		Utility.debugOut( "MsFelicaTagReader.pause", "[IN]" );
		int retcode = 0;
		//読込ｽﾚｯﾄﾞを止める
		if ( this.readThread != null ){
			// Unlike close, this leaves the device open and the service bound, so startReading can
			// later run a new thread.
			this.readThread.requestStop();
			try{
				this.readThread.join();
			}
			catch ( InterruptedException errinfo ){
				Log.e( "MsFelicaTagReader.pause", errinfo.getLocalizedMessage() );
				retcode = 1;
			}
		}
		this.readThread = null;
		Utility.debugOut( "MsFelicaTagReader.pause", "[OUT]" );
		return retcode;
	}

	/** (抽象ﾒｿｯﾄﾞ)
	 * 読み込み結果を取得
	 * @see MsReaderDevice#getTagData()
	 */
	@Override
	public final IcTagData getTagData(){
		return this.tagData;
	}

	/**
	 * タグ初期化エラー
	 * @see com.felicanetworks.mfc.FelicaEventListener#errorOccurred(int, java.lang.String, com.felicanetworks.mfc.AppInfo)
	 */
	@Override
	public void errorOccurred( int errorCode, String msg, AppInfo appInfo ){
		Utility.debugOut( "FelicaTagReader.errorOccurred", "[IN]" );
		String errLog = "Felica#activateFelica() failed\n";
		// Only code 7 sets ready, so isReady is true there although activation failed; every code
		// clears opened below.
		switch ( errorCode ){
		// エラーコード=7の場合の処理
		case 7:{
			errLog += "Error:FeliCa Chip is used by other application(PID:" + appInfo.getPid() + ")";
			this.ready = true;
			break;
		}
		// エラーコード=3の場合の処理
		case 3: {
			errLog += "Error:HTTP error";
			break;
		}
		// エラーコード=4の場合の処理
		case 4: {
			errLog += "Error:valid permits not found";
			break;
		}
		// その他のエラーの場合の処理
		default: {
			errLog += "Error:unexpected error";
			break;
		}
		}
		// The notice is posted instead of called directly, so onRequested runs on the handler's
		// thread after this callback returns.
		this.opened = false;
		//（サブスレッドから）要求時通知
		this.handler.post( new OnRequestedRunnable( this ) );
		Utility.debugOut( "FelicaTagReader.errorOccurred", "[OUT]" );
	}

	/** (抽象ﾒｿｯﾄﾞ)
	 * ﾚﾃﾞｨｽﾃｰﾀｽ取得
	 * @see MsReaderDevice#isReady()
	 */
	@Override
	public final boolean isReady(){
		return this.ready;
	}

	/**
	 * タグ検出設定状態の完了
	 * @see com.felicanetworks.mfc.FelicaEventListener#finished()
	 */
	@Override
	public void finished(){
		Utility.debugOut( "FelicaTagReader.finished", "[IN]" );
		// アプリケーション有効化の応答
		this.ready = true;
		// オープン状態になる
		this.felicaOpened = true;
		if ( this.felicaDevice != null ){
			try{
				// Felicaﾁｯﾌﾟへのｱｸｾｽを実施する状態になる
				this.felicaDevice.open();
				this.opened = true;
			}
			catch ( FelicaException errinfo ){
				// When open fails, close releases the device and the binding, and the listener
				// hears onRequested with no select tried.
				this.close();
				this.opened = false;
				//（サブスレッドから）要求時通知
				if ( this.listener != null ){
					this.listener.onRequested();
				}
				return;
			}
			try{
				// A failed select clears ready and opened but leaves the chip open, and the
				// finally calls onRequested either way.
				this.felicaDevice.setSelectTimeout( 500 );
				// ICｺｰﾄﾞの読取（タグ検出）
				this.felicaDevice.select( 0, 3 );
			}
			catch ( FelicaException errinfo ){
				//タグ状態は検出してないへ
				this.ready = false;
				this.opened = false;
			}
			finally{
				//（サブスレッドから）要求時通知
				if ( this.listener != null ){
					this.listener.onRequested();
				}
			}
		}
		Utility.debugOut( "FelicaTagReader.finished", "[OUT]" );
	}

	/** (抽象ﾒｿｯﾄﾞ)
	 * オープン状態の取得
	 * @see MsReaderDevice#isOpened()
	 */
	@Override
	public final boolean isOpened(){
		return this.opened;
	}

	/** (I/F ﾒｿｯﾄﾞ)
	 * Serviceｺﾈｸﾀﾝﾄｸﾞﾛｰﾊﾞﾙﾌﾗｸﾞｾｯﾄ
	 * Felica起動
	 * 失敗時:要求時通知
	 * @param className コンポーネント名
	 * @param service バイナリ
	 * @see ServiceConnection#onServiceConnected(ComponentName, IBinder)
	 **/
	@Override
	public void onServiceConnected( ComponentName className, IBinder service ){
		Utility.debugOut( "MSFelicaTagReader.onServiceConnected", "[IN]" );
		//Serviceﾊﾞｲﾝﾄﾞ済みﾌﾗｸﾞを立てる
		this.felicaDevice = ( (Felica.LocalBinder) service ).getInstance();
		this.serviceBound = true;
		boolean errFlag = false;
		// Felicaｽﾀｰﾄｱｯﾌﾟ
		try{
			this.felicaDevice.activateFelica( systemCodes, this );
		}
		catch ( IllegalArgumentException errinfo ){
			errFlag = true;
		}
		catch ( FelicaException errinfo ){
			errFlag = true;
		}
		// Only a synchronous exception from activateFelica lands here, and opened is cleared only
		// when a listener is set.
		if ( errFlag == true ){
			if ( this.listener != null ){
				this.opened = false;
				//（サブスレッドから）要求時通知
				this.listener.onRequested();
			}
		}
		Utility.debugOut( "MSFelicaTagReader.onServiceConnected", "[OUT]" );
	}

	/** (I/F ﾒｿｯﾄﾞ)
	 * @see ServiceConnection#onServiceDisconnected(ComponentName)
	 * 要求時通知
	 */
	@Override
	public void onServiceDisconnected( ComponentName className ){
		Utility.debugOut( logTag + "onServiceDisconnected", "[IN]" );
		//Serviceﾊﾞｲﾝﾄﾞ済みﾌﾗｸﾞを落とす
		this.serviceBound = false;
		this.opened = false;
		this.close();
		//（サブスレッドから）要求時通知
		if ( this.listener != null ){
			this.listener.onRequested();
		}
		Utility.debugOut( logTag + "#onServiceDisconnected", "[OUT]" );
	}
}
