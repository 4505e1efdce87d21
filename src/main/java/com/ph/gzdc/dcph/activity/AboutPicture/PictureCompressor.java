/*
 * Shrinks an image read from a URI so it fits inside a target width and height, then writes it as
 * a JPEG into the app cache directory. compressImage works synchronously in three steps: a
 * bounds-only decode, a decode with a power-of-two sample size, and an exact scale-down if the
 * sampled bitmap is still too large. starCompress runs the same method on a new thread and reports
 * through the CompressListener set by withListener, posting the end callback to the main thread
 * with a CompressResult holding the path or null.
 */
package com.ph.gzdc.dcph.activity.AboutPicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片压缩：把图片缩到不超过给定宽高，按给定质量存为JPEG。
 * starCompress在后台线程压缩并在主线程回调，compressImage同步压缩并返回输出路径。
 */
public class PictureCompressor {

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_FAIL = 1;

    private final Context mContext;
    private CompressListener mListener;

    private PictureCompressor(Context context) {
        // Keeps the application context, so a compression still running on its own thread holds no
        // Activity.
        mContext = context.getApplicationContext();
    }

    public static PictureCompressor getInstance(Context context) {
        // Each call builds a new compressor, so a listener set on one is not seen by another.
        return new PictureCompressor(context);
    }

    public PictureCompressor withListener(CompressListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * 异步压缩：先回调onCompressStart，压缩完成后在主线程回调onCompressEnd
     */
    public void starCompress(final String uriString, final int width, final int height, final int quality) {
        // Read once into a final local, so a later withListener call does not change which
        // listener this run reports to; onCompressStart runs on the caller's thread.
        final CompressListener listener = mListener;
        if (listener != null) {
            listener.onCompressStart();
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final CompressResult result = new CompressResult();
                result.outPath = compressImage(uriString, width, height, quality);
                // A null path from compressImage is the only failure signal, so status is derived
                // from it.
                result.status = result.outPath == null ? STATUS_FAIL : STATUS_SUCCESS;
                // Posting through a main-looper Handler makes onCompressEnd run on the main
                // thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCompressEnd(result);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 同步压缩，返回输出文件路径；失败返回null
     */
    public String compressImage(String uriString, int width, int height, int quality) {
        try {
            Uri uri = Uri.parse(uriString);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, options);
            // A stream that could not be opened (decode returns null without touching the options)
            // or could not be decoded leaves the size non-positive.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            // Doubles the sample while halving again would still keep both sides at or above the
            // target, so sampling never goes below it; e.g. 4000x3000 to 1000x1000 gives 2, since
            // 4 would make the height 750.
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = decode(uri, options);
            if (bitmap == null) {
                return null;
            }
            // Exact fit after sampling, capped at 1 so small images are never enlarged; continuing
            // the example, a 2000x1500 bitmap gets min(0.5, 0.667) = 0.5 and becomes 1000x750.
            float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
            if (scale < 1f) {
                // Math.max keeps each side at least one pixel when a very thin image rounds to
                // zero.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                bitmap.recycle();
                bitmap = scaled;
            }
            // A unique temp name keeps repeated calls from overwriting each other; the file is not
            // deleted here.
            File out = File.createTempFile("compress_", ".jpg", mContext.getCacheDir());
            FileOutputStream fos = new FileOutputStream(out);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            } finally {
                fos.close();
                bitmap.recycle();
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens a fresh stream per call because the bounds pass consumes the first one; returns null
     * when the resolver yields no stream.
     */
    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    public interface CompressListener {
        void onCompressStart();

        void onCompressEnd(CompressResult result);
    }

    public static class CompressResult {
        private int status;
        private String outPath;

        /** 0：成功，1：失败 */
        public int getStatus() {
            return status;
        }

        public String getOutPath() {
            return outPath;
        }
    }
}
