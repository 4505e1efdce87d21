/*
 * Shows four listing-status tabs that share the screen width equally, with a red underline below
 * them. The underline is one quarter of the screen wide. Tapping a tab only reports its index to
 * the listener. setSellWaresDisplay restyles the tabs and slides the underline from its last
 * position to the chosen tab. mUnderLineFromX remembers where the previous slide ended.
 */
package com.ph.gzdc.dcph.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class SellWaresIndicator extends LinearLayout {
    private static final String TAG = "TopIndicator";
    private List<CheckedTextView> mCheckedList = new ArrayList<CheckedTextView>();
    private List<View> mViewList = new ArrayList<>();
    private CharSequence[] mLabels = {"所有的", "审核中", "已上架", "已下架"};
    private View mUnderLine;
    private int mUnderLineFromX = 0;
    private int mUnderLineWidth;
    private int mScreenWidth;
    private OnSellWaresIndicatorListener mSellWaresListener;

    public SellWaresIndicator(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    public SellWaresIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public SellWaresIndicator(Context context) {
        super(context);
        init(context);
    }


    public void setOnSellWaresIndicatorListener(OnSellWaresIndicatorListener listener) {
        mSellWaresListener = listener;
    }

    private void init(Context context) {

        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(250, 250,250));

        // Uses the display width rather than the view's measured width, because this runs during
        // construction, before any layout has happened.
        mScreenWidth= context.getResources().getDisplayMetrics().widthPixels;
        //动画条宽度为边距
        mUnderLineWidth = mScreenWidth / mLabels.length;
        mUnderLine = new View(context);
        mUnderLine.setBackgroundColor(Color.rgb(229,28,35));
        // The underline is 4 pixels tall, measured in raw pixels rather than dp.
        LayoutParams underLineParams = new LayoutParams(mUnderLineWidth, 4);
        LinearLayout topLayout = new LinearLayout(context);
        LayoutParams topLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topLayout.setOrientation(HORIZONTAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // A weight of 1 on every tab shares the row's spare width equally among the four tabs.
        params.weight = 1;
        params.gravity= Gravity.CENTER;
        int size = mLabels.length;

        for (int i=0; i<size; ++i) {
            final int index = i;
            View view = inflater.inflate(R.layout.top_indicator_item, null);
            CheckedTextView itemName = (CheckedTextView) view.findViewById(R.id.item_name);
            itemName.setText(mLabels[i]);
            topLayout.addView(view, params);
            itemName.setTag(i);
            mCheckedList.add(itemName);
            mViewList.add(view);

            // Only notifies the listener; the checked state and the underline change only through
            // setSellWaresDisplay.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSellWaresListener != null) {
                        mSellWaresListener.onIndicatorSelected(index);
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
        // It is added after topLayout, so in this vertical layout the underline sits below the
        // tabs at x = 0.
        addView(mUnderLine,underLineParams);
    }
    public void setSellWaresDisplay(Context context, int index) {
        int size = mCheckedList.size();
        for (int i = 0; i < size; i++) {
            CheckedTextView checkedTextView = mCheckedList.get(i);
            // An index outside 0 to 3 matches no tag, so every tab is left unchecked.
            if ((Integer)checkedTextView.getTag() == index) {
                LogUtils.i(TAG, mLabels[index] + " is selected...");
                checkedTextView.setChecked(true);
                checkedTextView.setTextColor(Color.rgb(229,28,35));
            } else {
                checkedTextView.setChecked(false);
                checkedTextView.setTextColor(Color.rgb(19,12,14));
            }
        }
        doUnderLineAnimation(index);
    }

    private void doUnderLineAnimation(int index) {
        // The underline's layout position never moves. The animation only shifts where it is
        // drawn, and setFillAfter keeps it at the end point.
        TranslateAnimation animation = new TranslateAnimation(mUnderLineFromX,
                (mUnderLineWidth) * index, 0, 0);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        animation.setDuration(150);
        mUnderLine.startAnimation(animation);
        // Stored after the animation starts so the next slide begins from this tab. With a
        // 270-pixel width, going from tab 0 to tab 2 slides from 0 to 540, and then going to tab 1
        // slides from 540 to 270.
        mUnderLineFromX = (mUnderLineWidth) * index;
    }

    public interface OnSellWaresIndicatorListener {
        void onIndicatorSelected(int index);
    }
}
