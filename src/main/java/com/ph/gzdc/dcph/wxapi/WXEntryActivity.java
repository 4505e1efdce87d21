/*
 * Top-up screen: the user enters an amount, picks Alipay or WeChat from two generated radio
 * buttons, and pays. For Alipay, it fetches a signed order from the app server and runs the SDK
 * payment on a worker thread, which posts its result to mHandler. For WeChat, it first sends an
 * authorization request, and the SDK returns to this activity through onCreate or onNewIntent.
 * onResp then takes the code, a worker thread exchanges it for an openid, and mHandler asks the
 * server for prepay data and launches WeChat Pay. The amount is kept on the MyApp instance between
 * these steps.
 */
package com.ph.gzdc.dcph.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.JsonUtils;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.utils.PayResult;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler,View.OnClickListener {
    private IWXAPI api;
    private EditText ed_topup_num;
    private Button bt_topup_pay;
    private RadioGroup id_withdraw_radiogroup;
    /**
     * The labels double as tags, and onClick compares mType with these exact strings, so both must
     * change together.
     */
    private String[] type = {"支付宝", "微信"} ;
    /**
     * Null until a radio button is checked; onClick requires it before paying.
     */
    private String mType;
    /**
     * Kept current by the text watcher; it is null until the user types and empty if the field is
     * cleared.
     */
    private String count;//充值金额
    /**
     * The what code for Alipay results in mHandler; 1002 carries the openid.
     */
    private static final int ALIPAY = 1001;
    private MyApp myApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup);
        myApp = (MyApp) getApplication();
        //通过WXAPIFactory工厂，获得IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        // Passes any WeChat response carried by the launching intent to onResp.
        api.handleIntent(getIntent(), this);
        initView();
    }

    private void initView() {
        TextView mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("充值");
        mTitleTv.setVisibility(View.VISIBLE);
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(this);
        ed_topup_num = (EditText) findViewById(R.id.ed_topup_num);
        ed_topup_num.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                count = s.toString().trim();
            }
        });
        bt_topup_pay = (Button) findViewById(R.id.bt_topup_pay);
        bt_topup_pay.setOnClickListener(this);
        id_withdraw_radiogroup = (RadioGroup) findViewById(R.id.id_withdraw_radiogroup);
        // Adds one button per label, so the loop bound of 2 matches the length of type.
        for(int i = 0 ;i< 2;i++){
            RadioButton tempButton = new RadioButton(this);
            tempButton.setButtonDrawable(R.drawable.radio);
            tempButton.setPadding(80, 0, 0, 0);
            tempButton.setText(type[i]);
            tempButton.setTag(type[i]);
            id_withdraw_radiogroup.addView(tempButton,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        id_withdraw_radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the generated id of one of the buttons added above, and its tag
                // gives "支付宝" or "微信".
                RadioButton tempButton = (RadioButton) findViewById(checkedId);
                mType = tempButton.getTag().toString();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, and the api then passes the WeChat response in this
        // new intent to onResp.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq baseReq) {
    }
    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方 法
    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.i("===","resp.errCode---" + baseResp.errCode);
                // Any OK response other than the send-message type is treated as an authorization
                // reply, and the cast assumes the SendAuth request from onClick.
                if (baseResp.getType() != ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    String code = ((SendAuth.Resp) baseResp).code;
                    getOpenID(code);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                break;
            default:
                break;
        }
        // Runs for every error code, including right after the lookup thread starts; that thread
        // still posts to mHandler.
        finish();
    }


    private void getOpenID(final String code) {
        //获取openid
        new Thread() {
            @Override
            public void run() {
                String path = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID" + "&secret=YOUR_WECHAT_APP_SECRET&code=" + code + "&grant_type=authorization_code";
                try {
                    JSONObject jsonObject = JsonUtils.getJson(path);
                    // If JsonUtils returns null, nothing is posted and no payment follows; a
                    // missing "openid" makes getString throw, and the JSONException is caught
                    // below.
                    if (jsonObject != null) {
                        String openid = jsonObject.getString("openid").toString().trim();
                        Message msg = mHandler.obtainMessage();
                        msg.what = 1002;
                        msg.obj = openid;
                        mHandler.sendMessage(msg);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId){
            case R.id.bt_topup_pay :
                // Checks a payment type first, then the amount: "12.5" passes, while "" and "abc"
                // fail to parse and "-3" is negative.
                if(mType != null){
                    if(count != null && isValidAmount(count)){
                        // The server requests read the amount back from MyApp, not from count.
                        myApp.setTopUpCount(ed_topup_num.getText().toString().trim());
                        if(mType.equals("微信")){
                            // Rebuilds api with signature checking on before sending the
                            // authorization request, replacing the instance made in onCreate.
                            regToWx();
                            final SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "wechat_dcph";
                            // The reply comes back through handleIntent to onResp, carrying the
                            // authorization code.
                            api.sendReq(req);
                        }else if(mType.equals("支付宝")){
                            aliPayTopUpPay();
                        }
                    }else{
                        Toast.makeText(this,"请输入正确金额",Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(this, "请选择充值方式", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.back_img :
                finish();
                break;
        }
    }

    // 金额须为不小于0的数字
    private boolean isValidAmount(String text) {
        try {
            return Double.valueOf(text) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    private void regToWx() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Created as a field on the main thread, so handleMessage runs there and can update views and
     * show Toasts for results posted from worker threads.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                //调用支付宝的Handler
                case ALIPAY:
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Records the paid amount in MyApp, then closes both this instance and any
                        // instance that AppManager tracks.
                        myApp.setFtotal(ed_topup_num.getText().toString().trim());
                        Toast.makeText(WXEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        WXEntryActivity.this.finish();
                        AppManager.getAppManager().finishActivity(WXEntryActivity.class);
                    } else if(TextUtils.equals(resultStatus, "8000")){
                        Toast.makeText(WXEntryActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    }else {
                        // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                        Toast.makeText(WXEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1002 :
                    String id = (String) msg.obj;
                    weChatTopUpPay(id);
                    break;
                default:
                    break;
            }
        }
    };

    private void aliPayTopUpPay(){
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());
        params.addBodyParameter("amount", myApp.getTopUpCount());
        params.addBodyParameter("openId", myApp.getOpenid());
        // Posts the user id, the amount and the stored openid; the response body is used unchanged
        // as the order string for the Alipay SDK.
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/getAliPaySignForCharge", params, new RequestCallBack<String>() {

            String payInfo;
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                payInfo = responseInfo.result;

                // PayTask.pay blocks until the payment ends, so it runs on its own thread and
                // hands its raw result string to mHandler as ALIPAY.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(WXEntryActivity.this);
                        String result = alipay.pay(payInfo, true);
                        Log.i("支付宝支付结果",result);
                        Message msg = new Message();
                        msg.what = ALIPAY;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(WXEntryActivity.this, "访问网络失败" + s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void weChatTopUpPay(String id){
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());
        params.addBodyParameter("amount", myApp.getTopUpCount());
        params.addBodyParameter("openId", id);
        // Sends the openid fetched in getOpenID rather than the one stored in MyApp.
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/singleUnifiedForCharge", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                try {
                    JSONObject jo = new JSONObject(stringResponseInfo.result);
                    // When the response has a non-null "msg", that message is shown and no payment
                    // starts; otherwise every field read below must be present, or getString
                    // throws and the JSONException is only printed.
                    if(!jo.isNull("msg")){
                        Toast.makeText(WXEntryActivity.this, jo.getString("msg") + "非正式签名", Toast.LENGTH_LONG).show();
                    }else{
                        PayReq  req = new PayReq();
                        // Maps the server's keys onto PayReq, e.g. "package" into packageValue and
                        // "paySign" into sign; the WeChat Pay result goes to WXPayEntryActivity,
                        // not here.
                        req.appId            = "YOUR_WECHAT_APP_ID";
                        req.partnerId        = "YOUR_WECHAT_PARTNER_ID";
                        req.prepayId         =  jo.getString("prepay_id");
                        req.nonceStr         =  jo.getString("nonceStr");
                        req.timeStamp        = jo.getString("timeStamp");
                        req.packageValue    =  jo.getString("package");
                        req.sign            = jo.getString("paySign");
                        // Saved before sendReq, so it is recorded whether or not the payment
                        // completes.
                        myApp.setFtotal(ed_topup_num.getText().toString().trim());
                        api.sendReq(req);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(WXEntryActivity.this, "访问网络失败" , Toast.LENGTH_SHORT).show();
            }
        });
    }

}
