/*
 * Runs the same countdown as the one-second layout but adds a tenths digit, ticking every 100 ms
 * while mmill counts from 9 down to 0 and borrows a second when it underflows. setTimes loads
 * days, hours, minutes and seconds, resets the tenths to 9 and caches the children. beginRun
 * starts a self-reposting loop on the view's message queue, which ends when stopRun is called or
 * the count reaches zero. setTimes leaves isStop as it is, so once a countdown has finished,
 * beginRun no longer starts.
 */
package com.ph.gzdc.dcph.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TimerContainerLinearLayout2 extends LinearLayout implements Runnable {
    private TextView[] txtViews;
    private boolean run = false;
    private boolean isStop = false;
    private int childCount = 0;
    private long mday;
    private long mhour;
    private long mmin;
    private long msecond;
    /**
     * Tenths of a second, from 0 to 9; getTimes does not return it.
     */
    private long mmill;

    public TimerContainerLinearLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimes(long[] times) {
        mday = times[0];
        mhour = times[1];
        mmin = times[2];
        msecond = times[3];
        // Starting the tenths at 9 means {0,0,0,1} counts 19 ticks of 100 ms: nine ticks bring the
        // tenths to 0, the tenth tick borrows the second, and nine more reach zero.
        mmill = 9L;
        childCount = getChildCount();
        txtViews = new TextView[childCount];
        for (int i = 0; i < childCount; i++) {
            txtViews[i] = (TextView) this.getChildAt(i);
        }
    }

    public long[] getTimes() {
        long[] times = new long[] { mday, mhour, mmin, msecond };
        return times;
    }

    public boolean isStop() {
        return this.isStop;
    }

    /**
     * Each call removes one tenth; when the tenths underflow they reset to 9 and the borrow
     * ripples through seconds (59), minutes (59) and hours (23) into days, e.g. 1:00:00.0 becomes
     * 0:59:59.9.
     */
    private void ComputeTime() {
        mmill--;
        if (mmill < 0) {
            msecond--;
            mmill = 9L;
            if (msecond < 0) {
                mmin--;
                msecond = 59;
                if (mmin < 0) {
                    mmin = 59;
                    mhour--;
                    if (mhour < 0) {
                        mhour = 23;
                        mday--;
                    }
                }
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

    public void stopRun() {
        run = false;
    }

    @Override
    public void run() {
        if (run && !isStop) {
            ComputeTime();
            String strDay = mday + "";
            String strHour = mhour + "";
            String strMin = mmin + "";
            String strSecond = msecond + "";
            String strMill = mmill + "";
            if (mhour < 10) {
                strHour = "0" + mhour;
            }
            if (mmin < 10)
                strMin = "0" + mmin;
            if (msecond < 10)
                strSecond = "0" + msecond;
            // Values are written only when there are exactly ten children, to the odd indices 1
            // through 9; the even children keep their own text.
            if (childCount == 10) {
                txtViews[1].setText(strDay);
                txtViews[3].setText(strHour);
                txtViews[5].setText(strMin);
                txtViews[7].setText(strSecond);
                txtViews[9].setText(strMill);
            }
            // All five fields must be below 1, so the loop stops at 0:00:00.0; the final repost
            // reaches the else branch and removes the callback.
            if (mday < 1 && mhour < 1 && mmin < 1 && msecond < 1 && mmill < 1) {
                Log.i("倒计时时间到", "true");
                isStop = true;
                run = false;
            }
            postDelayed(this, 100);
        } else {
            this.removeCallbacks(this);
        }
    }
}
