package com.bellator.android.libtramanemstag;

/**
 * IC読み取り結果クラス
 */
public class MsReadResultICReadCard {
	/** レスポンスステータス */
	private String responseStatus;
	/** レスポンスメッセージ */
	private String responseMessage;
	/** アップロード件数 */
	private String countUpload;
	/** 重複件数 */
	private String countDuplicate;
	/** カードフェイス */
	private String cardFace;
	/** 残高 */
	private int balance;


	/**
	 * デフォルトコンストラクタ
	 */
	public MsReadResultICReadCard() {
		this.responseStatus = null;
		this.responseMessage = null;
		this.countUpload = null;
		this.countDuplicate = null;
		this.cardFace = null;
		// -1 marks a balance not given, the same value used when parsing fails.
		this.balance = -1;
	}

	/**
	 * コンストラクタ
	 * @param responseStatus レスポンスステータス
	 * @param responseMessage レスポンスメッセージ
	 * @param countUpload アップロード件数
	 * @param countDuplicate 重複件数
	 */
	public MsReadResultICReadCard(String responseStatus, String responseMessage, String countUpload, String countDuplicate) {
		this.responseStatus = responseStatus;
		this.responseMessage = responseMessage;
		// Counts are stored as given, without parsing.
		this.countUpload = countUpload;
		this.countDuplicate = countDuplicate;
		this.cardFace = null;
		this.balance = -1;
	}

	/**
	 * コンストラクタ
	 * @param responseStatus レスポンスステータス
	 * @param responseMessage レスポンスメッセージ
	 * @param countUpload アップロード件数
	 * @param countDuplicate 重複件数
	 * @param cardFace カードフェイス
	 * @param balance 残高（空文字は0、数値でない場合は-1）
	 */
	public MsReadResultICReadCard(String responseStatus, String responseMessage, String countUpload, String countDuplicate, String cardFace, String balance) {
		this.responseStatus = responseStatus;
		this.responseMessage = responseMessage;
		this.countUpload = countUpload;
		this.countDuplicate = countDuplicate;
		this.cardFace = cardFace;
		try {
			// An empty string counts as 0. Anything not parseable as an int gives -1, including
			// null, whose NullPointerException is caught. For example, "1200" gives 1200, "" gives
			// 0 and "12a" gives -1.
			this.balance = Integer.parseInt(balance.isEmpty() ? "0" : balance);
		} catch (Exception e) {
			this.balance = -1;
		}
	}

	/**
	 * @return 残高
	 */
	public int getBalance() {
		return balance;
	}

	/**
	 * @return カードフェイス
	 */
	public String getCardFace() {
		return cardFace;
	}

	/**
	 * @return 重複件数
	 */
	public String getCountDuplicate() {
		return countDuplicate;
	}

	/**
	 * @return アップロード件数
	 */
	public String getCountUpload() {
		return countUpload;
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
