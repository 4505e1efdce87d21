/*
 * Downloads an update package on a background thread while a notification shows progress, then
 * offers either a tap-to-install notification or a failure message. onStartCommand reads the URL,
 * shows a 0% notification and starts the worker thread. download streams the file into the app's
 * files directory and hands every notification change to the main-thread handler. All
 * notifications share NOTIFY_ID, so each one replaces the last, and the service stops itself after
 * the final one.
 */
package com.ph.gzdc.dcph.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.NotificationCompat;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载新版本安装包（extra "apkurl"）到应用自己的存储目录，通知栏显示进度，下载完成后点通知安装
 */
public class UpdateService extends Service {
    /**
     * A single id, so the progress, done and failed notifications overwrite the same entry.
     */
    private static final int NOTIFY_ID = 1001;

    /**
     * Bound to the main looper so that notification updates and stopSelf run on the main thread
     * rather than on the download thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotificationManager nm;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String apkurl = intent.getStringExtra("apkurl");
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        showNotification("正在下载新版本", "0%", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(apkurl);
            }
        }).start();
        // START_NOT_STICKY means a killed service is not recreated to resume the download.
        return START_NOT_STICKY;
    }

    private void download(String apkurl) {
        // The file is named after the last path segment of the URL, so ".../download/app.apk" is
        // saved as app.apk in getFilesDir().
        final File file = new File(getFilesDir(), Uri.parse(apkurl).getLastPathSegment());
        try {
            URLConnection conn = new URL(apkurl).openConnection();
            // getContentLength returns -1 when the server sends no length, and then percent stays
            // 0 for the whole download.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            long shown = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                // Integer percent: 3,500,000 of 7,000,000 bytes gives 50. It is final so the
                // posted Runnable can capture it.
                final long percent = total > 0 ? done * 100 / total : 0;
                // A notification is posted only when the whole percent rises, which limits updates
                // to at most 100 per download instead of one per 8 KB buffer.
                if (percent > shown) {
                    shown = percent;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNotification("正在下载新版本", percent + "%", null);
                        }
                    });
                }
            }
            out.close();
            in.close();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The install intent is attached only here, after the whole file has been
                    // written and closed.
                    showNotification("新版本下载完成", "点击安装", installIntent(file));
                    stopSelf();
                }
            });
        } catch (IOException e) {
            // Any IOException, whether on connect, read or write, leads to the failure
            // notification.
            LogUtils.i("UpdateService", "下载失败：" + e.getMessage());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showNotification("新版本下载失败", "请检查网络后重试", null);
                    stopSelf();
                }
            });
        }
    }

    private void showNotification(String title, String text, PendingIntent pi) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // Auto-cancel removes the notification when it is tapped.
        builder.setAutoCancel(true);
        builder.setContentIntent(pi);
        nm.notify(NOTIFY_ID, builder.build());
    }

    /** 安装包的 ACTION_VIEW 意图，经 FileProvider（authority 为 包名 + ".fileprovider"）给出文件 */
    private PendingIntent installIntent(File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and a new task is required
        // because the activity is started from a notification rather than from an activity.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes any existing pending intent with request code 0, and
        // FLAG_IMMUTABLE keeps receivers from altering it.
        return PendingIntent.getActivity(this, 0, install, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
