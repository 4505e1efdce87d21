/*
 * Two-tab screen that holds GroupChildrenCollect and GroupChildrenHasBuy in a ViewPager, with two
 * top buttons acting as tab headers. Tapping a button and swiping a page both go through
 * changeFragmentFocus, which swaps the header background and text colours so the selected header
 * has white text. The nested adapter serves fragments from the shared list. It also registers
 * itself as the pager's page-change listener, so mViewPager must be assigned before the adapter is
 * built.
 */
package com.ph.gzdc.dcph.activity;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.fragment.GroupChildrenCollect;
import com.ph.gzdc.dcph.fragment.GroupChildrenHasBuy;

import java.util.ArrayList;

public class MyCollectActivity extends FragmentActivity implements View.OnClickListener {
    private Button topBtn01;
    private Button topBtn02;
    private LinearLayout topBtnContainer;
    private ViewPager mViewPager;
    /**
     * Index 0 is the collect tab and index 1 the bought tab; onClick and changeFragmentFocus
     * depend on this order.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();//存放TabPage
    private TabPagerAdapter mPagerAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycollect);
        // The platform action bar is hidden only when the theme provides one; otherwise
        // getActionBar returns null.
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.hide();
        }
        init();

    }
    private void init() {
        Log.i("GroupFragment", "init0");
        GroupChildrenCollect groupChildrenCollect = new GroupChildrenCollect();
        GroupChildrenHasBuy groupChildrenHasBuy = new GroupChildrenHasBuy();
        fragments.add(groupChildrenCollect);
        fragments.add(groupChildrenHasBuy);
        topBtn01 = (Button) findViewById(R.id.id_dcphGroup_topBtn01);
        topBtn02 = (Button) findViewById(R.id.id_dcphGroup_topBtn02);
        topBtnContainer = (LinearLayout) findViewById(R.id.id_dcphGroup_topBtn_container);
        topBtn01.setOnClickListener(this);
        topBtn02.setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.id_dcphGroup_viewPager);
        // mViewPager is looked up just above because the adapter constructor registers a listener
        // on it.
        mPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.invalidate();
        mPagerAdapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.id_dcphGroup_topBtn01:
                // Headers are updated here; onPageSelected sets them again when setCurrentItem
                // actually changes the page.
                changeFragmentFocus(0);

                mViewPager.setCurrentItem(0);
                break;
            case R.id.id_dcphGroup_topBtn02:
                changeFragmentFocus(1);
                mViewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    private void changeFragmentFocus(int focus) {
        // Any focus other than 0 or 1 leaves the headers unchanged; the unselected header uses red
        // text, rgb(229, 28, 35).
        if (focus == 0) {
            topBtnContainer.setBackgroundResource(R.drawable.top_btn_shop);
            topBtn01.setTextColor(Color.rgb(255, 255, 255));
            topBtn02.setTextColor(Color.rgb(229, 28, 35));
        } else if (focus == 1) {
            topBtnContainer.setBackgroundResource(R.drawable.top_btn_preview);
            topBtn01.setTextColor(Color.rgb(229, 28, 35));
            topBtn02.setTextColor(Color.rgb(255, 255, 255));
        }
    }
    private class TabPagerAdapter extends FragmentStatePagerAdapter implements
            ViewPager.OnPageChangeListener {

        /**
         * Same list instance as fragments, so getItem returns the stored fragments instead of
         * creating new ones.
         */
        private ArrayList<Fragment> objects;

        public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> objects) {
            super(fm);
            this.objects = objects;
            // setOnPageChangeListener holds a single listener, so this replaces any listener set
            // earlier on the pager.
            mViewPager.setOnPageChangeListener(this);
        }

        @Override
        public Fragment getItem(int position) {
            return objects.get(position);
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the headers in step when the user swipes instead of tapping a button.
            changeFragmentFocus(position);

        }
    }
}
