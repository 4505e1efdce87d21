/*
 * Login screen that also sends an already-known user straight to the buyer or seller home, and
 * that handles WeChat sign-in. onCreate checks the user name cached in MyApp and may launch a home
 * screen before the WeChat API is registered and the form is wired. Password login posts the phone
 * number with a digest of the password. WeChat login either exchanges a saved authorization code
 * for tokens or reuses the stored openid, then posts that openid. Both replies go to setuserinfo,
 * which reads the res code, fills MyApp for the matching role, opens that role's screen and closes
 * this one through AppManager.
 */
package com.ph.gzdc.dcph.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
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
import com.ph.gzdc.dcph.sell_client.SellMainActivity;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MD5Util;
import com.ph.gzdc.dcph.utils.MyApp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */
public class LoginActivity extends AppCompatActivity  implements View.OnClickListener{
    private Button msignbtn;
    private TextView muserTv;
    private TextView mpasswordTv;
    private Button mregisterbtn;
    private ProgressDialog progressDialog;
    private String musername;
    private String mpassword;
    private Button  id_register_forgetpwd;
    /**
     * WeChat API handle, created and registered in regToWx.
     */
    private IWXAPI api;
    private MyApp myApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppManager.getAppManager().addActivity(this);
        myApp = (MyApp)getApplication();
        // With no cached user name, MyApp.setinitial runs and the login form stays in use.
        if (myApp.getFusername() == null || myApp.getFusername().length() == 0 ) {
            myApp.setinitial();
        }else {
            LogUtils.i("fuserName", myApp.getFusername());
            // The sentinel strings "fusername" and "null" count as not logged in. Any other cached
            // name opens the buyer home when getIsuser is true and the seller home otherwise. This
            // activity still goes on to regToWx, init and initevent afterwards.
            if (!(myApp.getFusername().equals("fusername")||myApp.getFusername().equals("null"))) {
                if (myApp.getIsuser()) {
                   CommonUtils.launchActivity(LoginActivity.this,BuyMainActivity.class);
                }else {
                    CommonUtils.launchActivity(LoginActivity.this,SellMainActivity.class);
                }
            }
        }

        regToWx();
        init();
        initevent();

    }

    private void regToWx() {
        // The third argument asks the SDK to check the app signature. registerApp then registers
        // this app id with WeChat.
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
        api.registerApp("WX_APP_ID_PLACEHOLDER");
    }
    public void wx(){
        // A stored token still equal to the sentinel "access_token" means none has been fetched
        // yet. In that case the saved WeChat code is first exchanged for an access token, a
        // refresh token and an openid. Otherwise the stored openid is used directly.
        if (myApp.getAccess_token().equals("access_token")){
            String urlapi = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=WX_APP_ID_PLACEHOLDER&secret=WX_APP_SECRET_PLACEHOLDER&code=" + myApp.getWxcode() + "&grant_type=authorization_code";
            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.GET, urlapi, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jo = new JSONObject(responseInfo.result);
                        // WeChat reports errors through an errcode field; in that case only the
                        // code is logged and nothing is stored or sent.
                        if (!jo.isNull("errcode")) {

                            LogUtils.i("Mainactivity", jo.getString("errcode"));
                        } else {
                            myApp.setAccess_token(jo.getString("access_token"));
                            myApp.setRefresh_token(jo.getString("refresh_token"));
                            myApp.setOpenid(jo.getString("openid"));
                            LogUtils.i("openid", myApp.getOpenid());
                            // Wxlogin returns as soon as its request is queued, so this finish
                            // happens before the server answers.
                            Wxlogin(myApp.getOpenid());

                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A failed token exchange closes the screen without any message.
                    finish();
                }
            });

        }else {
            Wxlogin(myApp.getOpenid());
        }

    }

    /**
     * Posts the openid to the server's wxlogin endpoint and hands the parsed reply to setuserinfo,
     * the same handler that password login uses.
     */
    public void Wxlogin(String openid){
        RequestParams params = new RequestParams();
        params.addBodyParameter("openId", openid);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/wxlogin", params, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("login_responseInfo", responseInfo.result.toString());
                try {
                    JSONObject jo=new JSONObject(responseInfo.result);
                    setuserinfo(jo);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure the activity stays open and shows a toast.
                Toast.makeText(LoginActivity.this, "连接服务器失败", Toast.LENGTH_LONG).show();
                LogUtils.i("login_Failure", msg);
            }
        });
    }

    private void setuserinfo(JSONObject jo) {
       try {
        JSONObject obj = null;
        JSONObject vip = null;
        JSONObject seller=null;
           String res = jo.getString("res");
           // The payload is chosen in priority order: obj if present, else seller if present, else
           // vip. The res branch below then reads only the object it expects for its role.
           if(jo.isNull("obj")){
               if(jo.isNull("seller")){
                   vip = jo.getJSONObject("vip");
               }else {
                   seller = jo.getJSONObject("seller");
               }
           }else {
               obj = jo.getJSONObject("obj");
           }

            // res 0 means no account exists yet, so the new-user screen opens.
            if (res.equals("0")) {
                Intent i = new Intent(this, NewUserActivity.class);
                startActivity(i);
            } else if (res.equals("1")) {

                //普通买家
                myApp.setisadmin(false);
                // res 1 is a buyer read from obj. The id, name, total and score are always stored.
                // Sex, phone and head image are stored only when non-empty, so earlier MyApp
                // values survive empty fields.
                String fid = obj.getString("fid");
                myApp.setFid(fid);
                String fuserName = obj.getString("fuserName");
                myApp.setFusername(fuserName);
                String sex = obj.getString("fsex");

                String ftotal;
                if (obj.getString("ftotal") != null) {
                    ftotal = obj.getString("ftotal");
                } else {
                    ftotal = "0.00";
                }
                myApp.setFtotal(ftotal);
                String fscore;
                if (obj.getString("fscore") != null) {
                    fscore = obj.getString("fscore");
                } else {
                    fscore = "0.00";
                }
                myApp.setFscore(fscore);
                if (sex != null && sex.length() != 0) {
                    myApp.setFsex(sex);
                }

                String fphone = obj.getString("fphone");
                if (fphone != null && fphone.length() != 0) {
                    myApp.setPhonenum(fphone);
                }
                String fheadImg = obj.getString("fheadImg");
                if (fheadImg != null && fheadImg.length() != 0) {
                    myApp.setFheadImg(fheadImg);
                }

                Intent i = new Intent(this, BuyMainActivity.class);
                startActivity(i);
            } else if (res.equals("2")) {
                //供应商
                setuser(vip, jo);
                // res 2 is a supplier, whose data setuser has already copied. A supplier id still
                // equal to the sentinel "fsupplierid" opens the buyer home; any other id opens the
                // seller home.
                myApp.setisadmin(false);
                if (myApp.getFsupplierid().equals("fsupplierid")) {
                    CommonUtils.launchActivity(LoginActivity.this, BuyMainActivity.class);
                } else {
                    CommonUtils.launchActivity(LoginActivity.this, SellMainActivity.class);
                }
            } else if (res.equals("3")) {
                //管理员
                myApp.setisadmin(true);
                // res 3 is an administrator; only the id from vip is stored before the admin
                // screen opens.
                String fid = vip.getString("fid");
                myApp.setFid(fid);
                LogUtils.i("asfasfsaf", fid);
                Intent i = new Intent(this, AdminActivity.class);
                startActivity(i);
            } else if (res.equals("4")) {
                //销售员
                myApp.setiseller(true);
                // res 4 reads the id, phone and frecommendCode from seller. Sex is set to a fixed
                // value. Whenever userName is non-empty, the stored display name is a fixed prefix
                // plus frecommendCode, not userName itself.
                String fid = seller.getString("fid");
                myApp.setFid(fid);
                String phone = seller.getString("fphone");
                if (phone != null && phone.length() != 0) {
                    myApp.setPhonenum(phone);
                }
                String tuijianma = seller.getString("frecommendCode");
                if (tuijianma != null && tuijianma.length() != 0) {
                    myApp.setTuijianma(tuijianma);
                }
                myApp.setFsex("保密");
                String fuserName = seller.getString("userName");
                if (fuserName != null && fuserName.length() != 0) {
                    myApp.setFusername("销售员" + tuijianma);
                }
                Intent i = new Intent(this, BuyMainActivity.class);
                startActivity(i);

            }
            // Runs after every res value that parsed, unknown ones included, so this screen closes
            // after any such reply.
            AppManager.getAppManager().finishActivity(this);
       } catch (JSONException e) {
           // A missing key or wrong type in any branch jumps here. The MyApp fields already set
           // are kept, and the activity stays open.
           e.printStackTrace();
       }
    }

    /**
     * Copies a supplier login into MyApp: name, sex and avatar come from vip, while the ids and
     * contact details come from the top-level supplier object. The user id is taken from the
     * supplier's fvipId, and the supplier's own fid becomes the supplier id checked by
     * setuserinfo. Optional fields are written only when non-empty.
     */
    private void setuser(JSONObject vip, JSONObject jo) {
        myApp.setisadmin(false);
        try {
            String fuserName = vip.getString("fuserName");
            myApp.setFusername(fuserName);
            String sex = vip.getString("fsex");
            if (sex != null && sex.length() != 0) {
                myApp.setFsex(sex);
            }
            JSONObject supplier = jo.getJSONObject("supplier");

            String flogo = vip.getString("fheadImg");
            if (flogo != null && flogo.length() != 0) {
                myApp.setSflogo(flogo);
            }
            String fid = supplier.getString("fvipId");
            myApp.setFid(fid);
            String fsid = supplier.getString("fid");
            myApp.setFsupplierid(fsid);
            String fphone = supplier.getString("fphone");
            if (fphone != null && fphone.length() != 0) {
                myApp.setPhonenum(fphone);
            }
            String faddress = supplier.getString("faddress");
            if (faddress != null && faddress.length() != 0) {
                myApp.setSfaddress(faddress);
            }
            String fsupplierName = supplier.getString("fsupplierName");
            if (fsupplierName != null && fsupplierName.length() != 0) {
                myApp.setSfsupplierName(fsupplierName);
            }
            String frealName = supplier.getString("frealName");
            if (frealName != null && frealName.length() != 0) {
                myApp.setSfrealName(frealName);
            }
        } catch (JSONException e) {
            // An exception stops copying part way; the supplier id then keeps its previous value
            // if the failure came before it was set.
            e.printStackTrace();
        }


    }

    /**
     * Must run after init, which assigns the two buttons used here.
     */
    private void initevent(){
        msignbtn.setOnClickListener(this);
        mregisterbtn.setOnClickListener(this);
    }
    /**
     * The forgot-password button gets its listener here, not in initevent. The progress dialog
     * cannot be dismissed by touching outside it and is shown during password login.
     */
    private void init() {
        (((TextView) findViewById(R.id.title_tv))).setText("用户登录");
        msignbtn=(Button) findViewById(R.id.id_sign_in_button);
        muserTv=(TextView) findViewById(R.id.id_Login_username);
        mpasswordTv=(TextView) findViewById(R.id.id_Login_password);
        mregisterbtn=(Button) findViewById(R.id.id_register_button);
        id_register_forgetpwd= (Button) findViewById(R.id.id_register_forgetpwd);
        id_register_forgetpwd.setOnClickListener(this);
        progressDialog=new ProgressDialog(this);
        progressDialog.setTitle("提示");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在登录...");
    }

    // Returns true when the password is too short
    private boolean isPasswordTooShort(String password) {
        // Only the length is checked: "12345" is too short and "123456" passes.
        return password.length()<6;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.id_sign_in_button:
                // The user name is not checked here; login reads both fields again.
                mpassword = mpasswordTv.getText().toString();
                if (isPasswordTooShort(mpassword)) {
                    Toast.makeText(LoginActivity.this, "密码长度不正确", Toast.LENGTH_LONG).show();
                } else {
                    // The dialog is shown before the request; onLoading shows it again as progress
                    // arrives, and both callbacks dismiss it.
                    progressDialog.show();
                    LoginActivity.this.login();
                }
                break;
            case R.id.id_register_button:
                CommonUtils.launchActivity(LoginActivity.this,RegisterActivity.class);
                break;
            case R.id.id_register_forgetpwd:
                CommonUtils.launchActivity(LoginActivity.this,ForgetPasswordActivity.class);
                break;
            default:
                break;
        }
    }

    private void login() {
        musername = muserTv.getText().toString();
        mpassword = mpasswordTv.getText().toString();
        String urlapi = MyApp.SERVER + "/api/login";
        // The digest from MD5Util of the typed password with a fixed suffix appended is posted,
        // along with the phone field exactly as typed.
        String md5password = MD5Util.getMD5(mpassword+"PASSWORD_SALT_PLACEHOLDER");
        RequestParams params = new RequestParams();
        params.addBodyParameter("phone", musername);
        params.addBodyParameter("password", md5password);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, urlapi, params, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                progressDialog.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                progressDialog.dismiss();
                LogUtils.i("login_responseInfo", responseInfo.result.toString());

                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    // Same role routing as WeChat login. Unlike Wxlogin, this callback does not
                    // call finish; setuserinfo ends the activity through AppManager.
                    setuserinfo(jo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                progressDialog.dismiss();
                // The library's failure message is shown to the user unchanged.
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                LogUtils.i("login_Failure", msg);
            }
        });
    }
}
