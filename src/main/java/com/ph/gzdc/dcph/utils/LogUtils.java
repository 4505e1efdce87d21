/*
 * Wraps Log.i and turns a null tag or message into the text "null", so Log never receives null.
 */
package com.ph.gzdc.dcph.utils;

import android.util.Log;

/**
 * 日志工具，允许空消息
 */
public class LogUtils {

    public static void i(String tag, String msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
    }
}
