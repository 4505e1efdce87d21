/*
 * Resets a forgotten password in two server steps: request an SMS code for a phone number, then
 * post the number and the code to the reset endpoint. Button clicks drive the flow through
 * `onClick`, which checks input and calls `getCode` or `changePassword`. The code button is
 * disabled as soon as a code is requested and stays disabled through a 60-second `TimeCount`
 * countdown. It is re-enabled when the countdown ends or when the code request fails. Text
 * watchers keep `mPhoneNum` and `mCode` in step with the two input fields.
 */
package com.ph.gzdc.dcph.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.ph.gzdc.dcph.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

public class ForgetPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mTitleTv;
    private ImageView mBackImg;
    private EditText ed_forget_phonenum;
    private Button bt_forget_getCode;
    private EditText ed_forget_code;
    private Button bt_forget_change;
    /**
     * Trimmed phone number: rewritten by the watcher on every edit and again when the code button
     * is tapped; the reset branch of `onClick` validates this value.
     */
    private String mPhoneNum;
    private String mCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpassword);
        AppManager.getAppManager().addActivity(this);
        initView();
    }

    /**
     * Wires the title bar, both input fields and both buttons; this activity is the click listener
     * for every clickable view here.
     */
    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("重置密码");
        mTitleTv.setVisibility(View.VISIBLE);
        mBackImg = (ImageView) findViewById(R.id.back_img);
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(this);
        ed_forget_phonenum = (EditText) findViewById(R.id.ed_forget_phonenum);

        ed_forget_phonenum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps `mPhoneNum` current, so the reset button validates what is in the field
                // now even if the code button was never tapped.
                mPhoneNum = s.toString().trim();
            }
        });
        bt_forget_getCode = (Button) findViewById(R.id.bt_forget_getCode);
        bt_forget_getCode.setOnClickListener(this);
        ed_forget_code = (EditText) findViewById(R.id.ed_forget_code);
        ed_forget_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mCode = s.toString().trim();
            }
        });
        bt_forget_change = (Button) findViewById(R.id.bt_forget_change);
        bt_forget_change.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.bt_forget_getCode:
                // Re-reads the field rather than trusting the watcher, so the number sent is
                // exactly the visible text at the moment of the tap.
                mPhoneNum = ed_forget_phonenum.getText().toString().trim();
                if (CommonUtils.isMobileNum(mPhoneNum)) {
                    getCode(mPhoneNum);
                    // Disabled right after the request is sent so repeated taps cannot fire more
                    // code requests; `getCode`'s callbacks or the countdown's `onFinish` re-enable
                    // it.
                    bt_forget_getCode.setClickable(false);

                } else {
                    Toast.makeText(this, "请输入11位的手机号", Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.bt_forget_change:
                if (CommonUtils.isMobileNum(mPhoneNum)) {
                    if (ed_forget_code.getText().toString().trim() != null && ed_forget_code.getText().toString().trim().length() > 0) {

                        changePassword(ed_forget_phonenum.getText().toString().trim(), ed_forget_code.getText().toString().trim());

                    } else {
                        Toast.makeText(this, "请输入手机收到的验证码", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "请输入11位的手机号", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.back_img:
                // Closes the screen and also hands it to `AppManager`, which received it in
                // `onCreate`.
                finish();
                AppManager.getAppManager().finishActivity(this);
                break;
        }
    }

    /*发送请求修改密码*/
    private void changePassword(String num, String code) {
        // Posts the phone as `fphone` and the SMS code as `captcha`; the server decides whether
        // the code matches.
        RequestParams params = new RequestParams();
        params.addBodyParameter("fphone", num);
        params.addBodyParameter("captcha", code);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/resetpwd", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // A `res` of "1" is the only success case; in both branches the server's
                    // `baseMsg` is shown to the user. On success the activity is handed to
                    // `AppManager.finishActivity`.
                    if (jsonObject.getString("res").equals("1")) {
                        Toast.makeText(ForgetPasswordActivity.this, jsonObject.getString("baseMsg"),Toast.LENGTH_LONG).show();
                        AppManager.getAppManager().finishActivity(ForgetPasswordActivity.this);
                    }else{
                        Toast.makeText(ForgetPasswordActivity.this, jsonObject.getString("baseMsg"),Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(ForgetPasswordActivity.this, "网络异常", Toast.LENGTH_LONG).show();
            }
        });
    }

    /*发送请求获取验证码*/
    private void getCode(String phonenumber) {
        // Sends the number as `phone` to the captcha endpoint; on success the countdown takes over
        // control of the button.
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("phone", phonenumber);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/captcha", requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("res").equals("1")) {
                        Toast.makeText(ForgetPasswordActivity.this, "短信获取成功，请注意查收！",Toast.LENGTH_LONG).show();
                        initValue();
                    } else {
                        Toast.makeText(ForgetPasswordActivity.this, jsonObject.getString("baseMsg"), Toast.LENGTH_LONG).show();
                        // Every non-success path re-enables the button so the user can retry at
                        // once: a non-"1" `res` here, a JSON parse error, or a network failure.
                        bt_forget_getCode.setClickable(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    bt_forget_getCode.setClickable(true);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(ForgetPasswordActivity.this, "短信获取失败",Toast.LENGTH_LONG).show();
                bt_forget_getCode.setClickable(true);
            }
        });
    }

    private void initValue() {
        // 60000 ms in total with a tick every 1000 ms gives about one label update per second for
        // a minute.
        TimeCount time = new TimeCount(60000, 1000);//构造CountDownTimer对象
        time.start();//开始计时
    }

    /**
     * Inner (non-static) class so its callbacks can reach `bt_forget_getCode` of the enclosing
     * activity.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // After the countdown the label changes to a retry prompt and the button accepts taps
            // again.
            bt_forget_getCode.setText("重新验证");
            bt_forget_getCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Integer division drops the fraction, e.g. 42500 ms left shows "42秒"; clickability is
            // forced off on every tick.
            bt_forget_getCode.setClickable(false);
            bt_forget_getCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
