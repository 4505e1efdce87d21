/*
 * Lets a user set a payment password by typing it twice. Text watchers keep the trimmed contents
 * of both fields in mPassword and mEnsurePwd. The button click checks those values in order and,
 * if they pass, posts an MD5 hash of the password to the setPPassword endpoint. The request also
 * carries the user id from MyApp and a fixed-value token. A reply with "res" = "1" closes the
 * screen.
 */
package com.ph.gzdc.dcph.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.ph.gzdc.dcph.utils.MD5Util;
import com.ph.gzdc.dcph.utils.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置支付密码的activity
 */
public class SetPayPasswoedActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText ed_setpay_pwd;
    private EditText ed_setpay_pwd_sure;
    private Button bt_setpay_pwd;

    /**
     * Both values stay null until their field is first edited, which is why onClick checks for
     * null before length.
     */
    private String mPassword;
    private String mEnsurePwd;

    private MyApp myApp;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pay);
        //加入管理者
        AppManager.getAppManager().addActivity(this);

        myApp = (MyApp) getApplication();
        // Views and listeners are set up here; myApp must already be assigned because
        // savaPayPassword reads the user id from it.
        init();
    }

    private void init() {
        TextView mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("设置支付密码");
        mTitleTv.setVisibility(View.VISIBLE);
        ImageView mBackImg = (ImageView) findViewById(R.id.back_img);
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(this);

        ed_setpay_pwd = (EditText) findViewById(R.id.ed_setpay_pwd);
        // Only afterTextChanged does anything; it stores the trimmed text after every edit, so the
        // field always mirrors the latest input.
        ed_setpay_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mPassword=s.toString().trim();
            }
        });
        ed_setpay_pwd_sure=(EditText) findViewById(R.id.ed_setpay_pwd_sure);
        ed_setpay_pwd_sure.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mEnsurePwd=s.toString().trim();
            }
        });
        bt_setpay_pwd=(Button) findViewById(R.id.bt_setpay_pwd);
        bt_setpay_pwd.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.back_img:
                finish();
                break;
            case R.id.bt_setpay_pwd:
                // The length is checked before the match, so "12345" twice gives the length toast,
                // while "123456" and "123465" give the mismatch toast.
                if(mPassword==null || mPassword.length()==0){
                    Toast.makeText(SetPayPasswoedActivity.this,"请输入密码",Toast.LENGTH_LONG).show();
                } else if(mEnsurePwd==null || mEnsurePwd.length()==0){
                    Toast.makeText(SetPayPasswoedActivity.this,"请确认密码",Toast.LENGTH_LONG).show();
                } else if(mPassword.length() < 6 ){
                    Toast.makeText(SetPayPasswoedActivity.this,"密码长度不少于六位",Toast.LENGTH_LONG).show();
                } else if (mPassword.equals(mEnsurePwd)) {
                    savaPayPassword();
                } else {
                    Toast.makeText(SetPayPasswoedActivity.this,"两次密码不一致",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
    *提交设置密码
    */
    private void savaPayPassword() {
        String uriAPI = MyApp.SERVER + "/api/setPPassword";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        //生成token
        String md5tpassword = MD5Util.getMD5(ed_setpay_pwd.getText().toString().trim() + "PASSWORD_SALT_PLACEHOLDER");
        // The token is the hash of a fixed string, so it is the same on every request.
        String token = MD5Util.getMD5("SALT_PLACEHOLDER");
        // The user id from MyApp identifies whose payment password is set.
        params.addBodyParameter("userId", myApp.getFid());
        params.addBodyParameter("password", md5tpassword);
        params.addBodyParameter("token", token);

        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    String res = jo.getString("res");
                    // "0" shows a failure toast and keeps the screen open; "1" shows success and
                    // closes it; other values do nothing, and a missing "res" key is caught and
                    // printed.
                    if (res.equals("0")) {
                        Toast.makeText(SetPayPasswoedActivity.this, "设置支付密码失败", Toast.LENGTH_LONG).show();
                    } else if (res.equals("1")) {
                        Toast.makeText(SetPayPasswoedActivity.this, "设置支付密码成功", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onFailure(HttpException e, String s) {
                // Shown for network or HTTP errors; the library's message is not included.
                Toast.makeText(SetPayPasswoedActivity.this, "请求失败:", Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //结束activity
        AppManager.getAppManager().finishActivity(this);
    }
}
