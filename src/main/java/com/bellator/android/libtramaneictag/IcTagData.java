package com.bellator.android.libtramaneictag;

/**
 * The card as read, by the FeliCa chip (TagReadThread) or by NFC (NfcTagReader): IDm, IC code
 * and the blocks of the three services, each as a hex string.
 */
public class IcTagData {

	/** IDm */
	public String idm;

	/** ICコード（PMmの先頭2バイト、8バイトに0埋め） */
	public String icCode;

	/** サービスコード0x090Fのブロック（利用履歴） */
	public String[] blocks090f = new String[20];

	/** サービスコード0x108Fのブロック */
	public String[] blocks108f = new String[3];

	/** サービスコード0x008Bのブロック */
	public String[] blocks008b = new String[1];
}
