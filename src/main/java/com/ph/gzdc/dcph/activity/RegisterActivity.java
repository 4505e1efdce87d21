/*
 * Runs the sign-up screen: it checks the typed user name, password, repeated password, phone
 * number and SMS code, then posts them to the server. The get-code button posts the phone number
 * to the captcha endpoint. On success a 60-second TimeCount keeps that button disabled and shows
 * the seconds left. A successful registration copies the returned profile into MyApp, opens
 * BuyMainActivity and asks AppManager to finish this screen and LoginActivity. Each server reply
 * is JSON whose "res" value "1" means success; otherwise the "baseMsg" text is shown.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MD5Util;
import com.ph.gzdc.dcph.utils.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    private EditText musername;
    private EditText mpassword;
    private EditText mpasswordagain;
    private EditText mphonenumber;
    private Button mregisterbtn;
    /**
     * These hold the trimmed values captured on the latest register click; register() reads
     * username and passwordagain from them, so onClick must fill them before register() runs.
     */
    private String password;
    private String passwordagain;
    private String phonenumber;
    private String username;
    private EditText ed_register_phonecode;
    private Button id_register_getCode;
    private String msgCode;
    /**
     * Receives the profile fields returned by a successful registration.
     */
    private MyApp myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        //加入管理器
        AppManager.getAppManager().addActivity(this);

        // The cast requires the application class to be MyApp; any other class throws
        // ClassCastException here.
        myApp = (MyApp) getApplication();

        // init must run first, because initevent uses mregisterbtn, which is only assigned in
        // init; reversing the calls throws NullPointerException.
        init();
        initevent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //    结束activity
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * 事件监听
     */
    private void initevent() {
        mregisterbtn.setOnClickListener(this);
    }

    /**
     * 初始化
     */
    private void init() {
        TextView title = (TextView) findViewById(R.id.back_txt);
        title.setVisibility(View.VISIBLE);
        title.setText("注册新用户");

        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(this);

        musername = (EditText) findViewById(R.id.id_register_username);
        mpassword = (EditText) findViewById(R.id.id_register_password);
        mpasswordagain = (EditText) findViewById(R.id.id_register_password2);
        mphonenumber = (EditText) findViewById(R.id.id_register_phonenumber);

        //注册按钮
        mregisterbtn = (Button) findViewById(R.id.id_register_button);
        mregisterbtn.setOnClickListener(this);

        //手机验证码
        ed_register_phonecode = (EditText) findViewById(R.id.ed_register_phonecode);
        //获取验证码
        id_register_getCode = (Button) findViewById(R.id.id_register_getCode);
        id_register_getCode.setOnClickListener(this);
    }

    /**
     * 设置点击事件监听
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a click from any other view does nothing.
        switch (v.getId()) {
            case R.id.id_register_button:                   //注册按钮事件
                password = mpassword.getText().toString().trim();
                //第二次输入的密码
                passwordagain = mpasswordagain.getText().toString().trim();
                phonenumber = mphonenumber.getText().toString().trim();
                username = musername.getText().toString().trim();
                //获取手机验证码
                msgCode = ed_register_phonecode.getText().toString().trim();
                // The checks run in order and the first failure shows its toast and stops, so
                // register() runs only when all pass; e.g. name "a", both passwords "abc12", phone
                // valid, code "1234" fails at the length check.
                if (username == null || username.length() == 0) {
                    Toast.makeText(this, "用户名不能为空", Toast.LENGTH_LONG).show();
                } else if (password == null || password.length() == 0) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
                } else if (!passwordagain.equals(password)) {
                    Toast.makeText(this, "密码不一致", Toast.LENGTH_LONG).show();
                } else if (!isPasswordValid(passwordagain)) {
                    Toast.makeText(this, "密码长度不正确", Toast.LENGTH_LONG).show();
                } else if (!CommonUtils.isMobileNum(phonenumber)) {
                    Toast.makeText(this, "请输入11位的手机号", Toast.LENGTH_LONG).show();
                } else if (!TextUtils.isEmpty(msgCode)) {
                    register();
                } else {
                    Toast.makeText(this, "请验证码", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.id_register_getCode:                  //获取验证码事件
                phonenumber = mphonenumber.getText().toString().trim();
                if (CommonUtils.isMobileNum(phonenumber)) {
                    getCode(phonenumber);
                    //将获取验证码按钮不可点击
                    id_register_getCode.setClickable(false);
                } else {
                    Toast.makeText(this, "请输入11位的手机号", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.back_img:                            //返回按钮事件
                AppManager.getAppManager().finishActivity(this);
                break;
        }
    }

    /**
     * 获取验证码
     **/
    private void getCode(String phonenumber) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("phone", phonenumber);
        HttpUtils httpUtils = new HttpUtils();
        // Posts the phone number to the captcha endpoint under MyApp.SERVER.
        httpUtils.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/captcha", requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                //解析
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // getString throws JSONException when "res" or "baseMsg" is missing; the catch
                    // below then enables the button again so the user can retry.
                    if (jsonObject.getString("res").equals("1")) {
                        Toast.makeText(RegisterActivity.this, "短信获取成功，请注意查收！", Toast.LENGTH_LONG).show();
                        // The countdown starts only after the server confirms the SMS was sent.
                        initValue();
                    } else {
                        Toast.makeText(RegisterActivity.this, jsonObject.getString("baseMsg"), Toast.LENGTH_LONG).show();
                        //将获取验证码按钮可以点击
                        id_register_getCode.setClickable(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    id_register_getCode.setClickable(true);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(RegisterActivity.this, "短信获取失败", Toast.LENGTH_LONG).show();
                //将获取验证码按钮可以点击
                id_register_getCode.setClickable(true);
            }
        });
    }

    /**
     * 获取验证码 倒计时
     */
    private void initValue() {
        // Counts 60000 ms in 1000 ms steps, so the label counts down from about 60 to 0 seconds.
        TimeCount time = new TimeCount(60000, 1000);
        time.start();
    }

    /**
     * Drives the get-code button's label and clickability during the wait before a new code can be
     * requested.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//millisInFuture总计时长，countDownInterval时间间隔(一般为1000ms)
        }

        @Override
        public void onFinish() {//计时完毕时触发
            id_register_getCode.setText("重新验证");
            id_register_getCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Each tick disables the button again and shows whole seconds by integer division;
            // e.g. 45300 ms left gives 45300 / 1000 = 45, shown as "45秒".
            id_register_getCode.setClickable(false);
            id_register_getCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * Sends the validated sign-up fields to the registration endpoint and handles the reply.
     */
    private void register() {
        //md5加密密码
        String md5password = MD5Util.getMD5(passwordagain + "PASSWORD_SALT_PLACEHOLDER");

        RequestParams params = new RequestParams();
        params.addBodyParameter("fuserName", username);
        params.addBodyParameter("fpassword", md5password);
        //获取验证码
        params.addBodyParameter("captcha", ed_register_phonecode.getText().toString().trim());
        phonenumber = mphonenumber.getText().toString();
        params.addBodyParameter("fphone", phonenumber);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/registered", params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("1111responseInfo", responseInfo.result);
                        //解析json数据 返回id和用户名
                        try {
                            JSONObject jo = new JSONObject(responseInfo.result);
                            //获取客户端返回的值
                            if (jo.getString("res").equals("1")) {
                                Toast.makeText(RegisterActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                                // The getString calls throw JSONException when a key is missing,
                                // jumping to the catch after some fields are already stored; e.g.
                                // with no "fsex" key, fid and fuserName are set but no navigation
                                // happens.
                                JSONObject obj = jo.getJSONObject("obj");
                                String fid = obj.getString("fid");
                                myApp.setFid(fid);
                                String fuserName = obj.getString("fuserName");
                                myApp.setFusername(fuserName);
                                //判断性别
                                String sex = obj.getString("fsex");
                                // Optional fields are passed to MyApp only when non-empty, so an
                                // empty value never reaches the setter.
                                if (null != sex && sex.length() != 0) {
                                    myApp.setFsex(sex);
                                }
                                //判断手机号码
                                String fphone = obj.getString("fphone");
                                if (null != fphone && fphone.length() != 0) {
                                    myApp.setPhonenum(fphone);
                                }
                                //判断头像地址
                                String fheadImg = obj.getString("fheadImg");
                                if (null != fheadImg && fheadImg.length() != 0) {
                                    myApp.setFheadImg(fheadImg);
                                }
                                LogUtils.i("register_responseInfo", responseInfo.result.toString());
                                // Opens the buyer home screen, then finishes both this screen and
                                // LoginActivity through AppManager, so going back does not return
                                // to sign-up or login.
                                Intent i = new Intent(RegisterActivity.this, BuyMainActivity.class);
                                startActivity(i);
                                //关闭注册页面和登录页面
                                AppManager.getAppManager().finishActivity(RegisterActivity.this);
                                AppManager.getAppManager().finishActivity(LoginActivity.class);
                            } else {
                                Toast.makeText(RegisterActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Network or HTTP failure: the user gets a short toast and the library's
                        // message is logged.
                        Toast.makeText(RegisterActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                        LogUtils.i("register_Failure", msg);
                    }
                }
        );

    }

    /**
     * True when the password has at least six characters; e.g. "abc12" gives false and "abc123"
     * gives true.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }

    /**
     * True only when the number is exactly 11 characters long; the characters themselves are not
     * checked.
     */
    private boolean isPhone(String phonenumber) {
        return phonenumber.length() == 11;
    }

}
