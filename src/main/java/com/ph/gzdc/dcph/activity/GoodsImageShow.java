/*
 * Full-screen pager that shows one image per page from the string list passed under the imgShow
 * extra. Each string goes to Picasso as it is, so callers must pass complete image addresses.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ph.gzdc.dcph.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * 商品图片全屏浏览，一页一张
 */
public class GoodsImageShow extends Activity {
    /**
     * Starts empty so the pager shows zero pages, rather than failing, when no list is passed.
     */
    private ArrayList<String> imgShow = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the window is already full screen when the layout appears.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_goods_image_show);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getStringArrayList("imgShow") != null) {
            imgShow = bundle.getStringArrayList("imgShow");
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.id_goodsImageShow_viewpager);
        viewPager.setAdapter(new ImagePagerAdapter());
    }

    /**
     * Pages are bare ImageViews built on demand; instantiateItem returns the view itself as the
     * page object, which is why isViewFromObject compares by identity.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imgShow.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            // FIT_CENTER shows the whole image inside the page and keeps its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Picasso.with(GoodsImageShow.this)
                    .load(imgShow.get(position))
                    .placeholder(R.drawable.test_loading02)
                    .error(R.drawable.test_loadingfail)
                    .into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page the pager is dropping so off-screen images do not pile up in the
            // container.
            container.removeView((View) object);
        }
    }
}
