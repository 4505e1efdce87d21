/*
 * Shows a remaining hours, minutes and seconds countdown as this TextView's own text, updated once
 * a second by reposting itself, and replaces it with a closing message at zero. setTimes must be
 * given three values before beginRun. There is no stopRun, so the loop ends only when the count
 * reaches zero.
 */
package com.ph.gzdc.dcph.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class TimerTextView extends TextView implements Runnable{
    /**
     * 开始和停止
     **/
    private boolean run = false;
    private boolean isStop = false;
    /**
     * 时，分，秒
     */
    private long mhour;
    private long mmin;
    private long msecond;

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimes(long[] times) {
        mhour = times[0];
        mmin = times[1];
        msecond = times[2];
    }

    public boolean isStop() {
        return this.isStop;
    }

    /**
     * Hours are decremented without wrapping, since there is no day field to borrow from.
     */
    private void ComputeTime() {
        msecond--;
        if (msecond < 0) {
            mmin--;
            msecond = 59;
            if (mmin < 0) {
                mmin = 59;
                mhour--;
            }
        }
    }

    public boolean isRun() {
        return run;
    }

    public void beginRun() {
        if (!isStop && !isRun()) {
            run = true;
            run();
        }
    }

    @Override
    public void run() {
        if (run && !isStop) {
            ComputeTime();
            String strHour = mhour + "";
            String strMin = mmin + "";
            String strSecond = msecond + "";
            if (mhour < 10) {
                strHour = "0" + mhour;
            }
            if (mmin < 10)
                strMin = "0" + mmin;
            if (msecond < 10)
                strSecond = "0" + msecond;
            // For example, hours 1, minutes 5 and seconds 9 render as "剩余 01时05分09秒"; hours,
            // minutes and seconds are zero-padded to two digits.
            String strTime = "剩余 " + strHour + "时" + strMin + "分"
                    + strSecond + "秒";
            this.setText(strTime);
            // On the zero tick, the closing message immediately overwrites the countdown text set
            // above, and isStop stays set, so later beginRun calls do nothing.
            if (mhour < 1 && mmin < 1 && msecond < 1) {
                Log.i("倒计时时间到", "true");
                run = false;
                isStop = true;
                this.setText("本档拼货已结束");
            }
            postDelayed(this, 1000);
        } else {
            this.removeCallbacks(this);
        }
    }
}
