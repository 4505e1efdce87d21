package com.ph.gzdc.dcph.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包（extra "apkurl"）到应用自己的存储目录，通知栏显示进度，下载完成后点通知安装
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";
    private static final int NOTIFY_ID = 1001;
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotificationManager nm;
    private NotificationCompat.Builder builder;
    private boolean downloading = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String apkurl = intent == null ? null : intent.getStringExtra("apkurl");
        if (apkurl == null || apkurl.length() == 0) {
            if (!downloading) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        if (downloading) {
            return START_NOT_STICKY;
        }
        downloading = true;
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setTicker("开始下载新版本");
        builder.setContentTitle("正在下载新版本");
        builder.setContentText("0%");
        builder.setProgress(100, 0, false);
        builder.setOngoing(true);
        nm.notify(NOTIFY_ID, builder.build());

        new Thread(new Runnable() {
            @Override
            public void run() {
                download(apkurl);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private File getSaveDir() {
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        return dir;
    }

    private static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            return "update.apk";
        }
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * 在后台线程中下载，先写临时文件，完成后改名
     */
    private void download(String apkurl) {
        File file = new File(getSaveDir(), getFileName(apkurl));
        File temp = new File(file.getPath() + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(apkurl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                if (total > 0) {
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(percent);
                    }
                }
            }
            out.close();
            out = null;
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace " + file);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot rename " + temp);
            }
            postDone(file);
        } catch (IOException e) {
            LogUtils.i(TAG, "下载失败：" + e.getMessage());
            temp.delete();
            postFailed();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void postProgress(final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                builder.setProgress(100, percent, false);
                builder.setContentText(percent + "%");
                nm.notify(NOTIFY_ID, builder.build());
            }
        });
    }

    private void postDone(final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                builder = new NotificationCompat.Builder(UpdateService.this);
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setTicker("新版本下载完成");
                builder.setContentTitle("新版本下载完成");
                builder.setAutoCancel(true);
                PendingIntent pi = getInstallIntent(file);
                if (pi != null) {
                    builder.setContentText("点击安装");
                    builder.setContentIntent(pi);
                } else {
                    builder.setContentText(file.getPath());
                }
                nm.notify(NOTIFY_ID, builder.build());
                downloading = false;
                stopSelf();
            }
        });
    }

    private void postFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                builder = new NotificationCompat.Builder(UpdateService.this);
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setTicker("新版本下载失败");
                builder.setContentTitle("新版本下载失败");
                builder.setContentText("请检查网络后重试");
                builder.setAutoCancel(true);
                nm.notify(NOTIFY_ID, builder.build());
                downloading = false;
                stopSelf();
            }
        });
    }

    /**
     * 安装包的 ACTION_VIEW 意图。Android 7.0 起经 FileProvider（authority 为 包名 + ".fileprovider"）给出文件；
     * 没有声明该 provider 时返回 null
     */
    private PendingIntent getInstallIntent(File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            String authority = getPackageName() + ".fileprovider";
            if (getPackageManager().resolveContentProvider(authority, 0) == null) {
                LogUtils.i(TAG, "未声明 FileProvider：" + authority);
                return null;
            }
            uri = FileProvider.getUriForFile(this, authority, file);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        install.setDataAndType(uri, APK_MIME);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(this, 0, install, flags);
    }
}
