/*
 * Shows one album's images in a grid and lets the user toggle up to availableSize of them, then
 * hands the selection to PublishActivity. The album is found by running
 * ImageBucketChooseActivity.queryBuckets again and looking up the name passed in, so an unknown
 * name leaves an empty grid. Each tap updates mSelected, the finish button's count and the grid's
 * check marks. The finish button wraps each path in an ImageItem, starts PublishActivity with
 * image_list, and finishes both this screen and the album list.
 */
package com.ph.gzdc.dcph.sell_client.photopicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.sell_client.photopicker.model.ImageItem;
import com.ph.gzdc.dcph.utils.AppManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选图：列出一个相册的图片，最多选 can_add_image_size 张，完成后带 image_list 回到发布页
 */
public class ImageChooseActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private int availableSize;
    private List<String> mImages = new ArrayList<>();
    /**
     * Paths in tap order. The list sent to PublishActivity keeps this order and never holds
     * duplicates, because tapping a picked path again removes it.
     */
    private ArrayList<String> mSelected = new ArrayList<>();
    private ImageAdapter mAdapter;
    private Button mFinishBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_choose);
        AppManager.getAppManager().addActivity(this);

        availableSize = getIntent().getIntExtra("can_add_image_size", 9);
        String bucketName = getIntent().getStringExtra(ImageBucketChooseActivity.EXTRA_BUCKET_NAME);
        // A missing extra is treated like the unnamed album, so both the map lookup and the title
        // still work.
        if (bucketName == null) {
            bucketName = "";
        }
        // Null when no album has this name. mImages then stays empty.
        List<String> images = ImageBucketChooseActivity.queryBuckets(getContentResolver()).get(bucketName);
        if (images != null) {
            mImages.addAll(images);
        }

        TextView backTxt = (TextView) findViewById(R.id.back_txt);
        backTxt.setText(bucketName.length() == 0 ? "其他" : bucketName);
        backTxt.setVisibility(View.VISIBLE);
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(this);

        GridView gridView = (GridView) findViewById(R.id.id_imageChoose_gridview);
        mAdapter = new ImageAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);

        mFinishBtn = (Button) findViewById(R.id.id_imageChoose_finish);
        mFinishBtn.setOnClickListener(this);
        updateFinishText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    private void updateFinishText() {
        // With 2 of 9 picked the button reads 完成(2/9). It is called again after every change to
        // mSelected.
        mFinishBtn.setText("完成(" + mSelected.size() + "/" + availableSize + ")");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = mImages.get(position);
        // Removing is always allowed; the limit applies only to adding. Example with availableSize
        // 3 and 3 picked: tapping a picked image drops the count to 2, while tapping a new one
        // shows the toast and returns before any refresh.
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mSelected.size() >= availableSize) {
            Toast.makeText(this, "最多选择" + availableSize + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            mSelected.add(path);
        }
        updateFinishText();
        // Redraws the grid so each cell's check icon matches mSelected.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.id_imageChoose_finish:
                ArrayList<ImageItem> imageList = new ArrayList<>();
                for (String path : mSelected) {
                    ImageItem item = new ImageItem();
                    item.sourcePath = path;
                    imageList.add(item);
                }
                // Starts PublishActivity with the whole selection in one image_list extra instead
                // of returning a result.
                Intent intent = new Intent(this, PublishActivity.class);
                intent.putExtra("image_list", imageList);
                startActivity(intent);
                // Asks AppManager to finish the album list by class, then finishes this screen.
                AppManager.getAppManager().finishActivity(ImageBucketChooseActivity.class);
                finish();
                break;
            default:
                break;
        }
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ImageChooseActivity.this)
                        .inflate(R.layout.item_image_choose, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.id_imageChoose_image);
                holder.check = (ImageView) convertView.findViewById(R.id.id_imageChoose_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String path = mImages.get(position);
            Picasso.with(ImageChooseActivity.this)
                    .load(new File(path))
                    .resize(200, 200)
                    .centerCrop()
                    .placeholder(R.drawable.test_loading02)
                    .error(R.drawable.test_loadingfail)
                    .into(holder.image);
            // The check icon is set from mSelected on every bind, so a recycled cell never keeps a
            // stale check mark.
            holder.check.setImageResource(mSelected.contains(path)
                    ? R.drawable.icon_is_select : R.drawable.icon_isnot_select);
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            ImageView check;
        }
    }
}
