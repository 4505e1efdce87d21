/*
 * Builds a horizontally scrollable row of six order-status tabs, each inflated from a layout and
 * placed inside a HorizontalScrollView. The row can therefore be wider than the screen. A tap only
 * reports the tab index to the registered listener. The caller restyles the tabs by calling
 * setTabsDisplay, which checks the matching tab and colours it red while the other tabs are shown
 * in a dark colour. A touch listener records the horizontal scroll offset while the user drags, in
 * the scrollx field.
 */
package com.ph.gzdc.dcph.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderIndicator extends LinearLayout {

    private static final String TAG = "TopIndicator";

    private List<CheckedTextView> mCheckedList = new ArrayList<CheckedTextView>();
    private List<View> mViewList = new ArrayList<>();
    private CharSequence[] mLabels = {"全部的","未支付","待确认","待发货","待收货","已退款"};

    private View mUnderLine;
    private int mUnderLineFromX = 0;
    private int mUnderLineWidth;
    private int mScreenWidth;
    private OnTopIndicatorListener mTabListener;

    public OrderIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public OrderIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderIndicator(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(250, 250,250));
        float scale = context.getResources().getDisplayMetrics().density;

        // The views are nested as topLayout, then the HorizontalScrollView, then tabsLayout, so
        // the tabs scroll as one strip instead of being squeezed to fit the screen width.
        LinearLayout topLayout = new LinearLayout(context);
        LayoutParams topLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topLayout.setOrientation(HORIZONTAL);
        topLayoutParams .gravity=Gravity.CENTER;
        LinearLayout tabsLayout = new LinearLayout(context);
        LayoutParams tabsLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tabsLayout.setOrientation(HORIZONTAL);
        tabsLayoutParams .gravity=Gravity.CENTER;
        final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        LayoutParams scrollViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        topLayout.addView(horizontalScrollView,scrollViewParams);
        // Sets the scroll bar size to 0 so no scroll bar is drawn under the tabs.
        horizontalScrollView.setScrollBarSize(0);
        horizontalScrollView.addView(tabsLayout,tabsLayoutParams);
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records the offset only on ACTION_MOVE, so scrollx holds the value seen at the
                // last drag movement.
                if (event.getAction()==MotionEvent.ACTION_MOVE) {
                    scrollx =horizontalScrollView.getScrollX();
                    LogUtils.i("scrollXXXXX",""+horizontalScrollView.getScrollX());
                }
                // Returning false lets the HorizontalScrollView still receive the touch and scroll
                // as usual.
                return false;
            }
        });
        LayoutInflater inflater = LayoutInflater.from(context);
        // The width is WRAP_CONTENT with no weight, so each tab takes its natural text width.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity= Gravity.CENTER;
        int size = mLabels.length;

        for (int i=0; i<size; ++i) {
            // A final copy of the index, captured by this tab's click listener.
            final int index = i;
            View view = inflater.inflate(R.layout.sell_order_indicator, null);
            CheckedTextView itemName = (CheckedTextView) view.findViewById(R.id.item_name);
            itemName.setText(mLabels[i]);
            tabsLayout.addView(view, params);

            // The tag holds the tab's position; setTabsDisplay compares it with the requested
            // index.
            itemName.setTag(i);
            
            mCheckedList.add(itemName);
            mViewList.add(view);

            // Clicking only notifies the listener and does not change the checked state; the
            // display changes only when setTabsDisplay is called.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTabListener != null) {
                        mTabListener.onIndicatorSelected(index);
                    }
                }

            });

            //设置默认选中项
            if (i == 0) {
                itemName.setChecked(true);
                itemName.setTextColor(Color.rgb(229,28,35));
            } else {
                itemName.setChecked(false);
                itemName.setTextColor(Color.rgb(19,12,14));
            }
        }

        addView(topLayout, topLayoutParams);
    }

    private int mSelectedIndex;
    /**
     * The scroll offset last recorded during a drag.
     */
    private int scrollx;

    /**
     * 设置顶部tab样式
     * @param context 上下文
     * @param index 被选中的上标
     */
    public void setTabsDisplay(Context context, int index) {
        // Example: an index of 2 checks the third tab and turns it red, and unchecks the other
        // five. An index outside 0 to 5 matches no tag, so every tab is unchecked and nothing is
        // logged.
        int size = mCheckedList.size();
        for (int i = 0; i < size; i++) {
            CheckedTextView checkedTextView = mCheckedList.get(i);
            if ((Integer)checkedTextView.getTag() == index) {
                LogUtils.i(TAG, mLabels[index] + " is selected...");
                checkedTextView.setChecked(true);
                checkedTextView.setTextColor(Color.rgb(229,28,35));
            } else {
                checkedTextView.setChecked(false);
                checkedTextView.setTextColor(Color.rgb(19,12,14));
            }
        }
    }

    private void doUnderLineAnimation(int index) {
        this.mSelectedIndex = index;
        if ((mScreenWidth / mUnderLineWidth) < index) {
           mUnderLineFromX=scrollx;
        }else{
            mUnderLineFromX=mUnderLineWidth * index-scrollx;
        }

        if (mUnderLineFromX>=0){
            mUnderLine.setVisibility(VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(mUnderLineFromX,
                    (mUnderLineWidth) * index -scrollx, 0, 0);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setFillAfter(true);
            animation.setDuration(150);
            mUnderLine.startAnimation(animation);
        }else{
            mUnderLine.setVisibility(GONE);
        }
        LogUtils.i("mUnderLineFromX",""+mUnderLineFromX);
    }

    public void setOnTopIndicatorListener(OnTopIndicatorListener listener) {
        mTabListener = listener;
    }

    public interface OnTopIndicatorListener {
        void onIndicatorSelected(int index);
    }
}
