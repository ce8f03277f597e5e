/*
 * Reports a result the library itself judged invalid. For readMode 1 it stores a registration
 * result and calls onCallBackMsSetICCard; for 2 it stores a read result with null extra fields and
 * calls onCallBackMsICReadCard. Without a listener, nothing is stored or called.
 */
package com.bellator.android.libtramanemstag;

final class SetIcCardResultRunnable implements Runnable {

    /** タグ読込ﾗｲﾌﾞﾗﾘ */
    private MsTagReader reader;
    /** オプションコード */
    private int statusCode;

    /**
     * コンストラクタ
     * @param reader 親オブジェクト
     * @param statusCode オプションコード
     */
    SetIcCardResultRunnable( MsTagReader reader, int statusCode ){
        this.reader = reader;
        this.statusCode = statusCode;

    }

    /** (I/F ﾒｿｯﾄﾞ)
     * Run処理
     * 無効判定結果をﾘｽﾅーへ通知
     * @see Runnable#run()
     **/
    @Override
    public final void run(){

        if ( this.reader.listener != null ) {

            //// 登録モード時
            if( reader.readMode == 1 ) {
                // The offset separates the modes: statusCode 7 becomes "10007" here and "20007" in
                // read mode.
                this.reader.setIcResult = new MsReadResultSetICCard(Integer.toString(statusCode + 10000),
                        "ライブラリ内での無効判定");

                //本リスナー更新
                this.reader.listener.onCallBackMsSetICCard();
            }
            //// 読込モード時
            if( reader.readMode == 2 ) {
                this.reader.icReadResult= new MsReadResultICReadCard(Integer.toString(statusCode + 20000),
                        "ライブラリ内での無効判定",null,null);

                //本リスナー更新
                this.reader.listener.onCallBackMsICReadCard();
            }

        }
    }
}
