/*
 * Hosts four swipeable pages of the supplier's wares, one SellWaresTabFragment per page, kept in
 * step with a SellWaresIndicator tab bar in both directions. Tapping a tab moves the ViewPager
 * through onIndicatorSelected, and swiping reports the new page back to the indicator through the
 * adapter's onPageSelected. The adapter is built only after the ViewPager is looked up, because
 * its constructor registers itself as the pager's page listener.
 */
package com.ph.gzdc.dcph.sell_client.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.sell_client.fragment.SellWaresTabFragment;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.view.SellWaresIndicator;

public class WaresActivity extends AppCompatActivity implements SellWaresIndicator.OnSellWaresIndicatorListener{

    TextView mTitleTv;
    private ViewPager mViewPager;
    private SellWaresPagerAdapter mPagerAdapter;
    private SellWaresIndicator mSellwaresIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_activity_wares);
        AppManager.getAppManager().addActivity(this);

        initview();
        initDisplay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    private void initview() {

        mTitleTv=(TextView) findViewById(R.id.back_txt);
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleTv.setText("我的商品");

        /*监听返回按钮点击事件*/
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must be assigned before the adapter is constructed on the next line, since that
        // constructor calls mViewPager.addOnPageChangeListener and would throw on null.
        mViewPager=(ViewPager) findViewById(R.id.sell_id_wares_viewpager);
        mPagerAdapter=new SellWaresPagerAdapter(getSupportFragmentManager());
        mSellwaresIndicator =(SellWaresIndicator) findViewById(R.id.sell_id_Wares_indicator);
        mSellwaresIndicator.setOnSellWaresIndicatorListener(this);
    }




    private void initDisplay() {

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.invalidate();
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onIndicatorSelected(int index) {
        mViewPager.setCurrentItem(index);
    }
    /**
     * Also serves as the page listener, so that swipes update the indicator; the two scroll
     * callbacks are left empty.
     */
    private class SellWaresPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener{

        public SellWaresPagerAdapter(FragmentManager fm) {
            super(fm);
            mViewPager.addOnPageChangeListener(this);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a fresh fragment and tags it with its position as a string, e.g.
            // the third page gets "2". Because the state adapter may drop pages that are off
            // screen, this can run again for the same position.
            SellWaresTabFragment fragment = null;
            fragment = (SellWaresTabFragment) Fragment.instantiate(WaresActivity.this, SellWaresTabFragment.class.getName());
            fragment.setMsgName("" + position);
            LogUtils.i("wares",""+position);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at four pages, so getItem only ever sees positions 0 through 3.
            return 4;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Passes the activity together with the new position, so the tab bar follows pages
            // reached by swiping as well as by tapping.
            mSellwaresIndicator.setSellWaresDisplay(WaresActivity.this,position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


}
