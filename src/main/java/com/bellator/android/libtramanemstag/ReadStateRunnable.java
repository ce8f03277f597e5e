/*
 * Posted step that handles the result state. If the shared static cancelFlag is set, it first
 * calls CancelMSReadProcess, then it still dispatches by readMode: 1 goes to onReadedSetIc, 2 to
 * onReadedIcRead and any other mode to neither.
 */
package com.bellator.android.libtramanemstag;

final class ReadStateRunnable implements Runnable {

    /** タグ読込ﾗｲﾌﾞﾗﾘ */
    private MsTagReader reader;

    /**
     * コンストラクタ
     * @param reader 親オブジェクト
     */
    ReadStateRunnable( MsTagReader reader ){
      this.reader = reader;
    }

    /** (I/F ﾒｿｯﾄﾞ)
     * Run処理
     * 成功ﾘｽﾅー実行
     * @see Runnable#run()
     **/
    @Override
    public final void run(){
        if ( MsTagReader.cancelFlag == true ) {
            reader.CancelMSReadProcess();
        }
        //// 登録モード時
        if ( reader.readMode == 1 ) {
            reader.onReadedSetIc();
        }
        //// 読込モード時
        if ( reader.readMode == 2 ) {
            reader.onReadedIcRead();
        }

    }
}
