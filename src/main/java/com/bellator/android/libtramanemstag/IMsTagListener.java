package com.bellator.android.libtramanemstag;

/**
 * イベントリスンインターフェィス
 * 
 */
public interface IMsTagListener
{
	/**
	 * コールバック処理
	 */
	public void onCallBack();

	/**
	 * リクエスト
	 */
	public void onRequested();
}
