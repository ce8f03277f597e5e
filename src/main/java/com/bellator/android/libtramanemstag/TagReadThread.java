/*
 * Reads one FeliCa tag on its own thread into the owner's tagData and reports the end through the
 * owner's listener. Each pass sets a select timeout of 500 and selects. A failure before a tag is
 * found just repeats the pass, while a full read or a failure after detection leaves selected
 * true, so the next pass ends the loop. The owner stops the thread with requestStop and then joins
 * it.
 */
package com.bellator.android.libtramanemstag;

import com.bellator.android.libtramaneictag.IcTagData;
import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.CyclicData;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.RandomData;

public final class TagReadThread extends Thread {

	/** 親ｵﾌﾞｼﾞｪｸﾄ */
	private MsFelicaTagReader owner;
	/** 許可ﾌﾗｸﾞ */
	private volatile boolean running = true;
	/** 読み込み完了ﾌﾗｸﾞ */
	private volatile boolean selected = false;

	/**
	 * コンストラクタ
	 * @param owner 親オブジェクト
	 */
	public TagReadThread( MsFelicaTagReader owner ){
		super();
		this.owner = owner;
	}

	/**
	 * スレッドを止める
	 */
	public void requestStop(){
		// Both flags are volatile, so the loop sees them on its next check; a select or block read
		// already in progress finishes first.
		this.selected = false;
		this.running = false;
	}

	/** (I/F ﾒｿｯﾄﾞ)
	 * Run処理
	 * 読み込み完了まで
	 * @see Runnable#run()
	 **/
	@Override
	public final void run(){
		//読み込み結果ｵﾌﾞｼﾞｪｸﾄの生成
		this.owner.tagData = new IcTagData();
		if( this.owner.tagData != null ){
			//許可ﾌﾗｸﾞがなくなるまで
			while( this.running == true ){
				//Felicaｵﾌﾞｼﾞｪｸﾄが壊れてなくて
				if( this.owner.felicaDevice != null ){
					//未読込なら読込
					if( this.selected == false ){
						// The listener is cast to MsTagReader on detection, so this thread needs
						// that listener type; onTagFind runs here before any block is read.
						try{
							//ｲﾝﾀｰﾌﾟﾄされたら中断
							if ( Thread.interrupted() == true ){
								throw new InterruptedException();
							}
							//ﾀｸﾞ検出待
							this.owner.felicaDevice.setSelectTimeout( 500 );
							// ICｺｰﾄﾞの読取（タグ検出）
							this.owner.felicaDevice.select( 0, 3 );
							//読込済み
							this.selected = true;
							//カード検出
							( ( MsTagReader )this.owner.listener ).onTagFind();
							// 読込ｺｰﾄﾞ（IDm）ﾊﾞｲﾀ列をString型に変換
							this.owner.tagData.idm = Utility.toHexString( this.owner.felicaDevice.getIDm() );
							// IC ｺｰﾄﾞを取得
							byte[] icCode = this.owner.felicaDevice.getICCode();
							// IC ｺｰﾄﾞの先頭2byteを8byteの配列に格納
							byte[] paddedIcCode = new byte[8];
							// Keeps only the first two IC code bytes, zero-padded to eight: AB CD
							// EF becomes AB CD 00 00 00 00 00 00, and a code of fewer than two
							// bytes gives all zeros.
							if ( icCode.length > 1 ){
								paddedIcCode[0] = icCode[0];
								paddedIcCode[1] = icCode[1];
							}
							else{
								paddedIcCode[0] = 0;
								paddedIcCode[1] = 0;
							}
							for ( int j = 2; j < 8; j++ ) {
								paddedIcCode[j] = 0;
							}
							this.owner.tagData.icCode = Utility.toHexString( paddedIcCode );
							//20ﾌﾞﾛｯｸ読込
							for ( int i = 0; i < 20; i++ ){
								// BlockList型変数を宣言
								BlockList blockList = new BlockList();
								// 読み取り単位(ﾌﾞﾛｯｸ)の格納
								Block block = new Block( 0x090F, i );
								//生成したBlockｵﾌﾞｼﾞｪｸﾄを追加
								blockList.add( block );
								//読み取った情報格納(ﾌﾞﾛｯｸﾘｽﾄの情報が順番に格納)
								this.owner.tagData.blocks090f[i] = Utility.toHexString( ( (CyclicData) this.owner.felicaDevice.read( blockList )[0] ).getBytes() );
							}
							//3ﾌﾞﾛｯｸ読込
							for( int i = 0; i < 3; i++ ){
								// BlockList型変数を宣言
								BlockList blockList = new BlockList();
								// 読み取り単位(ﾌﾞﾛｯｸ)の格納
								Block block = new Block( 0x108F, i );
								//生成したBlockｵﾌﾞｼﾞｪｸﾄを追加
								blockList.add( block );
								//読み取った情報格納(ﾌﾞﾛｯｸﾘｽﾄの情報が順番に格納)
								this.owner.tagData.blocks108f[i] = Utility.toHexString( ( (CyclicData) this.owner.felicaDevice.read( blockList )[0] ).getBytes() );
							}
							//ﾗﾝﾀﾞﾑﾌﾞﾛｯｸ
							for( int i = 0; i <= 0; i++ ){
								// BlockList型変数を宣言
								BlockList blockList = new BlockList();
								// 読み取り単位(ﾌﾞﾛｯｸ)の格納
								Block block = new Block( 0x008B, 0 );
								//生成したBlockｵﾌﾞｼﾞｪｸﾄを追加
								blockList.add( block );
								//読み取った情報格納(ﾌﾞﾛｯｸﾘｽﾄの情報が順番に格納)
								this.owner.tagData.blocks008b[0] = Utility.toHexString( ( (RandomData) this.owner.felicaDevice.read( blockList )[0] ).getBytes() );
							}
							//キャンセルフラグ
							if( MsTagReader.cancelFlag == true ){
								// A cancel after a full read ends the thread with tagData filled
								// but no onCallBack.
								return;
							}
							//読込処理を終了
							this.owner.listener.onCallBack();
						}
						catch ( FelicaException errinfo ){
							// After detection, a failure drops tagData and calls onCallBack so the
							// owner sees no data; before detection, the next pass retries.
							if ( this.selected == true ) {
								this.owner.tagData = null;
								//読込処理を終了 ﾀｸﾞなしのコールバック
								this.owner.listener.onCallBack();
								Utility.errorOut( "FelicaTagReader.ReadThread", "Error : 途中で抜かれた" );
							}
							Utility.errorOut( "MsFelicaTagReader.ReadThread", "読み込みに失敗" );
						}
						//ｲﾝﾀﾗﾌﾟﾄをcatchしたら通信ループも止める
						catch ( InterruptedException errinfo ){
							// An interrupt ends the loop without any callback.
							this.running = false;
						}
					}
					//読み取り済みなら処理を止める
					else{
						this.running = false;
					}
				}
				//Felicaｵﾌﾞｼﾞｪｸﾄがなければ処理を止める
				else{
					// With no device, as before the service connects, the loop stops at once
					// without a callback.
					this.running = false;
				}
			}
		}
		else{
			this.requestStop();
			this.owner.listener.onCallBack();
		}
	}
}
