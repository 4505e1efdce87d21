/*
 * Shows an about screen whose check button compares the server's newest version code with the
 * installed one and, when the server's is higher, offers to start UpdateService with the download
 * URL. onCreate sends a silent version request, so serviceversion and apkurl are often filled
 * before the user asks. The checking flag marks a check the user started. The asynchronous
 * callbacks read it to decide whether to call checkversion or show a failure toast. The activity
 * adds itself to AppManager on create and removes itself on destroy or back.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.service.UpdateService;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

public class AboutusActivity extends Activity implements View.OnClickListener {

    private Button mcheckbtn;
    private int serviceversion;
    private String apkurl;
    private boolean checking; // 点了检查版本，等服务器回答后再比较
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        // This prefetch runs while checking is false, so a success only stores the values and a
        // failure shows nothing.
        getServiceVersion();

        AppManager.getAppManager().addActivity(this);

        TextView title=(TextView)findViewById(R.id.back_txt);
        title.setVisibility(View.VISIBLE);
        title.setText("关于我们");

        ImageView backbtn = (ImageView)findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(this);

        mcheckbtn=(Button)findViewById(R.id.check_version);
        mcheckbtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.check_version:
                // The flag is set before the request, so the next callback to arrive reports to
                // the user. If the prefetch from onCreate is still pending, its response can run
                // the check first, and the second response then only updates the fields.
                checking = true;
                getServiceVersion();
                break;
            case R.id.back_img:
                AppManager.getAppManager().finishActivity(this);
                break;
            default:break;
        }
    }

    /**
     * Reads versionCode of the installed package and returns 0 when the lookup fails, so any
     * positive server version then counts as newer.
     */
    public int getlocalVersion() {
        int localversion = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            localversion = info.versionCode;// 版本号
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localversion;
    }

    // 请求是异步的，返回的是上一次请求得到的版本号
    public int getServiceVersion(){
        String urlapi = MyApp.SERVER + "/api/getNewSystem";
        HttpUtils http=new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,urlapi,new RequestCallBack<String>(){
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("responseInfo",responseInfo.result);
                JSONObject jo;
                try {
                    jo = new JSONObject(responseInfo.result);
                    String fversion=jo.getString("fversion");
                    // The URL and version are stored in fields on every success, and the update
                    // dialog later hands the last stored URL to the service.
                    apkurl = jo.getString("fappUrl");
                    serviceversion = Integer.parseInt(fversion);
                    // The comparison runs only after the fields above are written, so it always
                    // uses this response's version.
                    if (checking) {
                        checkversion();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                // Only a user-started check reports a failure and resets the flag. A failed
                // prefetch stays silent.
                if (checking) {
                    checking = false;
                    Toast.makeText(AboutusActivity.this, "访问网络失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return serviceversion;

    }

    private void checkversion() {
        // Cleared first so that a later background response does not open the dialog again.
        checking = false;
        // Example: server 12 against installed 11 offers the update, while 11 against 11, or 10
        // against 11, shows the up-to-date toast.
        if (serviceversion>getlocalVersion()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("检查到新版本");
            builder.setMessage("是否更新");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The service gets the download URL in the "apkurl" extra.
                    Intent i = new Intent(AboutusActivity.this, UpdateService.class);
                    i.putExtra("apkurl",apkurl);
                    startService(i);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else {
            Toast.makeText(this, "已是最新版本", Toast.LENGTH_LONG).show();
        }

    }
}
