/*
 * Collects a supplier application from six text fields, checks that each is non-empty, and posts
 * it to the server's addSupplier endpoint. onCreate registers the screen with AppManager, then
 * init binds the views and builds the progress dialog, and only then does initevent attach the
 * listeners. init has to run first because initevent uses the views it binds. onClick copies the
 * field text into the f-prefixed strings, and applysupplier later reads those strings to build the
 * request. The res value in the server's JSON reply decides whether the screen closes.
 */
package com.ph.gzdc.dcph.buy_client.activity;

import android.app.ProgressDialog;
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

/**
 * Serves as the click listener for both the back image and the submit button, and tells them apart
 * by view id.
 */
public class ApplySupplierActivity extends AppCompatActivity implements View.OnClickListener {
    // 标题
    private TextView mTitleTv;
    // 退出当前Activity按钮
    private ImageView mBackImg;

    // 商家注册提交按钮
    private Button mapplybtn;
    //真实姓名
    private EditText mrealname;
    //供应商名称
    private EditText msuppliername;
    //供应地址
    private EditText maddress;
    //商家登录密码
    private EditText mpassword;
    //邮箱地址
    private EditText memail;
    //电话号码
    private EditText mphone;

    /**
     * Set in onCreate from the Application object; it supplies the id sent as userId.
     */
    private MyApp myApp;
    /**
     * These strings hold copies of the inputs taken at each submit click, so applysupplier sends
     * exactly the values that were just validated.
     */
    private String fsupplierName;
    private String frealName;
    private String fpassword;
    private String fphone;
    private String faddress;
    private String femail;

    /**
     * Created once in init, shown while xUtils reports upload progress, and dismissed in both the
     * success and failure callbacks.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate so AppManager stops tracking this screen
        // once it is destroyed.
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity_apply_supplier);
        AppManager.getAppManager().addActivity(this);
        // The cast requires the application class to be MyApp; any other class throws
        // ClassCastException here.
        myApp = (MyApp) getApplication();
        init();
        initevent();

    }

    private void init() {
        mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("申请成为供应商");
        mTitleTv.setVisibility(View.VISIBLE);
        mBackImg = (ImageView) findViewById(R.id.back_img);
        mBackImg.setVisibility(View.VISIBLE);

        mapplybtn = (Button) findViewById(R.id.buy_id_apply_button);
        mrealname = (EditText) findViewById(R.id.buy_id_apply_truename);
        msuppliername = (EditText) findViewById(R.id.buy_id_apply_suppliername);
        maddress = (EditText) findViewById(R.id.buy_id_apply_address);
        mpassword = (EditText) findViewById(R.id.buy_id_apply_password);
        memail = (EditText) findViewById(R.id.buy_id_apply_email);
        mphone = (EditText) findViewById(R.id.buy_id_apply_phonenumber);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在上传...");

    }

    private void initevent() {
        mBackImg.setOnClickListener(this);
        mapplybtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_id_apply_button:
                // Only the first empty field gets a toast, because each failing check breaks out
                // of the switch before the request is sent. Example: with both the name and the
                // phone empty, only the supplier-name message appears.
                fsupplierName = msuppliername.getText().toString();
                frealName = mrealname.getText().toString();
                fphone = mphone.getText().toString();
                faddress = maddress.getText().toString();
                femail = memail.getText().toString();
                fpassword = mpassword.getText().toString();

                // A field holding only spaces has a length above zero and passes this check.
                if (fsupplierName == null || fsupplierName.length() == 0) {
                    Toast.makeText(this, "商家名称不能为空", Toast.LENGTH_LONG).show();
                    break;
                }
                if (frealName == null || frealName.length() == 0) {
                    Toast.makeText(this, "真实姓名不能为空", Toast.LENGTH_LONG).show();
                    break;
                }
                if (fphone == null || fphone.length() == 0) {
                    Toast.makeText(this, "电话号码不能为空", Toast.LENGTH_LONG).show();
                    break;
                }
                if (faddress == null || faddress.length() == 0) {
                    Toast.makeText(this, "商家地址不能为空", Toast.LENGTH_LONG).show();
                    break;
                }
                if (femail == null || femail.length() == 0) {
                    Toast.makeText(this, "邮箱地址不能为空", Toast.LENGTH_LONG).show();
                    break;
                }
                if (fpassword == null || fpassword.length() == 0) {
                    Toast.makeText(this, "验证密码不能为空", Toast.LENGTH_LONG).show();
                    break;
                }

                // Reached only when all six fields are non-empty.
                applysupplier();//申请成为供应商
                break;
            case R.id.back_img:
                finish();
                break;
        }
    }

    private void applysupplier() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        // The password is hashed with MD5 after a fixed suffix is appended, so the server receives
        // a digest rather than the typed text. UpdatePasswordActivity appends the same suffix, so
        // both screens must change together.
        String md5password = MD5Util.getMD5(fpassword + "PASSWORD_SALT_PLACEHOLDER");
        params.addBodyParameter("userId", myApp.getFid());
        params.addBodyParameter("fpassword", md5password);
        params.addBodyParameter("fsupplierName", fsupplierName);
        params.addBodyParameter("frealName", frealName);
        params.addBodyParameter("fphone", fphone);
        params.addBodyParameter("faddress", faddress);
        params.addBodyParameter("femail", femail);
        // The send is asynchronous, so onClick returns at once and the reply is handled in the
        // callbacks below.
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/addSupplier", params, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // onLoading can fire many times during one upload, and each call re-shows the same
                // dialog.
                progressDialog.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                progressDialog.dismiss();
                LogUtils.i("apply", responseInfo.result);
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    // Only a res of "1" closes the screen; any other value keeps the form open for
                    // correction, and both branches show the server's baseMsg. A missing res or
                    // baseMsg key throws JSONException, which is caught below, so only the log
                    // line remains and no toast appears.
                    if (jo.getString("res").equals("1")) {
                        Toast.makeText(ApplySupplierActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(ApplySupplierActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                progressDialog.dismiss();
                // s is the failure text from xUtils, appended after the fixed prefix.
                Toast.makeText(ApplySupplierActivity.this, "连接服务器失败:" + s, Toast.LENGTH_LONG).show();
            }
        });

    }
}
