package com.bellator.android.libtramaneictag;

/**
 * Felica 処理リスナー
 *
 */
public interface ICardListener {

	/** 初期化終了  */
	public static int FINISH_NFC_INITIALIZATION     = 0x0;
	/** 読み取り開始  */
	public static int START_READING                 = 0x0001;
	/** 読み取り中 */
	public static int READING                       = 0x0002;
	/** 読み取り終了 */
	public static int FINISH_READING                = 0x0003;
	/** ICカードセッション開始 */
	public static int START_SESSION                 = 0x0004;
	/** 解析中 */
	public static int ANALYZING                     = 0x0005;
	/** 解析終了 */
	public static int FINISHH_ANALYZING             = 0x0006;

  /**
   * 処理状態コールバック
   * @param status 処理状態
   */
  public void onCallBackICReadCardStatus(int status);
  
  /**
   * 読み取り処理のコールバック
   */
  public void onCallBackICReadCard();

  /**
   * 処理状態コールバック
   * @param status 処理状態
   */
  public void onCallBackSetICCardStatus(int status);
  
  /**
   * 紐付け処理のコールバック
   */
  public void onCallBackSetICCard();
}
