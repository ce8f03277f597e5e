package com.bellator.android.libtramaneictag;

/**
 * ICカード読み取り問い合わせの結果<br>
 *
 */
public class ICReadResultICReadCard {

	private String responseStatus;
	private String responseMessage;
	private String countUpload;
	private String countDuplicate;
	private String cardFace;
	/**
	 * -1 stands for both "no result yet" and "not a number"; 0 can be a real balance or an empty
	 * string from the server.
	 */
	private int balance;
	
	/**
	 * レスポンスのステータス、メッセージを省略したコンストラクタ<br>
	 */
	public ICReadResultICReadCard () {
		
		this.responseStatus = null;
		this.responseMessage = null;
		this.countUpload = null;
		this.countDuplicate = null;
		this.cardFace = null;
		// Same -1 marker the six-argument constructor uses when the balance is not numeric.
		this.balance = -1;
	}
	
	/**
	 * カード種別、残高を省略したコンストラクタ<br>
	 * 
	 * @param responseStatus
	 *          レスポンスのステータス
	 * @param responseMessage
	 *          レスポンスのメッセージ
	 * @param countUpload
	 *          アップロード件数
	 * @param countDuplicate
	 *          アップロード重複件数
	 */
	public ICReadResultICReadCard (String responseStatus, String responseMessage, String countUpload, String countDuplicate) {

		this.responseStatus = responseStatus;
		this.responseMessage = responseMessage;
		this.countUpload = countUpload;
		this.countDuplicate = countDuplicate;
		this.cardFace = null;
		this.balance = -1;
	}
	
	/**
	 * 全てのステータスを初期化するコンストラクタ<br>
	 * 
	 * @param responseStatus
	 *          レスポンスのステータス
	 * @param responseMessage
	 *          レスポンスのメッセージ
	 * @param countUpload
	 *          アップロード件数
	 * @param countDuplicate
	 *          アップロード重複件数
	 * @param cardFace
	 *          カード種別
	 * @param balance
	 *          残高（空文字は0、数値でなければ-1）
	 */
	public ICReadResultICReadCard (String responseStatus, String responseMessage, String countUpload, String countDuplicate, String cardFace, String balance) {

		this.responseStatus = responseStatus;
		this.responseMessage = responseMessage;
		this.countUpload = countUpload;
		this.countDuplicate = countDuplicate;
		this.cardFace = cardFace;
		try {
			// Empty becomes 0 and "120" becomes 120. A null balance makes isEmpty() throw
			// NullPointerException, and "12a" or "3000000000" (beyond int range) throws
			// NumberFormatException; the catch turns both into -1.
			this.balance = Integer.parseInt(balance.isEmpty() ? "0" : balance);
		} catch (Exception e) {
			this.balance = -1;
		}
	}
	
	/**
	 * カード残高情報を返す
	 * 
	 * @return	カード残高情報
	 */
	public int getBalance(){
		return	this.balance;
	}
	
	/**
	 * カード種別情報を返す
	 * 
	 * @return	カード種別情報
	 */
	public String getCardFace(){
		return	this.cardFace;
	}

	/**
	 * カード重複件数を返す。
	 * 
	 * @return	重複件数
	 */
	public String getCountDuplicate(){
		return	this.countDuplicate;
	}
	
	/**
	 * アップロード件数を返す。
	 * 
	 * @return	アップロード件数
	 */
	public String getCountUpload(){
		return	this.countUpload;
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
