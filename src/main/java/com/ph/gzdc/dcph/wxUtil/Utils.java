/*
 * Encodes a bitmap as PNG bytes and can recycle it afterwards; compression runs before recycling,
 * so the bytes are complete.
 */
package com.ph.gzdc.dcph.wxUtil;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享用的工具
 */
public class Utils {

    /**
     * 位图转为PNG字节（分享缩略图）
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // After this the caller must not draw or reuse bmp.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
