/*
 * Builds a horizontal bar of four equal-width text tabs in code, highlights one and reports taps
 * to one optional listener. The constructor creates the tabs and highlights the first without
 * notifying anyone. Each tap first recolours every tab through setTabsDisplay and only then calls
 * the listener with the tapped index, so the listener sees the new highlight already in place.
 */
package com.ph.gzdc.dcph.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ph.gzdc.dcph.R;

/**
 * 底部4个标签：商城、社区、客服、我的
 */
public class MyTabWidget extends LinearLayout {

    /**
     * The order sets each tab's index: the text at position i becomes child i and is reported as
     * index i.
     */
    private static final String[] TAB_TEXTS = {"商城", "社区", "客服", "我的"};

    /**
     * Null until setOnTabSelectedListener is called; taps before that only change the highlight.
     */
    private OnTabSelectedListener mOnTabSelectedListener;

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    public MyTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        // 12dp converted to pixels for the current screen density, used as top and bottom padding.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < TAB_TEXTS.length; i++) {
            final int index = i;
            TextView tab = new TextView(context);
            tab.setText(TAB_TEXTS[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tab.setPadding(0, padding, 0, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTabsDisplay(getContext(), index);
                    if (mOnTabSelectedListener != null) {
                        mOnTabSelectedListener.onTabSelected(index);
                    }
                }
            });
            // Width 0 with weight 1 splits the bar's width evenly among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setTabsDisplay(context, 0);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        mOnTabSelectedListener = onTabSelectedListener;
    }

    /**
     * 高亮第index个标签
     */
    public void setTabsDisplay(Context context, int index) {
        // Every child is cast to TextView, so only TextViews may be added; an index outside 0..3
        // leaves all tabs unselected and grey.
        int selectedColor = ContextCompat.getColor(context, R.color.appColor);
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == index);
            tab.setTextColor(i == index ? selectedColor : 0xFF757575);
        }
    }
}
