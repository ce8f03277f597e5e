/*
 * Finishes an IC card read for the reader in two AsyncTask steps. On a worker thread,
 * doInBackground sets readResult from whether readData was captured, and calls SvrCommICRead only
 * when data exists. On the UI thread, onPostExecute marks the read done, clears the cancel flag
 * and turns the result code into one of two outcomes: the finished status plus a posted read
 * callback, or a single error code for ReturnError.
 */
package com.bellator.android.libtramanemstag;

import android.os.AsyncTask;

final class IcReadCardTask extends AsyncTask<Void, Integer, Integer> {

    /** タグ読込み親ｵﾌﾞｼﾞｪｸﾄ */
    final MsTagReader reader;

    /**
     * コンストラクタ
     * @param reader タグ読込みオブジェクト
     */
    IcReadCardTask(MsTagReader reader){
        this.reader = reader;
    }

    /**
     * サーバとのデータ送受信を行う
     * @param params パラメータ
     * @return null
     */
    @Override
    protected final Integer doInBackground(Void... params) {
        Utility.debugOut("MsTagReader.onReadedIcRead.doInBackground", "[IN]");
        //処理中断していたら何もせずに戻る
        if ( isCancelled() == true ) {

        }
        else {
            //IC読み取り完了して、カード読み込み失敗してた場合
            if( reader.readData == null ){
                reader.readResult = 1;  //カード読み込みエラー

            }
            else{
                // The switch in onPostExecute maps 2 to error 5001, so the success branch needs
                // the code read there to be 0 after SvrCommICRead returns.
                reader.readResult = 2;  //読み込み成功
                reader.SvrCommICRead();
            }
            Utility.debugOut("MsTagReader.onReadedIcRead.doInBackground", "[OUT]");
        }
        // The return value is unused, and a cancelled task goes to onCancelled instead of
        // onPostExecute, so it reports nothing.
        return null;
    }

    /**
     * サーバとのデータ送受信後の処理
     * @param values 処理結果
     */
    @Override
    public final void onPostExecute(Integer values) {
        Utility.debugOut("MsTagReader.onReadedIcRead.doInBackground", "[IN]");
        super.onPostExecute(values);

        reader.setReadDone( true );
        reader.setCancelFlag( false );

        switch ( reader.getReadResult() ) { //読み込み結果コード毎に
            case 0:  //  取り込み成功
                reader.ReturnReaderStatus( IMobileListener.FINISHH_ANALYZING );
                // The read callback is posted rather than called, so it runs as a later message on
                // the handler's thread.
                this.reader.handler.post( new IcReadCardCallbackRunnable( this ) );
                break;
            case 1:  // カード読み込みエラー
                this.reader.ReturnError( 4001 );
                break;
            case 2:
                this.reader.ReturnError( 5001 );
                break;
            case 3:
                this.reader.ReturnError( 5002 );
                break;
            case 4:
                this.reader.ReturnError( 6001 );
                break;
            case 5:
                this.reader.ReturnError( 6002 );
                break;
            default: // 想定外のエラー発生
                this.reader.ReturnError( 7001 );

        }

        Utility.debugOut("MsTagReader.SessionSvr.doInBackground", "[OUT]");
    }
}
