/*
 * Receives NFC discovery broadcasts for NfcTagReader and writes the outcome straight into the
 * reader's package-visible fields. onReceive accepts one detection per armed cycle by setting
 * cardRead. readTag then stores the tag, matches it against techListFilter and calls readCardData,
 * notifying onCallBack if cardRead survived the read.
 */
package com.bellator.android.libtramaneictag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import net.kazzz.util.ArrayUtil;

/**
 * NFCタグ検出のインテントを受け取るレシーバ
 *
 */
final class NfcTagReceiver extends BroadcastReceiver
{
	private NfcTagReader reader;

	/**
	 * コンストラクタ
	 * 
	 */
	NfcTagReceiver(NfcTagReader reader)
	{
	    this.reader = reader;
	}
	
	private void readTag(Intent intent)
	{
		Utility.debugOut("NfcTagReader.read", "[IN]");

		this.reader.tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (null != this.reader.tag) 
        {
			String[] techList = this.reader.tag.getTechList();
			// The read runs once for each filter list that the tag's techs contain; with the
			// single NfcF list from open(), that is at most once.
			for (String[] filterList: this.reader.techListFilter) {
			    // フィルタがタグの配列に含まれているかを判断
			    if(ArrayUtil.containArray(techList, filterList))
			    {
			        // フェリカデータの作成
			        this.reader.cardData = this.reader.readCardData(intent);
			        if(this.reader.cardRead)
			        {
			            this.reader.listener.onCallBack();
			        }
			    }
			}
		}
		
		Utility.debugOut("NfcTagReader.read", "[OUT]");
	}
	
	@Override
	public final synchronized void onReceive(Context context, Intent intent)
	{
	    Utility.debugOut("onRecive()", "start");
	    if (reader.cardRead) {
	        Utility.debugOut("onRecive()", "今回検出した場合は次の検出しない。");
	    } else { 
            //各データ取得
	        reader.cardRead = true;
	        if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
	            Utility.debugOut("onRecive()#NDEF検出", NfcAdapter.ACTION_NDEF_DISCOVERED);
	            this.readTag(intent);
	        }
	        else if(intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
	            Utility.debugOut("onRecive()#TAG検出", NfcAdapter.ACTION_TAG_DISCOVERED);
	            this.readTag(intent);
	        }
	        else if(intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
	            Utility.debugOut("onRecive()#TECH検出", NfcAdapter.ACTION_TECH_DISCOVERED);
	            this.readTag(intent);
	        }
        }
	}
}
