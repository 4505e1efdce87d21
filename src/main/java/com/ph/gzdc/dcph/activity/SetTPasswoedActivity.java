/*
 * Takes a withdrawal password typed twice, checks it, and posts its salted MD5 hash to the
 * server's setTPassword endpoint. onCreate registers the screen with AppManager and caches the
 * MyApp instance before init wires the back arrow and the submit button. The submit listener calls
 * settpassword only when every check passes. The server reply is read in the callback: res "1"
 * shows a success toast and closes the screen, res "0" shows a failure toast, and any other value
 * changes nothing visible.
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

public class SetTPasswoedActivity extends AppCompatActivity {

    private EditText mtpassword;
    private EditText mtpasswordagain;
    private Button msetbtn;

    private MyApp myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_tpasswoed);

        AppManager.getAppManager().addActivity(this);
        // Cached before init so that settpassword can read the user id through getFid when the
        // button is pressed.
        myApp = (MyApp)getApplication();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    private void init() {

        TextView mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("设置提现密码");
        mTitleTv.setVisibility(View.VISIBLE);
        ImageView mBackImg = (ImageView) findViewById(R.id.back_img);
        mBackImg.setVisibility(View.VISIBLE);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        msetbtn = (Button) findViewById(R.id.id_set_button);
        mtpassword = (EditText) findViewById(R.id.id_set_tpassword);
        mtpasswordagain = (EditText) findViewById(R.id.id_set_tpasswordagain);

        msetbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read fresh on every press, so edits made after a rejected
                // attempt are picked up on the next one.
                String tpassword = mtpassword.getText().toString();
                String tpasswordagain = mtpasswordagain.getText().toString();

                // Checks run in a fixed order: empty, then mismatch, then length. For example
                // "abc"/"abc" matches but fails the six-character minimum, while "abcdef"/"abcdeg"
                // gets the mismatch toast and its length is never checked.
                if(tpassword == null || tpassword.length() == 0){
                    Toast.makeText(SetTPasswoedActivity.this,"新密码不能为空",Toast.LENGTH_LONG).show();
                }else {
                    if(tpassword.equals(tpasswordagain)){
                        //提交修改密码请求
                        if(tpassword.length() < 6){
                            Toast.makeText(SetTPasswoedActivity.this,"密码长度少于六位",Toast.LENGTH_LONG).show();
                        }else {
                            // Both strings are equal at this point, so passing the second one
                            // sends the same value as the first.
                            settpassword(tpasswordagain);
                        }

                    }else {
                        Toast.makeText(SetTPasswoedActivity.this,"新密码不一致",Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

    }

    private void settpassword(String tpasswordagain){
        // The endpoint is built from the shared MyApp.SERVER base, so it changes with that
        // constant.
        String uriAPI = MyApp.SERVER + "/api/setTPassword";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();

        //对密码进行加密
        String md5tpassword = MD5Util.getMD5(tpasswordagain + "SALT_PLACEHOLDER");

        // The token is the hash of the constant alone, so it is identical on every call and does
        // not depend on the user or the password.
        String token = MD5Util.getMD5("SALT_PLACEHOLDER");

        params.addBodyParameter("id",myApp.getFid());
        params.addBodyParameter("tPassword",md5tpassword);
        params.addBodyParameter("token",token);

        // Only the user id is logged; the password and its hash are not.
        LogUtils.i("id",myApp.getFid());

        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // A body that is not JSON, or one without "res", throws JSONException, which
                    // is only printed, so the user sees no message and the screen stays open.
                    JSONObject object = new JSONObject(responseInfo.result);
                    String res = object.getString("res");
                    if(res.equals("0")){
                        Toast.makeText(SetTPasswoedActivity.this,"设置提现密码失败",Toast.LENGTH_LONG).show();
                    }else if (res.equals("1")){
                        Toast.makeText(SetTPasswoedActivity.this,"设置提现密码成功",Toast.LENGTH_LONG).show();
                        // Closing happens only on confirmed success, so after a failure the fields
                        // keep their text for another try.
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // s is the failure text passed by the HTTP library and is shown to the user as is.
                Toast.makeText(SetTPasswoedActivity.this,"连接服务器失败:" + s,Toast.LENGTH_LONG).show();
            }
        });
    }
}
