/*
 * Shows the logged-in supplier's profile from values held in the MyApp application object, and
 * offers pull-to-refresh, avatar change, password change and logout. onCreate binds the views in
 * init, fills them once through inputinfo, then wires clicks in initevent. A refresh posts the
 * supplier id to the server, stores only the returned logo in MyApp and calls inputinfo again to
 * redraw. Logout asks the server first, and only on a reply of exactly "1" clears MyApp and closes
 * this screen along with both main activities.
 */
package com.ph.gzdc.dcph.sell_client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.ph.gzdc.dcph.buy_client.activity.UpdatePasswordActivity;
import com.ph.gzdc.dcph.sell_client.SellMainActivity;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/*商家个人管理界面*/
public class SupplierinfoActivity extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{

    TextView mTitleTv;
    private ImageView mBackImg;
    /**
     * Application object that holds the supplier's profile; every displayed value is read from it,
     * and onRefresh writes the logo back into it.
     */
    private MyApp myApp;
    private CircleImageView mLogo;
    private TextView mName;
    private TextView mSupplierName;
    private TextView mRealName;
    private TextView mId;
    private TextView mPhoneNum;
    private TextView mSex;
    private TextView mAddress;
    private Button mupdatepwdbtn,mexitbtn;
    private RelativeLayout head_layout;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate, taking this screen out of the AppManager
        // list when it is destroyed.
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_activity_supplierinfo);
        // Registered with AppManager so the back button and attemptExit can finish this screen
        // through the same list.
        AppManager.getAppManager().addActivity(this);

        // Order matters: inputinfo and initevent use the view fields that init assigns, so calling
        // either before init would throw a NullPointerException.
        init();
        inputinfo();
        initevent();

    }

    private void initevent() {
        mBackImg.setOnClickListener(this);
        mupdatepwdbtn.setOnClickListener(this);
        mexitbtn.setOnClickListener(this);
        head_layout.setOnClickListener(this);

    }

    private void init() {

        mTitleTv=(TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("个人信息");
        mTitleTv.setVisibility(View.VISIBLE);

        mBackImg =(ImageView) findViewById(R.id.back_img);
        mBackImg.setVisibility(View.VISIBLE);


        myApp= (MyApp) getApplication();

        mLogo = (CircleImageView)findViewById(R.id.sell_id_supplierinfo_photo);
        head_layout = (RelativeLayout)findViewById(R.id.sell_id_supplierinfo_head_layout);
        mName = (TextView)findViewById(R.id.sell_id_supplierinfo_name_text);
        mSupplierName = (TextView)findViewById(R.id.sell_id_supplierinfo_suppliername_text);
        mRealName = (TextView)findViewById(R.id.sell_id_supplierinfo_realname_text);
        mId = (TextView)findViewById(R.id.sell_id_supplierinfo_id_text);
        mPhoneNum = (TextView)findViewById(R.id.sell_id_supplierinfo_phonenum_text);
        mSex = (TextView)findViewById(R.id.sell_id_supplierinfo_sex_text);
        mAddress = (TextView)findViewById(R.id.sell_id_supplierinfo_address_text);
        mupdatepwdbtn = (Button)findViewById(R.id.sell_id_supplierinfo_updatepassword_btn);
        mexitbtn = (Button)findViewById(R.id.sell_id_supplierinfo_exit_btn);

        // A pull gesture on this layout calls onRefresh; the spinner is stopped in both of that
        // request's callbacks.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_supplierinfo_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);

    }



    public void inputinfo()
    {

        mName.setText(myApp.getFusername());
        mId.setText(myApp.getFsupplierid());
        mPhoneNum.setText(myApp.getPhonenum());
        // A stored sex of the literal text "null" or "fsex" is shown as 保密; any other string is
        // shown as it is.
        if (myApp.getFsex().equals("null")||myApp.getFsex().equals("fsex"))
        { mSex.setText("保密"); }
        else {mSex.setText(myApp.getFsex());}
        mRealName.setText(myApp.getSfrealName());
        mSupplierName.setText(myApp.getSfsupplierName());
        // The address is set only when it is not null; otherwise the view keeps whatever text it
        // already had.
        if (myApp.getSfaddress()!=null)
        {mAddress.setText(myApp.getSfaddress());}



        // The literal values "flogo" and "null" are treated as no logo and leave mLogo untouched;
        // otherwise the name is appended to the vip upload folder, e.g. a logo of a.png loads
        // SERVER + "/uploadImg/vip/a.png", with the touxiang drawable shown until it arrives.
        if (!myApp.getSflogo().equals("flogo")&&!myApp.getSflogo().equals("null")){
            String imageUrl = MyApp.SERVER + "/uploadImg/vip/"+myApp.getSflogo();
            LogUtils.i("logoUrl",imageUrl);
            Glide.with(getBaseContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.touxiang)
                    .into(mLogo);

        }
            LogUtils.i("logologo",myApp.getFheadImg());

    }

    /**
     * Sends a GET to the logout endpoint and ends the local session only when the body is exactly
     * "1". Any other body shows 退出失败, and a network error shows the failure message, so in both
     * cases the user stays logged in.
     */
    public void attemptExit()
    {
        HttpUtils http=new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                MyApp.SERVER + "/api/logout",
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("supplier",responseInfo.result);

                        if (responseInfo.result.equals("1"))
                        {CommonUtils.launchActivity(SupplierinfoActivity.this, LoginActivity.class);

                            // Runs after LoginActivity has been started, so the login screen is
                            // already launched when MyApp is reset and this screen and both main
                            // activities are finished.
                            myApp.clearShared();
                            myApp.setinitial();
                            AppManager.getAppManager().finishActivity(SupplierinfoActivity.this);
                            AppManager.getAppManager().finishActivity(BuyMainActivity.class);
                            AppManager.getAppManager().finishActivity(SellMainActivity.class);
                        }
                        else
                        {Toast.makeText(SupplierinfoActivity.this,"退出失败",Toast.LENGTH_LONG).show();}

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(SupplierinfoActivity.this,"连接服务器失败:"+s,Toast.LENGTH_LONG).show();

                    }
                });

    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. The head row opens avatar editing, the password button opens the
        // buyer-side UpdatePasswordActivity, and the exit button starts logout. Back finishes
        // through AppManager rather than calling finish().
        switch (view.getId())
        {
            case R.id.sell_id_supplierinfo_head_layout:
                CommonUtils.launchActivity(SupplierinfoActivity.this,UpdateHeadimgActivity.class);
                break;
            case R.id.sell_id_supplierinfo_updatepassword_btn:
                CommonUtils.launchActivity(SupplierinfoActivity.this,UpdatePasswordActivity.class);
                break;
            case R.id.sell_id_supplierinfo_exit_btn:
                attemptExit();
                break;
            case R.id.back_img:
                AppManager.getAppManager().finishActivity(this);
                break;
            default:
                break;
        }
    }


    /**
     * Fetches the supplier record by the id held in MyApp. When the reply has a non-null fid, only
     * its flogo is copied into MyApp, and then every field is redrawn with inputinfo; the reply's
     * other values are ignored.
     */
    @Override
    public void onRefresh() {
        RequestParams params=new RequestParams();
        params.addBodyParameter("id",myApp.getFsupplierid());

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/getSupplier", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Stopped before parsing, so the spinner ends even when the body is not
                        // valid JSON and the catch below is taken.
                        swipeRefreshLayout.setRefreshing(false);
                        LogUtils.i("userinfo_responseInfo", responseInfo.result);

                        try {
                            JSONObject jo = new JSONObject(responseInfo.result);
                            // isNull is true both for a missing key and for an explicit JSON null,
                            // and either case leaves the screen unchanged.
                            if (!jo.isNull("fid"))
                            {
                                myApp.setSflogo(jo.getString("flogo"));


                                inputinfo();
                           }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        swipeRefreshLayout.setRefreshing(false);
                        LogUtils.i("userinfo_Failure", s);

                    }
                });
    }
}
