/*
 * Registration-mode counterpart of the read task. The worker step records whether card data was
 * captured and, if so, runs SvrCommSetIC. The UI-thread step marks the read done, clears the
 * cancel flag and maps the reader's result code either to the finished status with a posted
 * registration callback or to one error code.
 */
package com.bellator.android.libtramanemstag;

import android.os.AsyncTask;

final class SetIcCardTask extends AsyncTask<Void, Integer, Integer> {

    /** タグ読込み親ｵﾌﾞｼﾞｪｸﾄ */
    final MsTagReader reader;

    /**
     * コンストラクタ
     * @param reader タグ読込みオブジェクト
     */
    SetIcCardTask(MsTagReader reader) {
        this.reader = reader;
    }

    /**
     * サーバとのデータ送受信を行う
     * @param params パラメータ
     * @return null
     */
    @Override
    protected final Integer doInBackground( Void... params ){
        Utility.debugOut( "MsTagReader", "onReadedSetIc.doInBackground [IN]" );
        //処理中断していたら何もせずに戻る
        if ( isCancelled() == true ){
            // This branch only logs; AsyncTask then calls onCancelled rather than onPostExecute,
            // so no result is reported.
            Utility.debugOut( "MsTagReader", "onReadedSetIc.doInBackground キャンセル済みのため終了" );
        }
        else {
            //IC読み取り完了して、カード読み込み失敗してた場合
            if( reader.readData == null ){
                Utility.debugOut( "MsTagReader", "onReadedSetIc.doInBackground データ読み取り失敗" );
                reader.readResult = 1;  //カード読み込みエラー

            }
            else{
                // With 2 left in place, the switch below reports error 5001; only a code of 0 at
                // that point leads to success.
                reader.readResult = 2;  //読み込み成功
                Utility.debugOut( "MsTagReader", "onReadedSetIc.doInBackground カードデータ読み取り成功" );
                reader.SvrCommSetIC();
            }
            Utility.debugOut( "MsTagReader", "onReadedSetIc.doInBackground [OUT]" );
        }
        return null;
    }

    /**
     * サーバとのデータ送受信後の処理
     * @param values 処理結果
     */
    @Override
    public final void onPostExecute( Integer values ){
        Utility.debugOut( "MsTagReader", "onReadedSetIc.onPostExecute [IN]" );
        super.onPostExecute( values );

        // Done and not-cancelled are set before any outcome is reported, including the error
        // paths.
        reader.setReadDone( true );
        reader.setCancelFlag( false );

        switch ( reader.getReadResult() ) { //読み込み結果コード毎に
            case 0:  //  取り込み成功
                reader.ReturnReaderStatus( IMobileListener.FINISHH_ANALYZING );
                this.reader.handler.post( new SetIcCardCallbackRunnable( this ) );
                break;
            case 1:  // カード読み込みエラー
                reader.ReturnError( 4001 );
                break;
            case 2:
                reader.ReturnError( 5001 );
                break;
            case 3:
                reader.ReturnError( 5002 );
                break;
            case 4:
                reader.ReturnError( 6001 );
                break;
            case 5:
                reader.ReturnError( 6002 );
                break;
            // Any code outside 0 to 5, negatives included, ends in error 7001.
            default:  // 想定外のエラー発生
                reader.ReturnError( 7001 );
        }

        Utility.debugOut( "MsTagReader", "onReadedSetIc.onPostExecute [OUT]" );
    }
}
