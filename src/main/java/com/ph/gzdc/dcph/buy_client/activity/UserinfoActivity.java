/*
 * Shows the signed-in buyer's profile from fields cached on the MyApp application object, and
 * offers header change, password change, logout, inline editing of phone and sex, and
 * pull-to-refresh. onCreate binds views in init() and then attaches listeners in initevent();
 * onResume refills every view from MyApp through inputinfo(), so any change stored there shows
 * when the screen returns. The right title text doubles as the mode flag: "编辑" means viewing and
 * "提交" means editing. edit() swaps the read-only views for inputs and tracks the chosen sex in a
 * field that saveinfo() posts. Network callbacks write results back into MyApp and then into the
 * views.
 */
package com.ph.gzdc.dcph.buy_client.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.activity.LoginActivity;
import com.ph.gzdc.dcph.activity.UpdateHeadimgActivity;
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.sell_client.SellMainActivity;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

//用户信息界面
public class UserinfoActivity extends AppCompatActivity implements  View.OnClickListener ,SwipeRefreshLayout.OnRefreshListener{
    private Bitmap imgBitmap;
    private static final String TAG = "UserinfoActivity";

    //声明用户信息界面的控件
    private CircleImageView mPhoto;
    private TextView mName;
    private TextView mId;
    private TextView mPhoneNum;
    private TextView mSex;
    private EditText mPhoneNumet;
    private RadioGroup msexgroup;
    private RadioButton mmanRBtn;
    private RadioButton mwomanRBtn;
    private Button mupdatepwdbtn;
    private Button mexitbtn;
    private RelativeLayout headLayout;
    private RadioButton mnullRBtn;
    private TextView edit;
    /**
     * Text of the checked sex radio button, set by edit() and by each check change. saveinfo()
     * posts it and copies it into mSex and MyApp. It is only ever read after edit() has run,
     * because submitting is reachable only once the label has switched away from "编辑".
     */
    private String sex;
    private TextView mTitleTv;
    private ImageView mBackImg;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Application object used as the shared store of the logged-in user's fields. inputinfo and
     * saveinfo read it, and the refresh and save callbacks update it.
     */
    private MyApp myApp;

    String photourl = null;//地址

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate, so AppManager's list is kept in step with this
        // activity's lifetime.
        AppManager.getAppManager().finishActivity(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity_userinfo);
        AppManager.getAppManager().addActivity(this);
        // init() must come first because initevent() attaches listeners to the view fields that
        // init() assigns. In the other order those fields are still null.
        init();
        initevent();
    }

    private void initevent() {
        mBackImg.setOnClickListener(this);
        mupdatepwdbtn.setOnClickListener(this);
        mexitbtn.setOnClickListener(this);
        headLayout.setOnClickListener(this);
    }

    private void init() {
        mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("个人信息");
        mTitleTv.setVisibility(View.VISIBLE);

        mBackImg = (ImageView) findViewById(R.id.back_img);
        mBackImg.setVisibility(View.VISIBLE);

        edit = (TextView) findViewById(R.id.title_tv_right);
        edit.setVisibility(View.VISIBLE);
        edit.setText("编辑");
        // The edit label's listener is set here rather than in initevent(). onClick handles it
        // under title_tv_right.
        edit.setOnClickListener(this);

        myApp = (MyApp) getApplication();
        mPhoto = (CircleImageView) findViewById(R.id.buy_id_userinfo_photo);
        mName = (TextView) findViewById(R.id.buy_id_userinfo_name_text);
        mId = (TextView) findViewById(R.id.buy_id_userinfo_id_text);
        mPhoneNum = (TextView) findViewById(R.id.buy_id_userinfo_phonenum_text);
        mSex = (TextView) findViewById(R.id.buy_id_userinfo_sex_text);
        mupdatepwdbtn = (Button) findViewById(R.id.buy_id_userinfo_updatepassword_btn);
        mexitbtn = (Button) findViewById(R.id.buy_id_userinfo_exit_btn);
        headLayout = (RelativeLayout) findViewById(R.id.buy_id_userinfo_head_layout);
        msexgroup = (RadioGroup) findViewById(R.id.buy_id_userinfo_Radiogroup);
        mmanRBtn = (RadioButton) findViewById(R.id.buy_id_userinfo_Rbtn_man);
        mwomanRBtn = (RadioButton) findViewById(R.id.buy_id_userinfo_Rbtn_woman);
        mnullRBtn = (RadioButton)  findViewById(R.id.buy_id_userinfo_Rbtn_null);
        mPhoneNumet = (EditText) findViewById(R.id.buy_id_userinfo_phonenum_et);
        /*swiperefreshlayout*/
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_userinfo_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        // A pull gesture calls onRefresh() below, which reloads the profile from the server.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        //调用 显示信息方法
        inputinfo();
        // The views are refilled on every resume, not only on create. Values changed in MyApp
        // while another screen was open, such as after UpdateHeadimgActivity, therefore appear
        // here.
        super.onResume();
    }

    //填充信息
    public void  inputinfo(){

        mName.setText(myApp.getFusername());
        mId.setText(myApp.getFid());
        mPhoneNum.setText(myApp.getPhonenum());
        // The literal strings "null" and "fsex" are treated as "no sex set" and shown as "保密".
        // getFsex() must not return null, or equals throws here.
        if(myApp.getFsex().equals("null")||myApp.getFsex().equals("fsex")){
            mnullRBtn.setChecked(true);
            mSex.setText("保密");
        }else {
            mSex.setText(myApp.getFsex());
            // Stored values are matched against the radio labels. Any other value, for example
            // "未知", is shown as text while the "保密" button is checked. Every branch checks exactly
            // one button, which edit() relies on when it reads the checked id.
            if(myApp.getFsex().equals("男")){
                mmanRBtn.setChecked(true);
            }else if(myApp.getFsex().equals("女")){
                mwomanRBtn.setChecked(true);
            }else {
                mnullRBtn.setChecked(true);
            }
        }
        // The same two sentinel strings mean "no header image". In that case Glide is not called,
        // so mPhoto keeps whatever it already shows.
        if(!myApp.getFheadImg().equals("fheadImg")&&!myApp.getFheadImg().equals("null") ){
            // For example, a stored fheadImg of "a.jpg" loads SERVER + "/uploadImg/vip/a.jpg".
            String imageUrl =MyApp.SERVER + "/uploadImg/vip/"+myApp.getFheadImg(); //拼接效果
            LogUtils.i("imageUrl",imageUrl);
            Glide.with(getBaseContext()).load(imageUrl).placeholder(R.drawable.touxiang).into(mPhoto);
        }
    }

    //退出
    public void attemptExit()
    {
        // Logout is a GET with no parameters, and only a response body of exactly "1" counts as
        // success.
        String urlapi = MyApp.SERVER + "/api/logout";//退出
        HttpUtils http = new HttpUtils();
        //发送请求
        http.send(HttpRequest.HttpMethod.GET, urlapi, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("UserinfoActivity",responseInfo.result);
                //如果返回值为1，则说明退出成功
                if (responseInfo.result.equals("1")){
                    //清除本地存储，页面跳转到登陆页面
                    CommonUtils.launchActivity(UserinfoActivity.this, LoginActivity.class);
                    // Local storage is cleared and then the in-memory fields are reset. After
                    // that, this screen and both main screens are finished, so going back cannot
                    // return to a logged-in page.
                    myApp.clearShared();
                    myApp.setinitial();
                    AppManager.getAppManager().finishActivity(UserinfoActivity.this);
                    AppManager.getAppManager().finishActivity(BuyMainActivity.class);
                    AppManager.getAppManager().finishActivity(SellMainActivity.class);
                }else {
                    Toast.makeText(UserinfoActivity.this,"退出失败",Toast.LENGTH_LONG).show();//提示退出失败
                }
            }
            //请求服务器错误
            @Override
            public void onFailure(HttpException e, String s) {
                // A network failure only shows a toast, and the user stays logged in locally.
                Toast.makeText(UserinfoActivity.this,"连接服务器失败:"+s,Toast.LENGTH_LONG).show();//提示连接失败
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_id_userinfo_head_layout:
                //启动Activity   修改头像界面
                CommonUtils.launchActivity(this,UpdateHeadimgActivity.class);
                break;
            case R.id.buy_id_userinfo_updatepassword_btn:
                //启动Activity  修改密码界面
                CommonUtils.launchActivity(this, UpdatePasswordActivity.class);
                break;
            case R.id.buy_id_userinfo_exit_btn:
                attemptExit();
                break;
            case R.id.back_img:
                finish();
                break;
            case R.id.title_tv_right:
                //判断字体内容，提交保存数据， 编辑编辑内容
                if(edit.getText().equals("编辑")){
                    edit.setText("提交");
                    edit();

                }else if(edit.getText().equals("提交")){
                    // The label is reset before validating. An invalid number restores "提交" so the
                    // user stays in edit mode with the input still visible.
                    edit.setText("编辑");
                    //保存数据
                    String phone = mPhoneNumet.getText().toString();
                    // Only a phone number accepted by isMobileNum is sent; the toast asks for 11
                    // digits.
                    if(CommonUtils.isMobileNum(phone)){
                        saveinfo(phone);
                    }else {
                        edit.setText("提交");
                        Toast.makeText(this,"请输入11位手机号",Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    //保存数据
    private void saveinfo(final String phone) {

        // fid and fuserName are resent unchanged from MyApp; only fphone and fsex come from the
        // edit form.
        String urlapi = MyApp.SERVER + "/api/updateVip";//编辑用户信息
        RequestParams params = new RequestParams();
        params.addBodyParameter("fid",myApp.getFid());
        params.addBodyParameter("fuserName",myApp.getFusername());
        params.addBodyParameter("fphone",phone);
        params.addBodyParameter("fsex",sex);
        HttpUtils http = new HttpUtils();
        //发送请求
        http.send(HttpRequest.HttpMethod.POST,urlapi,params ,new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("savainforesponseInfo",responseInfo.result);
                        try {
                            JSONObject jo = new JSONObject(responseInfo.result);
                            //如果承载数据的res的返回值为1，则说明信息保存成功，在手机上显示新数据
                            if(jo.getString("res").equals("1")){
                                Toast.makeText(UserinfoActivity.this,jo.getString("baseMsg"),Toast.LENGTH_LONG).show();
                                mPhoneNum.setVisibility(View.VISIBLE);
                                mPhoneNumet.setVisibility(View.GONE);
                                mSex.setVisibility(View.VISIBLE);
                                msexgroup.setVisibility(View.GONE);
                                mPhoneNum.setText(phone);
                                mSex.setText(sex);
                                myApp.setPhonenum(phone);
                                myApp.setFsex(sex);
                            }else {
                                //如果失败将按钮文字改回编辑
                                edit.setText("编辑");
                                Toast.makeText(UserinfoActivity.this,jo.getString("baseMsg"),Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            // A response that is not valid JSON is only printed, and the form
                            // stays in edit mode.
                            e.printStackTrace();
                        }
                        LogUtils.i("responseInfo",responseInfo.result);

                    }
                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A request failure is only logged: no toast appears and the inputs stay
                        // visible.
                        LogUtils.i("s",s);
                    }
                }
        );

    }

    //编辑
    private void edit() {
        //隐藏信息，显示点击编辑后的填写界面
        mPhoneNum.setVisibility(View.GONE);
        // Switches to the editable layout: the phone EditText and the sex RadioGroup replace the
        // two read-only TextViews.
        mPhoneNumet.setVisibility(View.VISIBLE);
        mSex.setVisibility(View.GONE);
        msexgroup.setVisibility(View.VISIBLE);
        // Captures the sex already checked on entry, so submitting without touching the group
        // still sends a value. inputinfo always leaves one button checked, so the lookup finds a
        // view.
        sex = ((RadioButton) findViewById(msexgroup.getCheckedRadioButtonId())).getText().toString();
        //设置监听器
        msexgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int RadioButtonId = group.getCheckedRadioButtonId();
                //根据ID获取RadioButton的实例
                RadioButton rb = (RadioButton) findViewById(RadioButtonId);
                //更新文本内容，以符合选中项
                sex = rb.getText().toString();

            }
        });

    }




    //实现下拉刷新接口中  抽象方法，回调函数
    @Override
    public void onRefresh() {
        RequestParams params = new RequestParams();
        // getVip takes the user id under the key "id", while updateVip uses "fid".
        params.addBodyParameter("id",myApp.getFid());
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,MyApp.SERVER + "/api/getVip",params,new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {

                    // The spinner is stopped first in both callbacks, so it never stays spinning
                    // whatever the response holds.
                    swipeRefreshLayout.setRefreshing(false);//停止刷新
                    LogUtils.i("userinfo_responseInfo",responseInfo.result);
                    try {
                        JSONObject jo = new JSONObject(responseInfo.result);
                        // A missing or JSON-null fid means no profile was returned, and nothing is
                        // updated. Only the header image, phone and sex are refreshed; name and id
                        // stay as cached.
                        if(!jo.isNull("fid")){
                            myApp.setFheadImg(jo.getString("fheadImg"));
                            myApp.setPhonenum(jo.getString("fphone"));
                            myApp.setFsex(jo.getString("fsex"));
                            // For example, a JSON-null fsex arrives as the string "null" from
                            // getString, so inputinfo shows "保密". If a key is missing, getString
                            // throws and the catch below skips the redraw, although fields set
                            // before it keep their new values.
                            inputinfo();//填充信息
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(HttpException e, String s) {
                    swipeRefreshLayout.setRefreshing(false);//停止刷新
                    LogUtils.i("userinfo_Failure",s);
                }
            }
        );

    }

}
