/*
 * Extends ScrollView to support loading more items when the user scrolls up to the end. When the
 * scroll reaches the end in the normal state, the view switches to the loading state, updates the
 * footer text and asks the listener for more data. The listener decides when to return to normal
 * or to mark the end. setFooterTxt and setMyScrollViewForLoadingListener must both be called
 * before any state change or scroll, because both are used without null checks.
 */
package com.ph.gzdc.dcph.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 自定义ScrollView 实现上拉加载更多功能
 */
public class MyScrollViewForLoading extends ScrollView {
    public static int LOADNORMAL = 12213213;//正常
    public static int LOADEND = 21121454;//加载完毕
    public static int LOADING = 78445545;//加载中
    /**
     * Starts in LOADNORMAL, so the first time the user reaches the end a load is triggered.
     */
    int loadingState = LOADNORMAL;
    TextView bottomTxt = null;
    private MyScrollViewForLoadingListener scrollViewListener = null;

    public interface MyScrollViewForLoadingListener {
        void getDisplacement(int y);

        void onLoading();

    }

    public MyScrollViewForLoading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyScrollViewForLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollViewForLoading(Context context) {
        super(context);
    }

    public void setMyScrollViewForLoadingListener(MyScrollViewForLoadingListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public void setFooterTxt(TextView bottomTxtState) {
        bottomTxt = bottomTxtState;
    }

    /**
     * Requires the footer TextView to be set. A value that is none of the three constants is still
     * stored but leaves the footer text unchanged.
     */
    public void setLoadingState(int loadingState) {
        this.loadingState = loadingState;
        if (loadingState == LOADNORMAL) {
            bottomTxt.setText("加载更多");
        } else if (loadingState == LOADING) {
            bottomTxt.setText("加载中...");
        } else if (loadingState == LOADEND) {
            bottomTxt.setText("没有更多数据可加载");
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // y代表滑动的距离
        //判断滑动条高度
        if (getHeight() + y >= computeVerticalScrollRange()) {
            // Fires only from LOADNORMAL. Switching to LOADING before onLoading stops repeat calls
            // until the listener sets LOADNORMAL or LOADEND, which it may do at once.
            if (loadingState == LOADNORMAL) {
                Log.i("滑动到底了", "true");
                setLoadingState(LOADING);
                scrollViewListener.onLoading();
            }
        }
        // Reports the offset on every scroll change, including the one that triggered onLoading,
        // and always after it.
        scrollViewListener.getDisplacement(y);
    }
}
