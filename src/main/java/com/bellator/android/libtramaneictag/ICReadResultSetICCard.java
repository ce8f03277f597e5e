/*
 * Holds the status and message from a card-linking server reply. SvrCommSetIC in IcTagReader
 * builds it from the first two parsed reply values, and the no-argument form leaves both values
 * null, so getters return null until a reply has been parsed.
 */
package com.bellator.android.libtramaneictag;

/**
 * ICカード紐付けの結果<br>
 *
 */
public class ICReadResultSetICCard {

	private String responseStatus;
	private String responseMessage;
	
	/**
	 * レスポンスのステータスを省略したコンストラクタ
	 */
	public ICReadResultSetICCard () {
		
		this.responseStatus = null;
		this.responseMessage = null;
	}
	
	/**
	 * 全てのステータスを初期化するコンストラクタ
	 * 
	 * @param responseStatus
	 *          レスポンスのステータス
	 * @param responseMessage
	 *          レスポンスのメッセージ
	 */
	public ICReadResultSetICCard (String responseStatus, String responseMessage) {

		this.responseStatus = responseStatus;
		this.responseMessage = responseMessage;
	}
	
	/**
	 * レスポンスのメッセージを返す。
	 * 
	 * @return レスポンスのメッセージ
	 */
	public String getResponseMessage () {

		return responseMessage;
	}
	
	/**
	 * レスポンスのステータスを返す。
	 * 
	 * @return レスポンスのステータス
	 */
	public String getResponseStatus () {

		return responseStatus;
	}
}
