/*
 * Lets a signed-in user change a password by entering the old one and the new one twice. A click
 * on the update button reads all three fields and validates them in order. It then posts MD5
 * hashes of the old and new passwords with the user id from MyApp to the updateVipTpassword
 * endpoint. The screen closes only when the server answers "res" = "1".
 */
package com.ph.gzdc.dcph.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MD5Util;
import com.ph.gzdc.dcph.utils.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mBackImg;
    private TextView mTitleTv;
    private String user;
    private Button mupdatebtn;
    private EditText moldpassword;
    private EditText mnewpassword;
    private EditText mnewpasswordagain;
    /**
     * Captured untrimmed on each update click, so spaces count toward the six-character minimum.
     */
    private String foldpassword;
    private String fnewpassword;
    private String fnewpasswordagain;
    /**
     * Supplies the current user's id sent with the request.
     */
    private MyApp myApp;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_setting);
        AppManager.getAppManager().addActivity(this);
        myApp = (MyApp) getApplication();
        // init assigns the views that initevent attaches listeners to, so it must come first.
        init();
        initevent();
    }

    private void init() {
        mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("修改提现密码");
        mTitleTv.setVisibility(View.VISIBLE);
        mBackImg = (ImageView) findViewById(R.id.back_img);
        mBackImg.setVisibility(View.VISIBLE);
        mupdatebtn = (Button) findViewById(R.id.id_update_button);
        moldpassword = (EditText) findViewById(R.id.id_update_oldpassword);
        mnewpassword = (EditText) findViewById(R.id.id_update_newpassword);
        mnewpasswordagain = (EditText) findViewById(R.id.id_update_newpasswordagain);
    }

    private void initevent() {
        mBackImg.setOnClickListener(this);
        mupdatebtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_update_button:
                // The checks stop at the first failure; e.g. old "x", new "abc12" twice passes the
                // match check but fails the length check.
                foldpassword = moldpassword.getText().toString();
                fnewpassword = mnewpassword.getText().toString();
                fnewpasswordagain = mnewpasswordagain.getText().toString();
                if (null == foldpassword || foldpassword.length() == 0) {
                    Toast.makeText(SafeSettingActivity.this, "原始密码不能为空", Toast.LENGTH_LONG).show();
                } else if (null == fnewpassword || fnewpassword.length() == 0) {
                    Toast.makeText(SafeSettingActivity.this, "新密码不能为空", Toast.LENGTH_LONG).show();
                } else if (!fnewpassword.equals(fnewpasswordagain)) {
                    Toast.makeText(SafeSettingActivity.this, "新密码不一致", Toast.LENGTH_LONG).show();
                } else if (fnewpassword.length() < 6) {
                    Toast.makeText(SafeSettingActivity.this, "密码长度少于六位", Toast.LENGTH_LONG).show();
                } else {
                    updatepassword();
                }
                break;
            case R.id.back_img:
                finish();
                break;
        }
    }

    private void updatepassword() {
        String uriAPI = MyApp.SERVER + "/api/updateVipTpassword";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        // Both passwords are hashed with the same appended suffix; the new one is taken from the
        // repeat field, which equals the first after validation.
        String oldmd5password = MD5Util.getMD5(foldpassword + "SALT_PLACEHOLDER");
        String newmd5password = MD5Util.getMD5(fnewpasswordagain + "SALT_PLACEHOLDER");
        // 请求参数：id, oldPassword, newPassword
        params.addBodyParameter("id", myApp.getFid());
        params.addBodyParameter("oldPassword", oldmd5password);
        params.addBodyParameter("newPassword", newmd5password);
        LogUtils.i("id+password", myApp.getFid());

        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
//                res : 请求状态 1：请求成功 0：失败
                LogUtils.i("updatepassword", responseInfo.result);
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    String res = jo.getString("res");
                    // "0" shows the server's message and keeps the screen open; "1" shows it and
                    // closes; any other value shows nothing; a missing key is caught and only
                    // printed.
                    if (res.equals("0")) {
                        Toast.makeText(SafeSettingActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                    } else if (res.equals("1")) {
                        Toast.makeText(SafeSettingActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // The library's failure text is appended to the toast.
                Toast.makeText(SafeSettingActivity.this, "连接服务器失败:" + s, Toast.LENGTH_LONG).show();

            }
        });


    }
}
