/*
 * Hosts the shop tab: a ViewPager with two child fragments and two top buttons that act as tabs. A
 * button click moves the pager, and a swipe arrives at onPageSelected. Both paths call
 * changeFragmentFocus, so the container background and button colors follow the page being shown.
 * The page list lives in a field and is rebuilt by init each time the view is created.
 */
package com.ph.gzdc.dcph.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ph.gzdc.dcph.R;

import java.util.ArrayList;

/**
 * 商城tab：“正在拼货”和“拼货预告”两个子fragment
 */
public class ShopFragment extends Fragment implements View.OnClickListener {
    private Button topBtn01;
    private Button topBtn02;
    private LinearLayout topBtnContainer;
    private ViewPager mViewPager;
    /**
     * Owned by the fragment and shared with TabPagerAdapter by reference. Index 0 is the buy page
     * and index 1 the preview page, matching the focus indices used for the buttons.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();//存放TabPage
    private TabPagerAdapter mPagerAdapter;

    public ShopFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        // Clearing first keeps the list at exactly two entries when onCreateView runs again for
        // the same fragment instance, because the field outlives the view.
        fragments.clear();
        fragments.add(new ShopChildrenBuy());
        fragments.add(new ShopChildrenPreview());
        topBtn01 = (Button) view.findViewById(R.id.id_dcphShop_topBtn01);
        topBtn02 = (Button) view.findViewById(R.id.id_dcphShop_topBtn02);
        topBtnContainer = (LinearLayout) view.findViewById(R.id.id_dcphShop_topBtn_container);
        topBtn01.setOnClickListener(this);
        topBtn02.setOnClickListener(this);

        // Must be assigned before the adapter is built, because the TabPagerAdapter constructor
        // registers itself as a page listener on mViewPager.
        mViewPager = (ViewPager) view.findViewById(R.id.id_dcphShop_viewPager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        mPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(mPagerAdapter);
        changeFragmentFocus(0);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.id_dcphShop_topBtn01:
                changeFragmentFocus(0);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.id_dcphShop_topBtn02:
                changeFragmentFocus(1);
                mViewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * The focused button gets white text, the other gets rgb(229, 28, 35), and the container
     * background marks which side is active. Any focus other than 0 or 1 leaves the styling
     * unchanged.
     */
    private void changeFragmentFocus(int focus) {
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

        private ArrayList<Fragment> objects;

        public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> objects) {
            super(fm);
            this.objects = objects;
            // The listener is registered at construction, so each new adapter adds one more
            // listener to the pager.
            mViewPager.addOnPageChangeListener(this);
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
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // A swipe ends here with the new page index, keeping the button styling in step with
            // the page.
            changeFragmentFocus(position);
        }
    }
}
