/*
 * Lists the device's image albums with a cover thumbnail and an image count, and opens
 * ImageChooseActivity for the album the user taps. queryBuckets reads every image from MediaStore
 * once in onCreate, and the ordered map is copied into two parallel lists so one index gives both
 * an album's name and its paths. The selection limit arrives as can_add_image_size and is passed
 * on unchanged. ImageChooseActivity calls queryBuckets again and looks the album up by name, so
 * the name is the only link between the two screens.
 */
package com.ph.gzdc.dcph.sell_client.photopicker.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.utils.AppManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册列表：按相册（bucket）列出手机里的图片和张数，点一个相册进入选图
 */
public class ImageBucketChooseActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Key for the album-name extra read by ImageChooseActivity. The empty string is the key for
     * images whose album name is null.
     */
    public static final String EXTRA_BUCKET_NAME = "bucket_name";

    /**
     * Upper bound on how many images may still be picked, 9 when the extra is absent. This screen
     * only forwards it.
     */
    private int availableSize;
    private List<String> mBucketNames = new ArrayList<>();
    /**
     * Parallel to mBucketNames: entry i holds the paths of album i, newest first.
     */
    private List<List<String>> mBucketImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_bucket_choose);
        // Registered with AppManager, which ImageChooseActivity later asks to finish this class
        // once a selection is done.
        AppManager.getAppManager().addActivity(this);
        availableSize = getIntent().getIntExtra("can_add_image_size", 9);

        TextView backTxt = (TextView) findViewById(R.id.back_txt);
        backTxt.setText("相册");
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

        LinkedHashMap<String, List<String>> buckets = queryBuckets(getContentResolver());
        for (Map.Entry<String, List<String>> entry : buckets.entrySet()) {
            mBucketNames.add(entry.getKey());
            mBucketImages.add(entry.getValue());
        }
        ListView listView = (ListView) findViewById(R.id.id_imageBucket_listview);
        TextView txtInfo = (TextView) findViewById(R.id.id_imageBucket_txtInfo);
        // With no albums, the info text replaces the list. The adapter is still set and simply
        // reports zero rows.
        if (mBucketNames.isEmpty()) {
            txtInfo.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        listView.setAdapter(new BucketAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ImageChooseActivity.class);
        // Passes the stored name, which is the empty string for unnamed images, so the next screen
        // finds the same map key.
        intent.putExtra(EXTRA_BUCKET_NAME, mBucketNames.get(position));
        intent.putExtra("can_add_image_size", availableSize);
        startActivity(intent);
    }

    /**
     * 读取 MediaStore 中的全部图片，按相册名分组（保持查询顺序）。相册名为空的归入 ""。
     */
    static LinkedHashMap<String, List<String>> queryBuckets(ContentResolver resolver) {
        // LinkedHashMap keeps keys in first-seen order. Because rows come newest first, albums are
        // ordered by their latest image. Example: rows a.jpg in Camera, b.jpg with no album, then
        // c.jpg in Camera give Camera → [a.jpg, c.jpg] followed by "" → [b.jpg].
        LinkedHashMap<String, List<String>> buckets = new LinkedHashMap<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor yields an empty map, which onCreate shows as the no-album message.
        if (cursor == null) {
            return buckets;
        }
        try {
            int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataIndex);
                // Rows without a file path are skipped, so every list entry is a path and no album
                // key is ever created empty.
                if (path == null) {
                    continue;
                }
                String bucket = cursor.getString(bucketIndex);
                if (bucket == null) {
                    bucket = "";
                }
                List<String> images = buckets.get(bucket);
                if (images == null) {
                    images = new ArrayList<>();
                    buckets.put(bucket, images);
                }
                images.add(path);
            }
        } finally {
            // Closed in finally so the cursor is released even when a column lookup throws.
            cursor.close();
        }
        return buckets;
    }

    private class BucketAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBucketNames.size();
        }

        @Override
        public Object getItem(int position) {
            return mBucketNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ImageBucketChooseActivity.this)
                        .inflate(R.layout.item_image_bucket, parent, false);
                holder = new ViewHolder();
                holder.cover = (ImageView) convertView.findViewById(R.id.id_imageBucket_cover);
                holder.name = (TextView) convertView.findViewById(R.id.id_imageBucket_name);
                holder.count = (TextView) convertView.findViewById(R.id.id_imageBucket_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String name = mBucketNames.get(position);
            List<String> images = mBucketImages.get(position);
            // A blank name comes from images with no album and is shown as 其他.
            holder.name.setText(name.length() == 0 ? "其他" : name);
            holder.count.setText(images.size() + "张");
            // images.get(0) is the album's newest image, and it cannot fail because queryBuckets
            // adds a key only together with its first path. Resizing to 120x120 with centerCrop
            // fills the square cover without distortion.
            Picasso.with(ImageBucketChooseActivity.this)
                    .load(new File(images.get(0)))
                    .resize(120, 120)
                    .centerCrop()
                    .placeholder(R.drawable.test_loading02)
                    .error(R.drawable.test_loadingfail)
                    .into(holder.cover);
            return convertView;
        }

        class ViewHolder {
            ImageView cover;
            TextView name;
            TextView count;
        }
    }
}
