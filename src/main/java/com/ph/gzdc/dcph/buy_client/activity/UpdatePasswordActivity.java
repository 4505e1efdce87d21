/*
 * Lets the current user change their password. On the button tap the three fields are read, the
 * new password must be non-empty and match its repeat, and then both the old and new values are
 * hashed with a suffix and posted to updateVipPassword with the user id from MyApp. onCreate uses
 * the same order as the supplier screen: register with AppManager, bind the views in init, then
 * attach the listeners in initevent. The server's res value decides whether the screen closes.
 */
package com.ph.gzdc.dcph.buy_client.activity;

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

public class UpdatePasswordActivity extends AppCompatActivity implements View.OnClickListener {
    // 标题
    private TextView mTitleTv;
    // 退出当前Activity按钮
    private ImageView mBackImg;
    // 修改密码按钮
    private Button mupdatebtn;
    //原密码
    private EditText moldpassword;
    //新密码
    private EditText mnewpassword;
    //新密码重复
    private EditText mnewpasswordagain;

    /**
     * Captured in onClick and read afterwards by updatepassword.
     */
    private String foldpassword;
    private String fnewpassword;
    private String fnewpasswordagain;
    private MyApp myApp;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity_update_password);
        AppManager.getAppManager().addActivity(this);
        myApp = (MyApp) getApplication();
        init();
        initevent();
    }

    private void init() {
        mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("修改密码");
        mTitleTv.setVisibility(View.VISIBLE);
        mBackImg = (ImageView) findViewById(R.id.back_img);
        mBackImg.setVisibility(View.VISIBLE);

        mupdatebtn = (Button) findViewById(R.id.buy_id_update_button);
        moldpassword = (EditText) findViewById(R.id.buy_id_update_oldpassword);
        mnewpassword = (EditText) findViewById(R.id.buy_id_update_newpassword);
        mnewpasswordagain = (EditText) findViewById(R.id.buy_id_update_newpasswordagain);
    }

    private void initevent() {
        mBackImg.setOnClickListener(this);
        mupdatebtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.buy_id_update_button:
               foldpassword = moldpassword.getText().toString();
               fnewpassword = mnewpassword.getText().toString();
               fnewpasswordagain = mnewpasswordagain.getText().toString();


                // The old password is checked only for emptiness; whether it is correct is left to
                // the server.
                if (foldpassword==null||foldpassword.length()==0){
                    Toast.makeText(this,"原始密码不能为空",Toast.LENGTH_LONG).show();
                    break;
                }
                if (fnewpassword==null || fnewpassword.length()==0){
                    Toast.makeText(this,"新密码不能为空",Toast.LENGTH_LONG).show();
                    break;
                }
                // An empty repeat field fails this check when the new password is not empty, so
                // the user sees the mismatch toast. Example: "abc" against "abd" shows the toast
                // and sends no request.
                if (fnewpassword.equals(fnewpasswordagain)){
                    updatepassword();
                }else {
                    Toast.makeText(this,"新密码不一致",Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.back_img:
                finish();
                break;
        }

    }
    private void updatepassword() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        String oldmd5password = MD5Util.getMD5(foldpassword + "PASSWORD_SALT_PLACEHOLDER");
        // This hashes the repeat field, which the check in onClick proves equal to fnewpassword,
        // so the digest is the same. The suffix matches the one used for the old password and on
        // the supplier screen, so the server compares digests built the same way.
        String newmd5password = MD5Util.getMD5(fnewpasswordagain + "PASSWORD_SALT_PLACEHOLDER");
        // The user id is sent under the key "id" here, but as "userId" for addSupplier.
        params.addBodyParameter("id", myApp.getFid());
        params.addBodyParameter("oldPassword", oldmd5password);
        params.addBodyParameter("newPassword", newmd5password);
        LogUtils.i("id", myApp.getFid());
        // This screen has no progress dialog, so the user gets feedback only when the reply or the
        // failure arrives.
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/updateVipPassword", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("apply", responseInfo.result);
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    String res = jo.getString("res");
                    // A res of "0" shows the message and keeps the screen open, and "1" shows it
                    // and closes the screen. Any other res value shows nothing, and a missing key
                    // ends in the catch below.
                    if (res.equals("0")) {
                        Toast.makeText(UpdatePasswordActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                    } else if (res.equals("1")) {
                        Toast.makeText(UpdatePasswordActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(UpdatePasswordActivity.this, "连接服务器失败:" + s, Toast.LENGTH_LONG).show();
            }
        });

    }

}
