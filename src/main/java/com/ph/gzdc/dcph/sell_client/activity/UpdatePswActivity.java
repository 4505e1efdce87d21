/*
 * Lets a supplier change their password. On a button click the three text fields are checked, and
 * if they pass, the old and new passwords are salted, MD5-hashed and posted to the server. onClick
 * copies the field contents into instance fields that updatepassword then reads, so updatepassword
 * must run only after that copy. The res code in the server's JSON reply decides the outcome: 1
 * closes the screen and 0 keeps it open, and both show the server's baseMsg.
 */
package com.ph.gzdc.dcph.sell_client.activity;

import android.app.Activity;
import android.os.Bundle;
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

/*商家修改密码界面*/
public class UpdatePswActivity extends Activity implements View.OnClickListener{

    TextView mTitleTv;
    private ImageView mBackImg;

    private Button mupdatebtn;
    private EditText mnewpassword,mnewpasswordagain,moldpassword;
    private MyApp myApp;
    /**
     * Holds the typed new password between onClick and updatepassword; the other two strings below
     * work the same way.
     */
    String fnewpassword;
    private String fnewpasswordagain;
    private String foldpassword;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate.
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_activity_update_psw);
        AppManager.getAppManager().addActivity(this);

        myApp= (MyApp) getApplication();

        init();
        initevent();
    }

    private void init() {


        mTitleTv=(TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("修改密码");
        mTitleTv.setVisibility(View.VISIBLE);

        mBackImg =(ImageView) findViewById(R.id.back_img);
        mBackImg.setVisibility(View.VISIBLE);


        mupdatebtn = (Button)findViewById(R.id.sell_id_update_button);

        moldpassword= (EditText)findViewById(R.id.sell_id_update_oldpassword);
        mnewpassword = (EditText)findViewById(R.id.sell_id_update_newpassword);
        mnewpasswordagain = (EditText)findViewById(R.id.sell_id_update_newpasswordagain);

    }

    private void initevent() {


        /*监听返回按钮点击事件*/
        mBackImg.setOnClickListener(this);

        /*监听修改密码按钮点击事件*/
        mupdatebtn.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.sell_id_update_button:
                foldpassword= moldpassword.getText().toString();
                fnewpassword = mnewpassword.getText().toString();
                fnewpasswordagain=mnewpasswordagain.getText().toString();
                // Checks run in order and stop at the first failure: empty old password, then
                // empty new password, then a mismatch between the two new entries. The request is
                // sent only when all three pass. An empty confirmation under a non-empty new
                // password counts as a mismatch.
                if (foldpassword==null||foldpassword.length()==0){
                    Toast.makeText(this,"原始密码不能为空",Toast.LENGTH_LONG).show();
                }
                else if(fnewpassword==null||fnewpassword.length()==0){
                    Toast.makeText(this,"新密码不能为空",Toast.LENGTH_LONG).show();
                }
                else if (fnewpassword.equals(fnewpasswordagain))
                {
                    updatepassword();
                }
                else{
                    Toast.makeText(this,"新密码不一致",Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.back_img:
                finish();
               break;
        }

    }

    private void updatepassword() {

        HttpUtils http=new HttpUtils();
        RequestParams params=new RequestParams();
        // The same fixed suffix is appended to each password before MD5, so only hashes go into
        // the request. The new hash uses the confirmation field, which equals the new-password
        // field here because onClick has just compared them.
        String oldmd5password = MD5Util.getMD5(foldpassword+"PASSWORD_SALT_PLACEHOLDER");
        String newmd5password = MD5Util.getMD5(fnewpasswordagain+"PASSWORD_SALT_PLACEHOLDER");

        // The record to update is named by MyApp's fid, not by the supplier id shown on the
        // profile screen.
        params.addBodyParameter("id",myApp.getFid());
        params.addBodyParameter("oldPassword",oldmd5password);
        params.addBodyParameter("newPassword",newmd5password);

        LogUtils.i("id",myApp.getFid());
        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/updateSupplierPassword",
                params,
                new RequestCallBack<String>() {

                    // 返回信息
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("apply", responseInfo.result);
                        try {
                            JSONObject jo=new JSONObject(responseInfo.result);
                           // getString throws JSONException when res is absent, which lands in the
                           // catch and shows nothing. A res other than "0" or "1" also produces no
                           // message.
                           String res=jo.getString("res");
                            if (res.equals("0"))
                            {
                                Toast.makeText(UpdatePswActivity.this,jo.getString("baseMsg"),Toast.LENGTH_LONG).show();
                            }
                            else if (res.equals("1"))
                            {
                                Toast.makeText(UpdatePswActivity.this,jo.getString("baseMsg"),Toast.LENGTH_LONG).show();
                                // Only a res of "1" closes the screen, returning to the previous
                                // activity; on "0" the fields stay filled for another try.
                                finish();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Network or HTTP failure: the screen stays open and shows the library's
                        // error text.
                        Toast.makeText(UpdatePswActivity.this,"连接服务器失败:"+s,Toast.LENGTH_LONG).show();
                    }
                });
    }

}
