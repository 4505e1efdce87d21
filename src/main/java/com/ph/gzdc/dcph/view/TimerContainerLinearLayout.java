/*
 * Counts down a day, hour, minute and second value once per second and writes each field into this
 * layout's child TextViews. setTimes must be called first, because it loads the four values and
 * caches the children that run indexes later. beginRun starts the loop. run then reposts itself
 * with postDelayed, so each tick runs on the view's message queue until stopRun clears run or the
 * count reaches zero.
 */
package com.ph.gzdc.dcph.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TimerContainerLinearLayout extends LinearLayout implements Runnable {
    /**
     * Filled by setTimes, which casts every child to TextView, so a child that is not a TextView
     * throws ClassCastException there.
     */
    private TextView[] txtViews;
    /** 开始和停止 **/
    private boolean run = false;
    /**
     * Set when the count reaches zero and cleared only by setTimes; while it is set, beginRun does
     * nothing.
     */
    private boolean isStop = false;
    private int childCount = 0;
    /**
     * 天，时，分，秒
     */
    private long mday;
    private long mhour;
    private long mmin;
    private long msecond;

    public TimerContainerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimes(long[] times) {
        mday = times[0];
        mhour = times[1];
        mmin = times[2];
        msecond = times[3];
        isStop = false;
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
     * Removes one second and borrows down the chain when a field underflows, e.g. 1 day 00:00:00
     * becomes 0 days 23:59:59.
     */
    private void ComputeTime() {
        msecond--;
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

    public boolean isRun() {
        return run;
    }

    public void beginRun() {
        if (!isStop && !isRun()) {
            run = true;
            // Calls run directly, so the first decrement and display happen at once rather than a
            // second later.
            run();
        }
    }

    public void stopRun() {
        run = false;
    }

    @Override
    public void run() {
        // 标示已经开始
        if (run && !isStop) {
            // The decrement comes before the display, so a start of {0,0,0,5} first shows 04
            // seconds.
            ComputeTime();
            String strDay = mday + "";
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
            //XML中的TextView的个数为8个
            if (childCount == 8) {
                txtViews[0].setText(strDay);
                txtViews[2].setText(strHour);
                txtViews[4].setText(strMin);
                txtViews[6].setText(strSecond);
            }
            // With {0,0,0,1}, the first tick brings every field to 0 and stops the loop; the
            // repost below then reaches the else branch, which removes the callback and ends the
            // loop.
            if (mday < 1 && mhour < 1 && mmin < 1 && msecond < 1) {
                Log.i("倒计时时间到", "true");
                isStop = true;
                run = false;
            }
            postDelayed(this, 1000);
        } else {
            // 暂定
            this.removeCallbacks(this);
        }
    }
}
