/*
 * Timer callback: while the reader still waits for a tag it reports error 3002; once it is no
 * longer waiting, it cancels the reader's whole timer, so no later runs fire.
 */
package com.bellator.android.libtramanemstag;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {

    /** タグ読込ﾗｲﾌﾞﾗﾘ */
    private MsTagReader reader;

    /**
     * コンストラクタ
     * @param reader 親オブジェクト
     */
    TimeoutTask(MsTagReader reader){
        this.reader = reader;
    }

    /** タイマーイベント */
        @Override
        public final void run() {
            if ( this.reader.waitingForTag == true ){
                this.reader.ReturnError( 3002 );
            }
            else{
                this.reader.timer.cancel();
            }
        }
}
