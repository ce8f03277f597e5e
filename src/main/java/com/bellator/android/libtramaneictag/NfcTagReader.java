/*
 * Reads FeliCa cards through Android foreground dispatch and passes the data to a listener. open()
 * builds the NfcF tech list and the intent filters, and fetches the adapter and the NFC flags.
 * startRead() clears the previous result, enables dispatch and registers NfcTagReceiver for the
 * three discovery actions. On a detection, the receiver stores the tag in the shared tag field and
 * calls readCardData. That method checks the system code and pulls three logs through
 * readFelicaBlocks into cardData, which getTagData() returns. close() undoes dispatch and
 * registration, so the expected order is open, startRead, then close.
 */
package com.bellator.android.libtramaneictag;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kazzz.felica.FeliCaException;
import net.kazzz.felica.FeliCaTag;
import net.kazzz.felica.command.ReadResponse;
import net.kazzz.felica.lib.FeliCaLib;
import net.kazzz.util.ArrayUtil;
import net.kazzz.util.Util;

/**
 * NFCタグリーダ
 *
 */
public final class NfcTagReader implements ITagReader 
{
	/**
	 * 実行しているアプリのActivity
	 */
	private Context context;
	/**
	 * NFC アダプタ
	 */
	private NfcAdapter nfcAdapter;
	/**
	 * 実機がNFCをサポートしているか否か
	 */
	private boolean nfcSupported;
	/**
	 * NFCデバイスが有効化になっているか否か
	 */
	private boolean nfcEnabled;
	/**
	 * Pending intent
	 */
	private PendingIntent pendingIntent;
	/**
	 * TechList filter.
	 */
	String[][] techListFilter;
	/**
	 * パケットの照合に使用する Intent filter
	 */
	private IntentFilter ndefFilter;
	/**
	 * パケットの照合に使用する　Intent filter
	 */
	private IntentFilter tagFilter;
	/**
	 * パケットの照合に使用する Intent filter
	 */
	private IntentFilter techFilter;
	/**
	 * NFC Receiver.
	 */
	private NfcTagReceiver receiver;
	/**
	 * NFC tag
	 */
	Tag tag;
	/**
	 * イベントを通知するリスナ
	 */
	ITagListener listener;
	/**
	 * カード1枚当たりの読み取り可否
	 */
	boolean cardRead = false;
	/**
	 * 読み取ったカードデータ
	 */
	IcTagData cardData;
	/**
	 * FeliCa システムコード
	 */
	private static byte[] felicaSystemCode = { (byte) 0x00, (byte) 0x03 };
	
	/**
	 * 登録されたテクノロジー・リスト。
	 */
	private static CopyOnWriteArrayList<String[]> registeredTechLists = null;
	
	/**
	 * コンストラクタ
	 * 
	 * @param activity 実行しているアプリのActivity
	 * @param listener Listenerオブジェクト
	 */
	public NfcTagReader(Activity activity, ITagListener listener)
	{
		Utility.debugOut("NfcTagReader", "[IN]");
		// Nothing touches NFC here: the adapter and the filters stay null until open() and
		// startRead() create them, so isReady() and isReading() report false until open() runs.
		cardRead = false;
		nfcAdapter = null;
		
		this.listener = listener;
		this.context = activity;
		
		// NFCの状態をfalseで初期化
		this.nfcSupported = false;
		this.nfcEnabled = false;
		// 初期化
		this.pendingIntent = null;
		this.techFilter = null;
		this.ndefFilter = null;
		this.tagFilter = null;
		Utility.debugOut("NfcTagReader", "[OUT]");
	}
	
	/**
	 * 引数で指定されたインテントのタグからカードのデータを読み取る
	 * 
	 * @param intent インテント
	 * @return カードデータ。タグが取得できない場合、ログが読み取れない場合、読み取り中にエラーが発生した場合はnull
	 */
	IcTagData  readCardData(Intent intent)
	{
		String functionName = "NfcTagReader.createCardData";
		Utility.debugOut(functionName, "start");
		// The result object is created up front, so a system code mismatch returns it empty rather
		// than null.
		IcTagData cardData = new IcTagData();
		// Tag
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
		    return null;
		}
		// FeliCa
		NfcF felica = NfcF.get(tag);
		// A tag without NfcF returns null without touching cardRead.
		if (felica == null) {
		    return null;
		}
        Utility.debugOut(functionName, "システムコード取得前");
        // 前処理
		if (Arrays.equals(felica.getSystemCode(), felicaSystemCode ) ) {
            // Only a card whose system code equals felicaSystemCode gets here. The listener is
            // told before any block is read, so onTagFind fires even when the read later fails.
            listener.onTagFind();
			try {
			    cardData.idm = Util.getHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), new int[]{});
				Utility.debugOut("IDM", cardData.idm);
				byte[] pmm = felica.getManufacturer();			
				// Only the first two manufacturer bytes are kept and the other six are zero. For
				// example, a PMm starting 0x01 0x20 gives 01 20 00 00 00 00 00 00 before hex
				// conversion. A PMm of one byte or none gives all zeros.
				byte[] paddedIcCode =  new byte[8];
				if (pmm.length > 1) {
					paddedIcCode[0] = pmm[0];
					paddedIcCode[1] = pmm[1];
				} else {
					paddedIcCode[0] = 0;
					paddedIcCode[1] = 0;
				}
				for (int i = 2; i < 8; i++) {
				      paddedIcCode[i] = 0;
				}

	            cardData.icCode = Utility.toHexString(paddedIcCode);
	            Utility.debugOut("PMM", cardData.icCode);
	            // SFログ
				ArrayList<String> arrList = readFelicaBlocks(3, 2319, new int[]{4,5});
	            // readFelicaBlocks returns only blocks with data at the given byte positions, so
	            // cnt counts non-empty records, not blocks read.
	            int cnt = arrList.size();

	            Utility.debugOut("SFLog size", "" + cnt);
	            // An empty first log aborts the whole read with null, whereas the two later logs
	            // may come back empty and are simply left unfilled.
	            if (0 == cnt) return null;
	            for (int i = 0; i < cnt; i++) {
	            	cardData.blocks090f[i] = arrList.get(i);
	            }
	            // 登下校ログ
				arrList = readFelicaBlocks(3, 4239, new int[]{6,7});
				cnt = arrList.size();
				Utility.debugOut("GateLog size", "" + cnt);
				for (int i = 0; i < cnt; i++) {
				    cardData.blocks108f[i] = arrList.get(i);
				}
				// アクセスチェックログ
				arrList = readFelicaBlocks(3, 139, new int[]{8});
				cnt = arrList.size();
				Utility.debugOut("AccessCheckLog size", "" + cnt);
				for (int i = 0; i < cnt; i++) {
				    cardData.blocks008b[i] = arrList.get(i);
				}
			} catch (Exception e) {
				// Any exception from the three reads, including the rethrown FeliCaException,
				// discards everything read so far; cardRead is left unchanged.
				Utility.errorOut("NfcTagReader.createFelicaXml", 
				        "Error : 途中で抜かれた");
				cardData = null;
			}
        } else {
            // Clearing cardRead stops the receiver from calling onCallBack for this card and lets
            // the next broadcast be read.
            this.cardRead = false;
        }
        Utility.debugOut("NfcTagReader.createFelicaXml", "end");
		return cardData;
	}
	
	/**
	 * Polls with systemCode, then reads one block at a time from block 0 upward under the service
	 * code. It stops when the response is null or status flag 1 is nonzero. Each block is kept as
	 * a hex string only if at least one byte at the given indexes is nonzero. With indexes {4,5},
	 * a block whose bytes 4 and 5 are both zero is dropped, but it still advances the block
	 * number. The tag comes from the field set by the receiver, not from the intent.
	 */
	private ArrayList<String> readFelicaBlocks(int systemCode, int serviceCode, int[] indexes) throws FeliCaException {
	    try { 
            //タグのインスタンス化
            FeliCaTag feliCaTag = new FeliCaTag(this.tag);
            feliCaTag.polling(systemCode);
            //------
            // 読み込み開始
            //------
            FeliCaLib.ServiceCode sc = new FeliCaLib.ServiceCode(serviceCode);
            ReadResponse response = feliCaTag.readWithoutEncryption(
                    sc, (byte) 0x00);
            ArrayList<String> list = new ArrayList<String>();

            // Block 0 was read above, so the loop requests blocks 1, 2 and onward in turn.
            int idx = 1;
            // 読み込めている間、ブロックを順に読み進める
            while (response != null && response.getStatusFlag1() == 0x00) {

                byte[] blockData = response.getBlockData();
                boolean availableBlock = false;
                for (int i : indexes) {
                    if (blockData[i] != (byte) 0x00) {
                        availableBlock = true;
                    }
                }
                // 指定位置にデータを含むブロックだけを取り出す
                if (availableBlock) {
                    list.add(Util.getHexString(blockData, new int[]{}));
                } 
                response = feliCaTag.readWithoutEncryption(sc, (byte) idx);
                idx++;
            }
            return list;
        } catch (FeliCaException e) {
            Utility.errorOut("NfcTagReader.getIcCardData", "readLiteData");
            // The error is logged and rethrown so that readCardData's catch clears the whole
            // result.
            throw e;
        }
	}
	

	/**
	 * テクノロジー・フィルタを合体して返す。
	 * @param filterLists 追加するテクノロジー・リスト
	 * @return 登録済みのテクノロジー・リスト
	 */
	private static synchronized String[][] mergeTechLists(String[]... filterLists) {
        // registeredTechLists is static, so lists merged by any reader instance stay registered
        // for the life of the process and are never removed. The synchronized modifier guards the
        // lazy creation and the add loop.
        if (registeredTechLists == null) {
            registeredTechLists = new CopyOnWriteArrayList<String[]>();
        }
        
        for (String[] rhs : filterLists) {
            boolean registered = false;
            for (String[] lhs : registeredTechLists) {
                // A new list is skipped when ArrayUtil.containArray reports that some registered
                // list contains it.
                if (ArrayUtil.containArray(lhs, rhs)) {
                    registered = true;
                }
            }
            if (!registered) {
                registeredTechLists.add(rhs);
            }
        }

        // Returns a snapshot array, so later merges do not change an array already handed to
        // enableForegroundDispatch.
        return registeredTechLists.toArray(new String[registeredTechLists.size()][]);
    }
	
	/**
	 * オープン
	 *
	 * @return int 0
	 */
	@Override
	public final int open() 
	{
		Utility.debugOut("NfcTagReader.open", "[IN]");
		// テクノロジー・リストを1組だけ設定
		techListFilter = new String[][]{    
                new String[]{NfcF.class.getName()}
        };
		// イベントリスナがnullの場合はNFCを無効にする
		if (null == this.listener)
		{
			// NFCが無効
			this.nfcSupported = false;
			// Without a listener, both flags stay false and nfcAdapter is not fetched, so a later
			// startRead() skips foreground dispatch.
			this.nfcEnabled = false;
		}
		else 
		{
			// IntentFilter
			// NDEF
			if(this.ndefFilter == null)
			{
			    // Filters are created only when absent, so calling open() after startRead() reuses
			    // them.
			    this.ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			}
			// TAG
			if (null == this.tagFilter)
			{
				this.tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
			}
			// TECH
			if (null == this.techFilter)
			{
			    this.techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
			}
			// MIMEタイプを*/*に指定すれば、どの種類のメッセージでもインテントが発生する。
			try
			{
			    // A failure here clears both flags and escalates as an unchecked exception, so
			    // open() does not return 0 in that case.
			    this.ndefFilter.addDataType("*/*");	
			}
			catch (IntentFilter.MalformedMimeTypeException e) 
			{
				// NFCが無効
				nfcSupported = false;
				nfcEnabled = false;			
				throw new RuntimeException("fail", e);
			}
			// NFCアダプタの取得
			this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
			if (this.nfcAdapter == null) 
			{
				// NFC非対応
			    this.nfcSupported = false;
			} 
			else 
			{
				// NFC対応端末か？
				PackageManager packageMgr = this.context.getPackageManager();
				// nfcSupported reflects the package feature and nfcEnabled whether NFC is switched
				// on; isReady() and isReading() return these.
				this.nfcSupported = packageMgr.hasSystemFeature(PackageManager.FEATURE_NFC);
                // NFCが有効か？
                this.nfcEnabled = nfcAdapter.isEnabled();
			}
		}
		Utility.debugOut("NfcTagReader.open", "[OUT]");
		// オープン正常処理
		return 0;
	}
	

	/**
	 * クローズ
	 *
	 * @return int 正常に処理を制御した場合は、0を。エラーの場合は0以外が返る。
	 */
	@Override
	public final synchronized int close()
	{
		// Returns 0x270F if dispatch cannot be disabled (the activity is not resumed); the
		// receiver is still unregistered and the fields cleared. Returns 1 if the receiver was not
		// registered, early and with the fields left set. Clearing them makes the next startRead
		// recreate the filters and the receiver. pendingIntent is never cleared and is reused.
		int ret = 0;
		Utility.debugOut("FelicaTagReader.close", "[IN]");
		// Dispatch is disabled only when open() obtained an adapter and no close() has cleared it
		// since.
		if(this.nfcAdapter != null)
		{
			try 
			{				
				// NFCを無効化
				this.nfcAdapter.disableForegroundDispatch((Activity)context);
				
			} 
			catch (Exception e) 
			{
				// エラー処理
				ret = 0x270F;
			}
		}
		// NFCの反応を受けるレシーバーの登録解除
		if( receiver != null )
		{
	        try 
	        {
	            this.context.unregisterReceiver(receiver);
	        } 
	        catch (IllegalArgumentException e)
	        {
	            Utility.debugOut("FelicaTagReader.close", "unregisterReceiver エラー");
	            Utility.debugOut("FelicaTagReader.close", "[OUT]");
	            return 0x0001;
	        }
		}	
		// 変数の開放
		this.nfcAdapter = null;
		this.techListFilter = null;
		this.receiver = null;
		this.techFilter = null;
		this.ndefFilter = null;
		this.tagFilter = null;
		
		Utility.debugOut("FelicaTagReader.close", "[OUT]");
		// 正常処理
		return ret;
	}
	
	/**
	 * カードデータ取得
	 *
	 * @return カードデータ
	 */
	@Override
	public final IcTagData getTagData()
	{
		return cardData;
	}
	
	/**
	 * カード読み取り開始
	 */
	@Override
	public final void startRead()
	{
		String functionName = String.format(
			"%s.%s()", getClass().getSimpleName(),
	        Thread.currentThread().getStackTrace()[0].getMethodName()
	    );
		Utility.debugOut(functionName, "start");
		Log.d("tag_name", "hogehoge");
		// Clearing cardData and cardRead arms the receiver for the next card; without resetting
		// cardRead it would ignore every detection after the first.
		this.cardData = null;
		this.cardRead = false;
		// NDEF
		if(null == this.ndefFilter)
		{
		    Utility.debugOut(functionName, "IFndef == null");
			this.ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		}
		// TAG
		if (null == this.tagFilter)
		{
		    Utility.debugOut(functionName, "IFtag == null");
		    this.tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		}
		if (null == this.techFilter)
		{
			Utility.debugOut(functionName, "IFtech == null");
		   this.techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		}
		// MIMEタイプを*/*に指定すれば、どの種類のメッセージでもインテントが発生する。
		try
		{
		    this.ndefFilter.addDataType("*/*");	
		}
		catch (IntentFilter.MalformedMimeTypeException e) 
		{
			// NFCが無効
			this.nfcSupported = false;
			this.nfcEnabled = false;
			throw new RuntimeException("fail", e);
		}
		Log.d("tag_name", "hogehoge2");
		if (null == this.pendingIntent)
		{
			Utility.debugOut(functionName, "pendingIntent == null");
			// The pending intent is built once and then reused by every later startRead(),
			// including those after close().
			this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// Dispatch is enabled only after open() has set both the adapter and the tech list; after
		// close() both are null, so open() must run again first.
		if (null != nfcAdapter && null != this.techListFilter)
		{
			Utility.debugOut(functionName, "検知通知方式指定 [IN]");
			nfcAdapter.enableForegroundDispatch((Activity)this.context, this.pendingIntent, 
			        new IntentFilter[] { this.ndefFilter, this.tagFilter, this.techFilter }, 
			        this.mergeTechLists(this.techListFilter));
		}
		// The receiver is registered once for all three filters per open/close cycle; close()
		// nulls it so that the next call registers it afresh.
		if(this.receiver == null)
		{
			Utility.debugOut(functionName, "intent 受けブロードキャスト作成 [IN]");
			receiver = new NfcTagReceiver(this);
			// NFCタグ受け取り用のfilter
			this.context.registerReceiver(receiver, this.techFilter);
			this.context.registerReceiver(receiver, this.ndefFilter);
			this.context.registerReceiver(receiver, this.tagFilter); 
			Utility.debugOut(functionName, "mContext.registerReceiver");
		}

		Utility.debugOut(functionName, "end");
	}

	/**
	 * NFC対応デバイスか否か
	 * 
	 * @return boolean true:NFC対応　false:NFC非対応
	 */
	@Override
	public final boolean isReady()
	{
		// Set only by open(); false before open() runs or when the listener was null.
		return this.nfcSupported;
	}

	/**
	 * NFCデバイスが有効か否か
	 * 
	 * @return boolean true:NFC有効　false:NFC無効
	 */
	@Override
	public final boolean isReading()
	{
		// Set only by open(); it reflects the adapter state at that moment and is not refreshed
		// afterwards.
		return this.nfcEnabled;
	}

}
