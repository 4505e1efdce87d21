/*
 * Seller home screen with a four-tab bar that switches between shop, group, notification and
 * personal fragments, plus a background thread that polls the server for new messages every 10
 * seconds and posts each as a system notification. The message version is shared with the
 * application object: onCreate reads it, each poll sends it, and the response advances it.
 * onDestroy interrupts the poller. The selected tab survives recreation through the saved-state
 * bundle and is reapplied on every onResume.
 */
package com.ph.gzdc.dcph.sell_client;

import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.NotificationCompat;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.activity.LoginActivity;
import com.ph.gzdc.dcph.activity.NewsListActivity;
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.fragment.GroupFragment;
import com.ph.gzdc.dcph.fragment.NotifyFragment;
import com.ph.gzdc.dcph.fragment.ShopFragment;
import com.ph.gzdc.dcph.sell_client.fragment.MyFragment;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.MyTabWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellMainActivity extends FragmentActivity implements
        MyTabWidget.OnTabSelectedListener {
    /**
     * Last known message version, sent with each poll so only newer messages come back; copied
     * into MyApp whenever it changes.
     */
    private int version;
    private Thread newsThread; // 新消息轮询，界面销毁时停止
    /**
     * Currently shown tab, 0 to 3; starts on the shop tab.
     */
    private int mIndex = 0;

    private FragmentManager mFragmentManager;

    /**
     * Each tab fragment is created on its first selection and then kept, so later switches only
     * hide and show.
     */
    private ShopFragment mShopFragment;
    private GroupFragment mGroupFragment;
    private NotifyFragment notifyFragment;
    private MyFragment mMyFragment;

    private MyTabWidget mTabWidget;

    private MyApp myApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_main);
        AppManager.getAppManager().addActivity(this);
        AppManager.getAppManager().finishActivity(LoginActivity.class);
        myApp=(MyApp) getApplication();
        myApp.setisuser(false);
        myApp.setisadmin(false);
        // When the stored supplier id equals the literal "fsupplierid", the buyer main screen is
        // launched; this activity is not finished and the rest of onCreate still runs.
        if (myApp.getFsupplierid().equals("fsupplierid")){
            CommonUtils.launchActivity(SellMainActivity.this, BuyMainActivity.class);
        }
        version =myApp.getNewsversion();
        ActionBar ba = this.getActionBar();
        if(ba!=null)
        {
            ba.hide();
        }
        init();
        initEvents();
        // 每10秒轮询一次新消息
        newsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The sleep comes before each poll, so the first request goes out 10 seconds after
                // creation. An interrupt during the sleep ends the loop through the catch; one
                // arriving between sleeps sets the flag, so the next sleep throws at once.
                while (true) {
                    try {
                        Thread.sleep(10000);
                        // The request is sent through a callback, so the loop does not wait for
                        // the response before sleeping again.
                        initnews();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        newsThread.start();
    }

    private void initnews() {
        String uriAPI = MyApp.SERVER + "/api/getNewsList";
        // 1. 创建httpUtils对象
        HttpUtils http = new HttpUtils();
        // 2. 封装请求参数
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());
        params.addBodyParameter("version", String.valueOf(version));
        LogUtils.i("newsversion",String.valueOf(version));
        // 3. 发送请求
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("news—responseInfo", responseInfo.result);
                        try {
                            JSONObject jo = new JSONObject(responseInfo.result);
                            JSONArray ja = jo.getJSONArray("newUserNews");
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject allUserNews = ja.getJSONObject(i);
                                // Only the first element sets the version: its fversion plus one
                                // becomes the next request's version, e.g. fversion 7 yields 8.
                                // Later elements leave it unchanged, so the outcome depends on
                                // which message the server lists first.
                                if (i == 0) {
                                    version = allUserNews.getInt("fversion");
                                    version++;
                                    myApp.setnewsversion(version);
                                    LogUtils.i("news—version", String.valueOf(version));
                                }
                                //创建启动Intent
                                Intent intent = new Intent();
                                intent.setClass(SellMainActivity.this, NewsListActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                //创建PendingIntent
                                PendingIntent contentIntent = PendingIntent.getActivity(SellMainActivity.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                //创建通知
                                NotificationCompat.Builder ncb = new NotificationCompat.Builder(SellMainActivity.this);

                                ncb.setTicker("爱尚拼盟");
                                ncb.setAutoCancel(true);
                                ncb.setContentIntent(contentIntent);
                                ncb.setDefaults(Notification.DEFAULT_ALL);
                                ncb.setContentTitle(allUserNews.getString("ftype"));
                                ncb.setContentText(allUserNews.getString("fcontent"));
                                ncb.setSmallIcon(R.drawable.ic_launcher);
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // The notification id is the array index, so a later poll's
                                // message at index 0 replaces the earlier index-0 notification.
                                notificationManager.notify(i, ncb.build());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        LogUtils.i("responseInfo", "访问服务器失败");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the polling loop so it does not keep running after the screen is gone.
        newsThread.interrupt();
        AppManager.getAppManager().finishActivity(this);
    }

    private void init() {
        mFragmentManager = getSupportFragmentManager();
        mTabWidget = (MyTabWidget) findViewById(R.id.tab_widget);
    }

    private void initEvents() {
        mTabWidget.setOnTabSelectedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reselects the remembered tab each time the screen returns, including an index restored
        // from saved state, and syncs the tab bar's look to it.
        onTabSelected(mIndex);
        mTabWidget.setTabsDisplay(this, mIndex);
    }

    @Override
    public void onTabSelected(int index) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // All created fragments are hidden first so only the selected one shows; an index outside
        // 0 to 3 leaves every tab hidden but is still stored.
        hideFragments(transaction);
        switch (index) {
            case 0:
                if (mShopFragment == null) {
                    mShopFragment = new ShopFragment();
                    transaction.add(R.id.center_layout, mShopFragment);
                } else {
                    transaction.show(mShopFragment);
                }
                break;
            case 1:
                if (mGroupFragment == null) {
                    mGroupFragment = new GroupFragment();
                    transaction.add(R.id.center_layout, mGroupFragment);
                } else {
                    transaction.show(mGroupFragment);
                }
                break;
            case 2:
                if (notifyFragment == null) {
                    notifyFragment = new NotifyFragment();
                    transaction.add(R.id.center_layout, notifyFragment);
                } else {
                    transaction.show(notifyFragment);
                }
                break;
            case 3:
                if (mMyFragment == null) {
                    mMyFragment = new MyFragment();
                    transaction.add(R.id.center_layout, mMyFragment);
                } else {
                    transaction.show(mMyFragment);
                }
                break;
        }
        mIndex = index;

        // Unlike commit, this does not throw when called after onSaveInstanceState; the change may
        // then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (mShopFragment != null) {
            transaction.hide(mShopFragment);
        }
        if (mGroupFragment != null) {
            transaction.hide(mGroupFragment);
        }
        if (mMyFragment != null) {
            transaction.hide(mMyFragment);
        }
        if (notifyFragment != null) {
            transaction.hide(notifyFragment);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the tab index is written, under the key "index".
        outState.putInt("index", mIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs before onResume, which then selects this tab.
        mIndex = savedInstanceState.getInt("index");
    }
}
