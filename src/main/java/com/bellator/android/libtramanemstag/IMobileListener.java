package com.bellator.android.libtramanemstag;

/**
 * イベントリスンインターフェィス
 * 
 */
public interface IMobileListener
{
    /** ms-initialization */
	public static final int FINISH_MS_INITIALIZATION = 0;
    /** ic-start-reading */
	public static final int START_READING = 1;
    /** ic-reading */
	public static final int READING = 2;
    /** ic-finish-reading */
	public static final int FINISH_READING = 3;
    /** ms-start-session */
	public static final int START_SESSION = 4;
    /** ms-analyzing */
	public static final int ANALYZING = 5;
    /** ms-finished-analyzing */
	public static final int FINISHH_ANALYZING = 6;


	/**
	 * コールバック処理(IC読み取り)
	 */
	public void onCallBackMsICReadCard();


	/**
	 * コールバック処理(IC読み取りステータス)
	 */
	public void onCallBackMsICReadCardStatus(int status);


	/**
	 * コールバック処理(ICカード設定)
	 */
	public void onCallBackMsSetICCard();


	/**
	 * コールバック処理(ICカード設定ステータス)
	 */
	public void onCallBackMsSetICCardStatus(int status);

}
