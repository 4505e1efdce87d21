/*
 * Backs a grid of picked images whose last cell is an add button while fewer than MAX_IMAGE images
 * are picked. getCount adds that extra cell, getItem returns null for it, and getView draws it
 * with the add icon. Image cells decode their file at a power-of-two sample size so thumbnails
 * stay near THUMB_SIZE pixels instead of full size.
 */
package com.ph.gzdc.dcph.sell_client.photopicker.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.sell_client.photopicker.model.ImageItem;

import java.util.List;

/**
 * 发布商品的图片网格：已选图片，末尾一格为“添加图片”（最多9张）
 */
public class ImagePublishAdapter extends BaseAdapter {

    private static final int MAX_IMAGE = 9;
    private static final int THUMB_SIZE = 200;

    private final Context mContext;
    private final List<ImageItem> mDataList;

    public ImagePublishAdapter(Context context, List<ImageItem> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }

    @Override
    public int getCount() {
        int size = mDataList.size();
        // For example, 3 images give 4 cells, while 9 images give 9 cells and the add cell
        // disappears.
        return size < MAX_IMAGE ? size + 1 : size;
    }

    @Override
    public Object getItem(int position) {
        // null marks the trailing add cell.
        return position < mDataList.size() ? mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled views are reused; both branches below set the image, so a recycled cell
            // never keeps its old picture.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_publish_image, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.item_grid_image);
        if (position >= mDataList.size()) {
            imageView.setImageResource(R.drawable.icon_addpic_unfocused);
        } else {
            String path = mDataList.get(position).sourcePath;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the width and height, without allocating any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // Doubles sample while the image divided by twice the sample still has both sides at
            // least THUMB_SIZE. For a 1600x1200 file: 800x600 passes (2), 400x300 passes (4),
            // 200x150 fails, so sample is 4 and the bitmap is about 400x300.
            while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
        }
        return convertView;
    }
}
