/*
 * Gates actions behind Android runtime permissions for the activities that extend this class. A
 * subclass calls perssionCheckAndDo with a callback and permission names. On API 23 and above,
 * only the permissions not yet granted are requested, under request code 555, and the callback is
 * kept in a field. onRequestPermissionsResult runs that stored callback only if every result is
 * granted; otherwise it shows a toast. Below API 23, or when nothing is missing, the callback runs
 * at once. mContext is set in onCreate, so checks need onCreate to have run first.
 */
package com.ph.gzdc.dcph.activity.AboutPicture;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    public Context mContext;
    /**
     * Holds the callback between requestPermissions and its result; a second request before the
     * first answer replaces it.
     */
    MyCallBack persionCallbacks;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

    }

    /**
     * 1、传入回调方法和权限名字；
     * 2、判断是否需要添加；
     * 3、调用方法；
     *
     * @param callBack
     */

    public void perssionCheckAndDo(MyCallBack callBack, String... perssions) {

        // Below Android M permissions are granted at install, so no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> perssionNeedLists = new ArrayList<>();
            for (String perssion : perssions) {
                if (!isPerssion(perssion)) {
                    perssionNeedLists.add(perssion);
                }
            }
            if (perssionNeedLists.size() == 0) {
                callBack.callback();
            } else {
                String[] strs = new String[perssionNeedLists.size()];
                for (int i = 0; i < perssionNeedLists.size(); i++) {
                    strs[i] = perssionNeedLists.get(i);
                }
                // 555 must match the case in onRequestPermissionsResult, or the callback is never
                // run.
                getPerssion(strs, 555, callBack);
            }
        } else {
            callBack.callback();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 555:
                boolean isAllGranted = isAllGranted(grantResults);
                if (isAllGranted) {
                    if (persionCallbacks != null) persionCallbacks.callback();
                } else {
                    Toast.makeText(mContext, "缺少相应的权限", Toast.LENGTH_SHORT).show();
                }
        }
    }


    /**
     * 判断是否已有权限
     */
    private boolean isPerssion(String persion) {
        return (ContextCompat.checkSelfPermission(mContext, persion) == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * 获取权限
     *
     * @param persion 请求的权限名字
     */

    @TargetApi(Build.VERSION_CODES.M)
    private void getPerssion(String[] persion, int requestCode, MyCallBack callBack) {
        requestPermissions(persion, requestCode);
        // Stored after the request is issued; the answer arrives later through
        // onRequestPermissionsResult, which reads this field.
        persionCallbacks = callBack;
    }

    /**
     * Returns true for an empty array, since the loop never runs.
     */
    private boolean isAllGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }



}
