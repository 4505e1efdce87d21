/*
 * Lets a new user complete a profile after signing in: the name and sex are prefilled from the
 * WeChat user-info API using the access token and openid held in MyApp, the form is checked on
 * submit, and it is then posted to the server's updateVip endpoint. The sex field is shared state:
 * the prefill callback, the radio listener and the default all write it, and register sends
 * whatever value is current. On a successful reply the returned user fields are stored in MyApp,
 * BuyMainActivity opens, and both this screen and LoginActivity are finished.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MD5Util;
import com.ph.gzdc.dcph.utils.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *完善用户资料UI类
 */
public class NewUserActivity extends Activity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{

    private MyApp myApp;
    private EditText musername;//用户名
    private EditText mpassword;//密码
    private EditText mpasswordagain;//重复密码
    private EditText mphonenumber;//手机号
    private EditText mtuijianma;//推荐码
    private RadioGroup msexgroup;//性别组
    private RadioButton mmanRBtn,mwomanRBtn,mnullRBtn;//性别男，女，保密
    /**
     * This default matches the radio button that init checks, so if neither the prefill nor a tap
     * changes it, the value sent still agrees with what the screen shows.
     */
    private String sex = "保密";
    /**
     * These fields are filled at different times: openid and access_token in getuserinfo, and the
     * form strings in onClick. register reads them, so it depends on both having run first.
     */
    private String username,password,passwordagain,phonenumber,headimgurl,openid,access_token;
    private Button mregisterbtn;//注册按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);
        AppManager.getAppManager().addActivity(this);
        myApp = (MyApp) getApplication();
        // Order matters: init binds the views that the getuserinfo callback writes into (musername
        // and the radio buttons). initevent then attaches the listeners.
        init();
        getuserinfo();
        initevent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands this activity back to the same AppManager helper it was registered with in
        // onCreate.
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * 初始化控件事件
     */
    private void initevent() {
        msexgroup.setOnCheckedChangeListener(this);
        mregisterbtn.setOnClickListener(this);
    }

    /**
     * 初始化控件
     */
    private void init() {
        TextView title = (TextView) findViewById(R.id.back_txt);
        title.setVisibility(View.VISIBLE);
        title.setText("新用户完善资料");
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(this);

        musername = (EditText) findViewById(R.id.id_register_username);
        mpassword = (EditText) findViewById(R.id.id_register_password);
        mpasswordagain= (EditText) findViewById(R.id.id_register_password2);
        mphonenumber= (EditText) findViewById(R.id.id_register_phonenumber);
        mtuijianma= (EditText) findViewById(R.id.id_register_tuijianma);
        msexgroup= (RadioGroup) findViewById(R.id.id_register_RadioGroup);
        mmanRBtn= (RadioButton) findViewById(R.id.id_register_Rbtn_man);
        mwomanRBtn= (RadioButton) findViewById(R.id.id_register_Rbtn_woman);
        mnullRBtn= (RadioButton) findViewById(R.id.id_register_Rbtn_null);
        // This runs before initevent attaches the group listener, so it only sets the UI default
        // and does not trigger onCheckedChanged.
        mnullRBtn.setChecked(true);
        mregisterbtn= (Button) findViewById(R.id.id_register_button);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.id_register_button://注册
                password = mpassword.getText().toString();
                passwordagain = mpasswordagain.getText().toString();
                phonenumber=mphonenumber.getText().toString();
                username = musername.getText().toString();
                // The checks run in order, and only the first failure shows a toast. For example,
                // name "a", password "abc12345" in both fields and phone "1380000000" (10
                // characters) pass the first four checks and stop at the phone message. register
                // runs only when every check passes.
                if (username == null || username.length()== 0) {
                    Toast.makeText(this,"用户名不能为空",Toast.LENGTH_LONG).show();
                }else if (password ==null || password.length() == 0){
                    Toast.makeText(this,"密码不能为空",Toast.LENGTH_LONG).show();
                }else if(!passwordagain.equals(password)){
                    Toast.makeText(this,"密码不一致",Toast.LENGTH_LONG).show();
                }else if (!isPasswordValid(passwordagain)){
                    Toast.makeText(this,"密码长度不正确",Toast.LENGTH_LONG).show();
                }else if (!isPhone(phonenumber)){
                    Toast.makeText(this,"请输入11位的手机号",Toast.LENGTH_LONG).show();
                }else {
                    register();
                }
                break;

            case R.id.back_img:
                // Closing goes through AppManager rather than a plain finish, which keeps its
                // activity list in step.
                AppManager.getAppManager().finishActivity(this);
                break;

            default:break;
        }

    }

    /**
     * 注册
     */
    private void register() {
        // The password is sent only as the MD5 of the confirmed password with a fixed suffix
        // appended. passwordagain equals password here because onClick has already compared them.
        String md5password= MD5Util.getMD5(passwordagain + "PASSWORD_SALT_PLACEHOLDER");
        RequestParams params = new RequestParams();
        params.addBodyParameter("fuserName",username);
        params.addBodyParameter("fpassword",md5password);
        // openid was read from MyApp in getuserinfo during onCreate, so it is already set when the
        // user can press register.
        params.addBodyParameter("fopenId",openid);
        params.addBodyParameter("fsex",sex);
        phonenumber = mphonenumber.getText().toString();
        params.addBodyParameter("fphone",phonenumber);
        // The condition is true whenever an EditText is present, so an empty recommend-code field
        // is sent as an empty string.
        if (mtuijianma.getText()!=null) {
            params.addBodyParameter("frecommendCode",mtuijianma.getText().toString());
        }

        LogUtils.i("sexxxxxx",sex);
        LogUtils.i("httppppp",username+" "+openid+" "+sex+" "+phonenumber);
        String urlAPI_updateVip = MyApp.SERVER + "/api/updateVip";
        LogUtils.i("urlAPI_updateVip",urlAPI_updateVip);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, urlAPI_updateVip, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("1111responseInfo",responseInfo.result);
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    // The server marks success with res equal to "1". Any other value only shows
                    // baseMsg and leaves the user on the form.
                    if (jo.getString("res").equals("1")){
                        Toast.makeText(NewUserActivity.this,jo.getString("baseMsg"),Toast.LENGTH_LONG).show();
                        JSONObject obj;
                        // getString throws JSONException if a key is missing. The jump to the
                        // catch block then skips both storing the rest and navigating, so every
                        // one of fid, fuserName, fsex, fphone and fheadImg must be in obj.
                        obj = jo.getJSONObject("obj");
                        String fid = obj.getString("fid");
                        myApp.setFid(fid);
                        String fuserName = obj.getString("fuserName");
                        myApp.setFusername(fuserName);

                        // This local shadows the sex field. An empty server value leaves MyApp's
                        // earlier value in place instead of clearing it.
                        String sex = obj.getString("fsex");
                        if(sex !=null && sex.length()!=0){
                            myApp.setFsex(sex);
                        }
                        String fphone = obj.getString("fphone");
                        if (fphone != null && fphone.length() != 0){
                            myApp.setPhonenum(fphone);
                        }
                        String fheadImg = obj.getString("fheadImg");
                        if (fheadImg != null && fheadImg.length()!= 0){
                            myApp.setFheadImg(fheadImg);
                        }
                        LogUtils.i("register_responseInfo",responseInfo.result.toString());
                        // Finishing this screen and LoginActivity after the launch means pressing
                        // back from BuyMainActivity does not return to the login flow.
                        Intent i = new Intent(NewUserActivity.this,BuyMainActivity.class);
                        startActivity(i);
                        AppManager.getAppManager().finishActivity(NewUserActivity.this);
                        AppManager.getAppManager().finishActivity(LoginActivity.class);
                    }else {
                        Toast.makeText(NewUserActivity.this,jo.getString("baseMsg"),Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On a network failure only a toast is shown, and the filled form stays in place
                // for another try.
                Toast.makeText(NewUserActivity.this,"连接服务器失败",Toast.LENGTH_SHORT).show();
                LogUtils.i("register_Failure",msg);
            }
        });

    }

    /**
     * 密码验证
     */
    private boolean isPasswordValid(String password) {
        // A password must be longer than 7 characters: "abcdefgh" (8) passes, and "abcdefg" (7)
        // fails. Only the length is checked.
        return password.length()>7;
    }

    /**
     * 电话验证
     */
    private boolean isPhone(String phonenumber) {
        // Only an exact length of 11 characters is required; the characters themselves are not
        // inspected here.
        return phonenumber.length() == 11;
    }

    /**
     * 根据access_token和openid获取用户信息
     */
    public void getuserinfo(){
        access_token= myApp.getAccess_token();
        openid = myApp.getOpenid();
           // Both values come from MyApp and are put into the query string unchanged.
           String urlapi = "https://api.weixin.qq.com/sns/userinfo?access_token="+access_token+"&openid="+openid;
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, urlapi, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("getuserinfo_responseInfo",responseInfo.result.toString());
                JSONObject jo = null;
                try {
                    jo = new JSONObject(responseInfo.result);
                    // The API reports errors through an errcode field, so a missing or null
                    // errcode is treated as success.
                    if (jo.isNull("errcode")){
                        username = jo.getString("nickname");
                        musername.setText(username);
                        headimgurl = jo.getString("headimgurl");
                        sex = jo.getString("sex");
                        // Code "1" maps to the male button and "男", and "2" maps to the female
                        // button and "女". Any other value, for example "0", becomes "保密" and
                        // leaves the radio button from init checked. setChecked fires
                        // onCheckedChanged first, which sets sex to the button text, and the
                        // assignment on the next line then sets the final label.
                        if (sex.equals("1")){
                            mmanRBtn.setChecked(true);
                            sex = "男";
                        }else if (sex.equals("2")){
                            mwomanRBtn.setChecked(true);
                            sex = "女";
                        }else {
                            sex = "保密";
                        }
                        LogUtils.i("username+headimgurl+sex",username+headimgurl+sex);
                    }else {
                        Toast.makeText(NewUserActivity.this,"登录错误"+jo.getString("errcode"),Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onFailure(HttpException error, String msg) {
                // A failure here is only logged. The form keeps its defaults and can still be
                // filled in by hand.
                LogUtils.i("getuserinfo_Failure",msg);
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked id is read from the group instead of from checkedId. sex takes the button's
        // label, so the server receives the displayed text.
        int radioButtonId = group.getCheckedRadioButtonId();
        RadioButton rb = (RadioButton) findViewById(radioButtonId);
        sex=rb.getText().toString();
        LogUtils.i("ssssssex",sex);
    }
}
