package com.bellator.android.libtramanemstag;

/**
 * Reads owner.listener when run, not when posted, so a listener changed in between gets the call.
 */
final class OnRequestedRunnable implements Runnable {


	/** 親オブジェクト */
	private MsFelicaTagReader owner;

	/**
	 * コンストラクタ
	 * @param owner 親オブジェクト
	 */
	OnRequestedRunnable( MsFelicaTagReader owner ){
		this.owner = owner;
	}

	/** (I/F ﾒｿｯﾄﾞ)
	 * 要求時通知
	 * @see Runnable#run()
	 **/
	@Override
	public final void run(){
		//（サブスレッドから）要求時通知
		if( this.owner.listener != null ){
			this.owner.listener.onRequested();
		}
	}
}
