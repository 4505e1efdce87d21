/*
 * Shows the selected images full screen in a ViewPager, starting at current_img_position. The list
 * comes from the image_list extra. Each page decodes its ImageItem's sourcePath through decode,
 * which shrinks large files to about screen size, and a page that fails to decode shows the
 * load-fail image. Bitmaps are not cached, so a page is decoded again whenever the pager recreates
 * it.
 */
package com.ph.gzdc.dcph.sell_client.photopicker.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.sell_client.photopicker.model.ImageItem;
import com.ph.gzdc.dcph.utils.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片预览，从点中的那张开始
 */
public class ImageZoomActivity extends Activity {
    private List<ImageItem> mDataList = new ArrayList<>();
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);
        AppManager.getAppManager().addActivity(this);

        // Unchecked cast of the serializable extra. A missing extra leaves the list empty, so the
        // pager has no pages.
        List<ImageItem> incoming = (List<ImageItem>) getIntent().getSerializableExtra("image_list");
        if (incoming != null) {
            mDataList.addAll(incoming);
        }
        // Defaults to the first image. ViewPager.setCurrentItem clamps a value outside the page
        // range.
        currentPosition = getIntent().getIntExtra("current_img_position", 0);

        TextView backTxt = (TextView) findViewById(R.id.back_txt);
        backTxt.setText("图片预览");
        backTxt.setVisibility(View.VISIBLE);
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.id_imageZoom_viewpager);
        viewPager.setAdapter(new ZoomPagerAdapter());
        viewPager.setCurrentItem(currentPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * 按屏幕大小缩小解码，避免大图占满内存
     */
    private Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, so the sample size can be chosen
        // without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int maxSide = Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        // Doubles the sample while halving once more would still leave the longer side at least as
        // large as the screen's longer side. Example: a 4000x3000 file on a 1080x1920 screen gives
        // 4000/2 = 2000 ≥ 1920, so the sample becomes 2; then 4000/4 = 1000 < 1920 stops the loop,
        // decoding about 2000x1500. The maxSide > 0 check keeps the loop from running forever when
        // the display size is zero. An unreadable file reports negative bounds, so the sample
        // stays 1 and the second decode returns null.
        while (maxSide > 0 && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private class ZoomPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so a reference
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap bitmap = decode(mDataList.get(position).sourcePath);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.test_loadingfail);
            }
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view. Its bitmap goes with it and is decoded again if the page
            // comes back.
            container.removeView((View) object);
        }
    }
}
