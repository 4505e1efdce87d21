/*
 * Shows one round dot per ViewPager page and colours the current one. setViewPager rebuilds the
 * dots from the adapter's count and moves the page listener from any earlier pager to the new one,
 * so only one pager drives the dots. select repaints every dot on each call, giving the chosen dot
 * the app colour.
 */
package com.ph.gzdc.dcph.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ph.gzdc.dcph.R;

/**
 * ViewPager的圆点指示器：每页一个点，当前页的点高亮
 */
public class CircleIndicator extends LinearLayout {

    private static final int DOT_DP = 8;

    private ViewPager mViewPager;
    /**
     * Kept in a field so the same instance can be removed when another pager is attached.
     */
    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        removeAllViews();
        // A pager without an adapter gets no dots. The count is read once here, so the dots
        // reflect the adapter at attach time.
        int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        // 8 dp in pixels, so 16 px at a density of 2.
        int size = (int) (DOT_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            // Half a dot on each side leaves one full dot width between neighbours.
            lp.leftMargin = size / 2;
            lp.rightMargin = size / 2;
            addView(dot, lp);
        }
        // Highlights the current page straight away, because the listener fires only on later page
        // changes.
        select(viewPager.getCurrentItem());
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(mPageListener);
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each dot gets its own drawable, since setting the colour on one shared instance
            // would colour every dot alike.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? ContextCompat.getColor(getContext(), R.color.appColor) : 0xFFBDBDBD);
            getChildAt(i).setBackground(dot);
            // The selected state is set as well, so each dot's view state also shows whether it
            // marks the current page.
            getChildAt(i).setSelected(i == position);
        }
    }
}
