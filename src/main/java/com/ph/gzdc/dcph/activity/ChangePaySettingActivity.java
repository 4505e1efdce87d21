/*
 * Lets the user change the payment password. Three text watchers copy the trimmed contents of the
 * old, new and confirm fields into strings. The confirm button checks those strings in a fixed
 * order. Only when all checks pass does savaPassword post the userId with MD5 hashes of the old
 * and new passwords. A server res of "1" shows the server's message and closes the screen. A res
 * of "0" shows the message and keeps the form open.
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

public class ChangePaySettingActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mTitleTv;
    private ImageView mBackImg;
    private EditText ed_change_oldpassword;//旧密码
    private EditText ed_change_newpassword;//新密码
    private EditText ed_change_newpasswordagain;//再次确认新密码
    private Button bt_change_button;//确定按钮
    private MyApp myApp;
    /**
     * Null until its field is first edited. The three fields are then kept in sync by the watchers
     * in initView.
     */
    private String mOldPassword;
    private String mNewPassword;
    private String mEnsurePassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        AppManager.getAppManager().addActivity(this);
        myApp = (MyApp) getApplication();
        initView();
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("修改支付密码");
        mTitleTv.setVisibility(View.VISIBLE);
        mBackImg = (ImageView) findViewById(R.id.back_img);
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(this);
        ed_change_oldpassword = (EditText) findViewById(R.id.ed_change_oldpassword);
        ed_change_oldpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged runs after every edit, so the field always holds the latest
                // trimmed text, or an empty string once the box is cleared.
                mOldPassword = s.toString().trim();
            }
        });
        ed_change_newpassword = (EditText) findViewById(R.id.ed_change_newpassword);
        ed_change_newpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mNewPassword = s.toString().trim();
            }
        });
        ed_change_newpasswordagain = (EditText) findViewById(R.id.ed_change_newpasswordagain);
        ed_change_newpasswordagain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mEnsurePassword = s.toString().trim();
            }
        });


        bt_change_button = (Button) findViewById(R.id.bt_change_button);
        bt_change_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.bt_change_button:
                // Checks run in order: empty old password, empty new password, confirmation
                // mismatch, then new password shorter than 6. Example: new "abc" with confirm
                // "abd" reports the mismatch, not the length. New "12345" with a matching confirm
                // fails only on length.
                if (mOldPassword == null || mOldPassword.length() == 0) {
                    Toast.makeText(this, "请输入原始密码", Toast.LENGTH_LONG).show();
                } else if (mNewPassword == null || mNewPassword.length() == 0) {
                    Toast.makeText(this, "请输入新密码", Toast.LENGTH_LONG).show();
                } else if (mEnsurePassword == null || !mEnsurePassword.equals(mNewPassword)) {
                    Toast.makeText(this, "两次密码不一致", Toast.LENGTH_LONG).show();
                } else if (mNewPassword.length() < 6) {
                    Toast.makeText(this, "密码长度不能少于六位", Toast.LENGTH_LONG).show();
                } else {
                    // Reached only when old and new are non-empty, confirm equals new, and new is
                    // at least 6 characters.
                    savaPassword();
                }
                break;
            case R.id.back_img:
                finish();
                break;
        }
    }

    private void savaPassword() {//修改支付密码
        String uriAPI = MyApp.SERVER + "/api/updateVipPpassword";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        // Both hashes read and trim the EditText text directly and append the same fixed suffix
        // before MD5. The new hash comes from the confirm field, which validation has already made
        // equal to the new password.
        String oldmd5password = MD5Util.getMD5(ed_change_oldpassword.getText().toString().trim() + "PASSWORD_SALT_PLACEHOLDER");
        String newmd5password = MD5Util.getMD5(ed_change_newpasswordagain.getText().toString().trim() + "PASSWORD_SALT_PLACEHOLDER");
        params.addBodyParameter("userId", myApp.getFid());
        params.addBodyParameter("oldPassword",oldmd5password);
        params.addBodyParameter("newPassword",newmd5password);
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    String res = jo.getString("res");
                    // Any res other than "0" or "1" does nothing. A malformed reply only prints
                    // the JSONException.
                    if (res.equals("0")) {
                        Toast.makeText(ChangePaySettingActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                    } else if (res.equals("1")) {
                        Toast.makeText(ChangePaySettingActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                        ChangePaySettingActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                // A network failure leaves the form filled so the user can submit again.
                Toast.makeText(ChangePaySettingActivity.this, "提交失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addActivity registration in onCreate.
        AppManager.getAppManager().finishActivity(this);
    }
}
