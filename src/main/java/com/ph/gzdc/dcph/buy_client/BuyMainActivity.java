/*
 * Main screen for the buyer client. On creation it marks the app state as user and not admin,
 * closes the login activity, and sets up a tab widget. The widget hosts four lazily created
 * fragments: one is shown and the others are hidden in a single transaction. A background thread
 * asks the server every 10 seconds for news newer than a stored version. It posts a notification
 * for each item and advances the version from the first item. onDestroy interrupts that thread,
 * and the selected tab index survives state save and restore.
 */
package com.ph.gzdc.dcph.buy_client;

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
import com.ph.gzdc.dcph.buy_client.fragment.UserFragment;
import com.ph.gzdc.dcph.fragment.GroupFragment;
import com.ph.gzdc.dcph.fragment.NotifyFragment;
import com.ph.gzdc.dcph.fragment.ShopFragment;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.MyTabWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 市场的事件处理
 *
 */
public class BuyMainActivity extends FragmentActivity implements MyTabWidget.OnTabSelectedListener {

	private MyTabWidget mTabWidget;
	private FragmentManager mFragmentManager;
	// 内容
	private ShopFragment mShopFragment;
	private GroupFragment mGroupFragment;
	private NotifyFragment notifyFragment;
	private UserFragment userFragment;
	/**
	 * Current tab, 0 to 3; reapplied in onResume and saved under "index".
	 */
	private int mIndex = 0;
	private MyApp myApp;// 全局类
	/**
	 * Sent with each poll; updated from the response and also stored in MyApp, so later screens
	 * start from it.
	 */
	private int version; // 消息版本号
	private Thread newsThread; // 消息轮询，界面销毁时停止
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sell_main);
		// 将这个类加入Activity栈中
		AppManager.getAppManager().addActivity(this);
		// Closes the login activity through AppManager once this screen exists.
		AppManager.getAppManager().finishActivity(LoginActivity.class);
		myApp = (MyApp) getApplication();
		myApp.setisuser(true);
		myApp.setisadmin(false);
		// Polling resumes from the version stored in MyApp.
		version = myApp.getNewsversion();
		ActionBar ba = getActionBar();
		if (ba != null) {
			ba.hide();
		}
		init();
		initEvents();

		// 每10秒轮询一次消息
		newsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends only through an InterruptedException. An interrupt that arrives
				// outside sleep leaves the flag set, so the next sleep throws at once.
				while (true) {
					try {
						Thread.sleep(10000);
						initnews();
					} catch (InterruptedException e) {
						return;
					}
				}

			}
		});
		newsThread.start();

	}

	/**
	 * 请求并显示消息信息
	 *
	 * */
	private void initnews() {
		// Posts the user id and current version; the response is handled asynchronously in
		// onSuccess.
		String uriAPI = MyApp.SERVER + "/api/getNewsList";

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId",myApp.getFid());
		params.addBodyParameter("version",String.valueOf(version));
		LogUtils.i("newsversion",String.valueOf(version));
		http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				LogUtils.i("news—responseInfo", responseInfo.result);
				try {
					JSONObject rootjson = new JSONObject(responseInfo.result);  //总的json数据
					JSONArray ja = rootjson.getJSONArray("newUserNews");
					for (int i = 0;i<ja.length();i++){
						JSONObject userNews = ja.getJSONObject(i);
						// Only the first item sets the next version: if its fversion is 7, the
						// next poll sends 8.
						if (i == 0){
							version = userNews.getInt("fversion")+1;
							myApp.setnewsversion(version);
							LogUtils.i("news—version",String.valueOf(version));
						}
						Intent intent = new Intent();
						intent.setClass(BuyMainActivity.this, NewsListActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Every notification uses request code 1 with FLAG_UPDATE_CURRENT, so they
						// share one PendingIntent opening NewsListActivity.
						PendingIntent pi = PendingIntent.getActivity(BuyMainActivity.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						NotificationCompat.Builder ncb = new NotificationCompat.Builder(BuyMainActivity.this);
						ncb.setTicker("爱尚拼盟");
						ncb.setAutoCancel(true);// 设置可以清除
						ncb.setContentIntent(pi);
						ncb.setDefaults(Notification.DEFAULT_ALL);
						ncb.setContentTitle(userNews.getString("ftype"));
						ncb.setContentText(userNews.getString("fcontent"));
						ncb.setSmallIcon(R.drawable.ic_launcher);
						NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// The notification id is the array index, so item 0 of a later poll
						// replaces item 0 of an earlier one.
						nm.notify(i, ncb.build());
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
		// Ends the polling loop; without this the thread would keep polling after the screen is
		// gone.
		newsThread.interrupt();
		AppManager.getAppManager().finishActivity(this);
	}

	/**
	 * 初始化
	 */
	private void init() {
		mFragmentManager = getSupportFragmentManager();
		mTabWidget = (MyTabWidget) findViewById(R.id.tab_widget);
	}

	/**
	 * 初始化事件
	 */
	private void initEvents() {
		mTabWidget.setOnTabSelectedListener(this);
	}
	/** 在第一次回到主界面 */
	@Override
	protected void onResume() {
		super.onResume();
		// On first start mIndex is 0, so the shop tab opens; after a restore, the saved tab opens.
		onTabSelected(mIndex);
		mTabWidget.setTabsDisplay(this, mIndex);
	}
	/** 点击切换界面 */
	@Override
	public void onTabSelected(int index) {
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// 让Fragment都处于隐藏状态
		hideFragments(transaction);
		// An index outside 0 to 3 hides everything, and that index is still stored.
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
				if (userFragment == null) {
					userFragment = new UserFragment();
					transaction.add(R.id.center_layout, userFragment);
				} else {
					transaction.show(userFragment);
				}
				break;

		}
		mIndex = index;
		// Unlike commit, this does not throw if state was already saved; the change may then be
		// lost on restore.
		transaction.commitAllowingStateLoss();
	}
	/** 隐藏所有的Fragment方法 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mShopFragment != null) {
			transaction.hide(mShopFragment);
		}

		if (mGroupFragment != null) {
			transaction.hide(mGroupFragment);
		}
		if (userFragment != null) {
			transaction.hide(userFragment);
		}
		if (notifyFragment != null) {
			transaction.hide(notifyFragment);
		}
	}
	/** 保存当前选中的标签 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onRestoreInstanceState, which runs before onResume, so the restored tab is
		// the one shown.
		outState.putInt("index", mIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mIndex = savedInstanceState.getInt("index");
	}

}
