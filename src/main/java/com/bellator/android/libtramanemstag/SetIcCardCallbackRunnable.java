package com.bellator.android.libtramanemstag;

/**
 * Runs in a later handler turn after status 6; the listener is read when run, not when posted.
 */
final class SetIcCardCallbackRunnable implements Runnable {


    /** タグ読込み親ｵﾌﾞｼﾞｪｸﾄ */
    private SetIcCardTask task;

    /**
     * コンストラクタ
     * @param task 親オブジェクト
     */
    SetIcCardCallbackRunnable( SetIcCardTask task ){
        this.task = task;
    }

    /** (I/F ﾒｿｯﾄﾞ)
     * Run処理
     * 成功ﾘｽﾅー実行
     * @see Runnable#run()
     **/
    @Override
    public final void run(){
        if( this.task.reader.listener != null ){
            this.task.reader.listener.onCallBackMsSetICCard();
        }
    }
}
