package com.bellator.android.libtramanemstag;

/**
 * ICカード設定結果クラス
 */
public class MsReadResultSetICCard {
	/** レスポンスステータス */
	private String responseStatus;
	/** レスポンスメッセージ */
	private String responseMessage;


	/**
	 * デフォルトコンストラクタ
	 */
	public MsReadResultSetICCard() {
		// Both fields stay null, so the getters return null.
		this.responseStatus = null;
		this.responseMessage = null;

	}

	/**
	 * コンストラクタ
	 * @param responseStatus レスポンスステータス
	 * @param responseMessage レスポンスメッセージ
	 */
	public MsReadResultSetICCard(String responseStatus, String responseMessage) {
		// Values are stored as given, without checks.
		this.responseStatus = responseStatus;
		this.responseMessage = responseMessage;
	}


	/**
	 * @return レスポンスメッセージ
	 */
	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * @return レスポンスステータス
	 */
	public String getResponseStatus() {
		return responseStatus;
	}
}
