/*
 * Forwards an intermediate status code to the listener, choosing onCallBackMsSetICCardStatus for
 * readMode 1 and onCallBackMsICReadCardStatus for 2. Other modes or a missing listener drop the
 * code, and it is passed on unchanged, with no offset added.
 */
package com.bellator.android.libtramanemstag;

final class SetIcCardStatusRunnable implements Runnable {

    /** タグ読込ﾗｲﾌﾞﾗﾘ */
    private MsTagReader reader;
    /** オプションコード */
    private int statusCode;

    /**
     * コンストラクタ
     * @param reader 親オブジェクト
     * @param statusCode オプションコード
     */
    SetIcCardStatusRunnable( MsTagReader reader, int statusCode ){
        this.reader = reader;
        this.statusCode = statusCode;

    }

    /** (I/F ﾒｿｯﾄﾞ)
     * Run処理
     * ステータスをﾘｽﾅーへ通知
     * @see Runnable#run()
     **/
    @Override
    public final void run(){

        if ( this.reader.listener != null ) {

            //// 登録モード時
            if( reader.readMode == 1 ) {
                this.reader.listener.onCallBackMsSetICCardStatus( statusCode );
            }
            //// 読込モード時
            if( reader.readMode == 2 ) {
                this.reader.listener.onCallBackMsICReadCardStatus( statusCode );
            }
        }
    }
}
