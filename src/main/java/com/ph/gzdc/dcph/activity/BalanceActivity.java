/*
 * Shows the signed-in user's balance and links to recharge, withdrawal, record lists and password
 * screens. onCreate, and again every onResume, sends three xUtils POST requests: the balance and
 * whether a trade password and a pay password are set. Each reply fills a field and, when a row is
 * waiting on it, opens the next screen. Three clicks (withdraw, security settings, pay password)
 * only store their view id in tapped and re-send a check. The reply's callback then picks the
 * target screen and clears tapped. Every check method returns its field before its own reply has
 * arrived.
 */
package com.ph.gzdc.dcph.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.wxapi.WXEntryActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends AppCompatActivity implements View.OnClickListener {

    private MyApp myApp;
    private TextView mTitleTv; // 标题
    private TextView mBalanceTv;//余额
    private Button mPayBtn;//充值
    private Button mCashBtn;//提现
    private RelativeLayout mTradeLoglayout;//交易记录
    private RelativeLayout mCashLoglayout;//提现记录
    private RelativeLayout id_Balance_top_up;//充值记录
    private RelativeLayout mSafeSettingLayout;//安全设置
    private RelativeLayout id_Balance_pay_layout;//支付密码
    /**
     * Last balance string taken from a successful getBalance reply; it stays "0.00" until one
     * arrives, so the first getTotalMoney call in init returns "0.00".
     */
    String total="0.00";
    /**
     * Cached trade-password flag: true only when the last isSetTpassword reply had res "1", false
     * before any reply.
     */
    private  boolean setTpassword;
    /**
     * Cached pay-password flag, set the same way by isSetPpassword replies.
     */
    private  boolean isSetPayPassword;
    /**
     * View id of a click waiting for a password check, or 0 when none is pending; each callback
     * consumes only the ids it owns.
     */
    private int tapped;// 等待查询结果的点击
    private String user;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addActivity registration in onCreate.
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
       AppManager.getAppManager().addActivity(this);
        myApp = (MyApp) getApplication();
       Intent intent=getIntent();
        // The launching intent must carry extras; getExtras() returning null would throw here
        // before any view is set up.
        user=intent.getExtras().getString("user");
        init();
        initevent();
        // tapped is still 0, so these calls only warm the two flags and navigate nowhere.
        isSetTpassword();
        isSetPpassword();
    }

    private void init() {
        mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("我的余额");
        mTitleTv.setVisibility(View.VISIBLE);
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BalanceActivity.this.finish();
            }
        });


        mBalanceTv=(TextView)findViewById(R.id.id_Balance_balancetv) ;
        // The request is asynchronous: the text shows the current total now and the callback
        // overwrites it when the reply lands.
        mBalanceTv.setText(""+getTotalMoney());
        mPayBtn=(Button)findViewById(R.id.id_Balance_paybtn);
        mCashBtn=(Button)findViewById(R.id.id_Balance_cashbtn);
        mTradeLoglayout=(RelativeLayout)findViewById(R.id.id_Balance_TradeLog_layout);
        mCashLoglayout=(RelativeLayout)findViewById(R.id.id_Balance_CashLog_layout);
        id_Balance_top_up=(RelativeLayout)findViewById(R.id.id_Balance_top_up);
        mSafeSettingLayout=(RelativeLayout)findViewById(R.id.id_Balance_SafeSetting_layout);
        id_Balance_pay_layout=(RelativeLayout)findViewById(R.id.id_Balance_pay_layout);
    }

    private void initevent() {
        mBalanceTv.setOnClickListener(this);
        mPayBtn.setOnClickListener(this);
        mCashBtn.setOnClickListener(this);
        mTradeLoglayout.setOnClickListener(this);
        mCashLoglayout.setOnClickListener(this);
        id_Balance_top_up.setOnClickListener(this);
        mSafeSettingLayout.setOnClickListener(this);
        id_Balance_pay_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_Balance_cashbtn:
                // Navigation is left to the trade-password callback, which opens WithdrawActivity
                // or the set-password screen.
                tapped = v.getId();// 查询结果返回后再跳转
                isSetTpassword();
                break;
            case R.id.id_Balance_paybtn:
                // Recharge opens directly, with no password check.
                CommonUtils.launchActivity(this, WXEntryActivity.class);
                break;
            case R.id.id_Balance_TradeLog_layout:
                CommonUtils.launchActivity(this, JYRecordActivity.class);
                break;
            case R.id.id_Balance_CashLog_layout:
                CommonUtils.launchActivity(this, TXRecordActivity.class);
                break;
            case R.id.id_Balance_top_up:
                CommonUtils.launchActivity(this, CZRecordActivity.class);
                break;
            case R.id.id_Balance_SafeSetting_layout:
                // Uses the same trade-password check as withdrawal; the callback picks
                // SafeSettingActivity instead.
                tapped = v.getId();// 查询结果返回后再跳转
                isSetTpassword();
                break;
            case R.id.id_Balance_pay_layout:
                tapped = v.getId();// 查询结果返回后再跳转
                // This row depends on the pay-password flag, not the trade-password one.
                isSetPpassword();
                break;
            case R.id.back_img:
                AppManager.getAppManager().finishActivity(this);
                break;

        }
    }

    /**
     * Posts userId and sets isSetPayPassword to true for res "1" and false for any other value. If
     * the pay-password row is pending, it opens ChangePaySettingActivity when a password exists
     * and SetPayPasswoedActivity otherwise. The returned value is the flag from an earlier reply.
     */
    private boolean isSetPpassword() {// 支付密码是否设置
        String uriAPI = MyApp.SERVER + "/api/isSetPpassword";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("responseInfo",responseInfo.result);
                try {
                    // A malformed reply or a missing "res" key only prints the exception, leaving
                    // the flag and any pending tapped unchanged.
                    String res= new JSONObject(responseInfo.result).getString("res");
                    if(res.equals("1")){
                        isSetPayPassword= true;
                    }else {
                        isSetPayPassword= false;
                    }
                    // A pending withdraw or security tap belongs to isSetTpassword's reply and is
                    // left alone here.
                    if (tapped == R.id.id_Balance_pay_layout) {
                        tapped = 0;
                        CommonUtils.launchActivity(BalanceActivity.this, isSetPayPassword ? ChangePaySettingActivity.class : SetPayPasswoedActivity.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                // Clears any pending tap, even one the other query owns, because both queries are
                // fired together from onResume.
                tapped = 0;
                Toast.makeText(BalanceActivity.this, "无法连接服务器", Toast.LENGTH_LONG).show();
            }
        });
        return isSetPayPassword;
    }

    /**
     * Same request shape as isSetPpassword, against the trade-password endpoint, and it serves two
     * click targets.
     */
    public boolean isSetTpassword() {
        String uriAPI = MyApp.SERVER + "/api/isSetTpassword";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId",myApp.getFid());
        LogUtils.i("id+password",myApp.getFid());
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("responseInfo",responseInfo.result);
                try {
                    String res= new JSONObject(responseInfo.result).getString("res");
                    if(res.equals("1")){//是否设置交易密码
                        setTpassword= true;
                    }else {
                        setTpassword= false;
                    }
                    if (tapped == R.id.id_Balance_cashbtn || tapped == R.id.id_Balance_SafeSetting_layout) {
                        // Example: after a withdraw tap, res "1" opens WithdrawActivity, and any
                        // other res opens SetTPasswoedActivity whichever row was tapped.
                        Class<?> next = tapped == R.id.id_Balance_cashbtn ? WithdrawActivity.class : SafeSettingActivity.class;
                        // Cleared before launching so a later reply to the same query does not
                        // open a second screen.
                        tapped = 0;
                        CommonUtils.launchActivity(BalanceActivity.this, setTpassword ? next : SetTPasswoedActivity.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                tapped = 0;
                Toast.makeText(BalanceActivity.this, "无法连接服务器", Toast.LENGTH_LONG).show();
            }
        });
        // Logs and returns the flag as it was before this request's reply.
        LogUtils.i("fffffffff",""+setTpassword);
        return setTpassword;
    }

    @Override
    protected void onResume() {
        // Refreshes both flags and the balance whenever the screen returns, for example after a
        // password is set on a launched screen. Because onResume also follows onCreate, the first
        // start sends each request from both methods.
        isSetPpassword();
        isSetTpassword();
        getTotalMoney();
        super.onResume();
    }

    /**
     * Posts userId to getBalance. On res "1" it stores "obj" in total and shows it. On any other
     * res, or a network failure, it shows myApp.getFtotal() without changing total. The value it
     * returns is total before this reply.
     */
    private String getTotalMoney() {
        String uriAPI = MyApp.SERVER + "/api/getBalance";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    if (jo.getString("res").equals("1")) {
                        total = jo.getString("obj");
                        mBalanceTv.setText(total);
                    } else {
                        mBalanceTv.setText(myApp.getFtotal());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                mBalanceTv.setText(myApp.getFtotal());
            }
        });
        return total;
    }

}
