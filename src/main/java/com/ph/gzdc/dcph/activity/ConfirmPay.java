/*
 * Checkout screen that shows the delivery address and order totals passed in the launching intent,
 * then takes payment by one of three routes chosen by flagPayWay. The routes are a WeChat Pay
 * request built from a locally signed unified order, the Alipay SDK fed with an order string
 * fetched from the app server, or a wallet balance payment posted to the app server with a hashed
 * payment password. onCreate reads the extras before init so the labels and amount can be filled.
 * The server check for a payment password runs on create and again on every resume, and stores its
 * answer in isSetPayPassword for the wallet branch of onClick. Network callbacks and a Handler
 * bring results back to the main thread, where a successful wallet or Alipay payment closes this
 * screen together with the order and cart screens through AppManager.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.ph.gzdc.dcph.model.AddressItem;
import com.ph.gzdc.dcph.model.PayInfo;
import com.ph.gzdc.dcph.model.PayreqInfo;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MD5Util;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.utils.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收银台
 */

public class ConfirmPay extends Activity implements View.OnClickListener {
    /**
     * Created once in onCreate with the app id, and used by both the Req path and wxPay to hand a
     * PayReq to the WeChat client.
     */
    private IWXAPI api; // 微信支付的构造
    // 获取订单信息
    AddressItem addressItem;
    // 从订单列表传过来的数据
    double price = -1;// 从购物车传过来的商品价格总和
    /**
     * A value of -1 means no amount arrived; init fills the price labels only when both price and
     * fare are at least zero.
     */
    double fare = -1;// 从购物车传过来邮费
    /**
     * Used as an index into payIconRes and paytxt, so it must be 0, 1 or 2; any other value makes
     * init throw ArrayIndexOutOfBoundsException.
     */
    int flagPayWay = 0;// 0-微信支付；1支付宝支付；2钱包支付
    int[] payIconRes = {R.drawable.icon_weixin, R.drawable.icon_zhifubao, R.drawable.ic_launcher};
    String[] paytxt = {"微信支付", "支付宝支付", "零钱支付"};
    String fid;// 从订单列表传过来的订单ID
    /**
     * Used as the order code for the WeChat unified order and the wallet payfor request, while fid
     * is what the Alipay sign request sends.
     */
    String forderCode;// 从订单列表传过来的订单ID
    /**
     * Written by the isSetPpassword callback and read when the wallet option is submitted, to
     * choose between the password dialog and SetPayPasswoedActivity; it stays false until a
     * response with res equal to "1" arrives.
     */
    private boolean isSetPayPassword;
    // 支付密码输入框的当前内容
    private String pwdString;

    // 界面控件
    TextView txtPayTxt;
    ImageView imgPayIcon;
    Button submit;
    TextView txtCode, txtName, txtPhone, txtAddress;
    TextView txtPrice, txtFare, txtSum;

    private MyApp myApp;

    @Override
    protected void onResume() {

        // Re-queries on each resume, so after returning from SetPayPasswoedActivity the wallet
        // branch sees the new state once the response lands.
        isSetPpassword();
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_pay);
        myApp = (MyApp) getApplication();
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");// 微信支付的构造

        // Registering here lets AppManager close this screen by class after a successful payment,
        // as changePay and mHandler do.
        AppManager.getAppManager().addActivity(this);
        initTitleBar();
        // Must run before init, which reads flagPayWay, addressItem, price and fare to fill the
        // views.
        getDataFromLastActivity();
        isSetPpassword();
        init();
    }

    // 从前一界面获取数据
    private void getDataFromLastActivity() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            addressItem = (AddressItem) bundle.getSerializable("addressItem");
            fid = bundle.getString("fid");
            forderCode = bundle.getString("forderCode");
            // Bundle.getDouble returns 0.0 for a missing key, so the -1 default survives only when
            // the intent carries no extras at all.
            price = bundle.getDouble("price");
            fare = bundle.getDouble("fare");
            // getInt likewise falls back to 0 for a missing key, which selects WeChat Pay.
            flagPayWay = bundle.getInt("flagPayWay");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands this activity back to AppManager, which registered it in onCreate.
        AppManager.getAppManager().finishActivity(this);
    }

    // 初始化控件
    private void init() {
        imgPayIcon = (ImageView) findViewById(R.id.id_dcphConfirmPay_payIcon);
        txtPayTxt = (TextView) findViewById(R.id.id_dcphConfirmPay_payTxt);
        imgPayIcon.setImageResource(payIconRes[flagPayWay]);
        txtPayTxt.setText(paytxt[flagPayWay]);

        submit = (Button) findViewById(R.id.id_dcphConfirmPay_submit);
        submit.setOnClickListener(this);

        txtName = (TextView) findViewById(R.id.id_dcphConfirmPay_name);
        txtPhone = (TextView) findViewById(R.id.id_dcphConfirmPay_phone);
        txtCode = (TextView) findViewById(R.id.id_dcphConfirmPay_code);
        txtAddress = (TextView) findViewById(R.id.id_dcphConfirmPay_adress);

        txtPrice = (TextView) findViewById(R.id.id_dcphConfirmPay_price);
        txtFare = (TextView) findViewById(R.id.id_dcphConfirmPay_fare);
        txtSum = (TextView) findViewById(R.id.id_dcphConfirmPay_sum);

        if (addressItem != null) {
            txtName.setText("收件人：" + addressItem.getName());
            txtPhone.setText("手机号:" + addressItem.getPhone());
            txtCode.setText("邮箱" + addressItem.getCode());
            txtAddress.setText("地址" + addressItem.getProvince() + addressItem.getCity() + addressItem.getArea()
                    + addressItem.getDetailAddress());
        }

        // Both amounts must be non-negative, otherwise the labels keep their layout text; e.g.
        // price 12.5 and fare 6 put the changeDouble form of 18.5 in the sum label and on the
        // button.
        if (price >= 0 && fare >= 0) {
            txtPrice.setText("￥" + MathUtil.changeDouble(price));
            txtFare.setText("￥" + MathUtil.changeDouble(fare));
            txtSum.setText("￥" + MathUtil.changeDouble(price + fare));
            submit.setText("确认支付" + MathUtil.changeDouble(price + fare) + "元");
        }

    }

    private void initTitleBar() {
        // 返回按钮
        ImageView imgBack = (ImageView) findViewById(R.id.back_img);
        imgBack.setImageResource(R.drawable.icon_back);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);

        TextView txtBack = (TextView) findViewById(R.id.back_txt);
        txtBack.setText("收银台");
        txtBack.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.id_dcphConfirmPay_submit:
                if (price < 0 && fare < 0) {
                    Toast.makeText(ConfirmPay.this, "未知错误", Toast.LENGTH_SHORT).show();
                    break;
                }
                switch (flagPayWay) {
                    case 0:

                        // 0.00格式
                        DecimalFormat df = new DecimalFormat("######0.00");

                        // 不保留小数点
                        Float amount = Float.parseFloat(com.ph.gzdc.dcph.utils.MathUtil
                                .changeDouble(price + fare));
                        // Converts yuan to the integer smallest unit the unified order takes: if
                        // changeDouble yields 18.5, df formats it as 18.50 and removing the dot
                        // gives 1850; the fixed two decimals make this the same as multiplying by
                        // 100.
                        int total = Integer.parseInt(df.format(amount).replace(".", ""));

                        pay(forderCode, total);
                        break;
                    case 1:
                        // The Alipay route needs only fid; the amount comes from the order string
                        // the server returns.
                        aliPay();
                        break;
                    case 2:
                        // isSetPayPassword reflects the last finished server check; with no
                        // password set, the user is sent to SetPayPasswoedActivity, and onResume
                        // checks again on return.
                        if (isSetPayPassword) {

                            final AlertDialog dialog = new AlertDialog.Builder(ConfirmPay.this).create();
                            View view = LayoutInflater.from(ConfirmPay.this).inflate(R.layout.item_pay_password, null, false);
                            final EditText ed_pay_item_password = (EditText) view.findViewById(R.id.ed_pay_item_password);
                            ed_pay_item_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            Button bt_item_sure = (Button) view.findViewById(R.id.bt_item_sure);
                            Button bt_item_canel = (Button) view.findViewById(R.id.bt_item_canel);
                            dialog.setView(view);
                            dialog.show();

                            // Keeps pwdString in step with the field so the confirm button can
                            // reject an empty entry; trimming makes an entry of only spaces count
                            // as empty.
                            ed_pay_item_password.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    ConfirmPay.this.pwdString = s.toString().trim();
                                }
                            });

                            bt_item_sure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (pwdString != null && pwdString.length() > 0) {
                                        // Reads the text again with the same trim, so the value
                                        // sent matches pwdString; the dialog closes before the
                                        // server answers, and the outcome appears only as a Toast.
                                        changePay(ed_pay_item_password.getText().toString().trim());
                                        dialog.dismiss();
                                    } else {
                                        Toast.makeText(ConfirmPay.this, "请输入密码", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            bt_item_canel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            CommonUtils.launchActivity(this, SetPayPasswoedActivity.class);
                        }
                        break;
                    default:
                        break;
                }

                break;
            case R.id.back_img:
                finish();
                break;
            default:
                break;
        }
    }

    //判断是否设置支付密码   true   设置了支付密码
    private boolean isSetPpassword() {
        String uriAPI = MyApp.SERVER + "/api/isSetPpassword";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        // myApp.getFid() identifies the signed-in user for this request and for payfor.
        params.addBodyParameter("userId", myApp.getFid());
        HttpRequest.HttpMethod httpMethod = HttpRequest.HttpMethod.POST;
        http.send(httpMethod, uriAPI, params, new RequestCallBack<String>() {
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("responseInfo", responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // Only res equal to "1" counts as set and any other value sets false, while a
                    // body that is not JSON or lacks res throws JSONException and leaves the
                    // previous value untouched.
                    if (jsonObject.getString("res").equals("1")) {
                        isSetPayPassword = true;
                    } else {
                        isSetPayPassword = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A failed request is treated as no password, which on submit sends the user to
                // the set-password screen.
                isSetPayPassword = false;
                Toast.makeText(ConfirmPay.this, "无法连接服务器", Toast.LENGTH_LONG).show();

            }

        });
        return isSetPayPassword;
    }

    //进行余额支付
    private void changePay(String pwd) {
        // Only the MD5 of the password with a fixed suffix appended is placed in the request, so
        // the comparison matches only if the server hashes with the same suffix.
        pwd = MD5Util.getMD5(pwd + "PASSWORD_SALT_PLACEHOLDER");
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("ppassword", pwd);
        params.addBodyParameter("userId", myApp.getFid());
        // The amount is the changeDouble string of price + fare, the same figure shown on the
        // submit button.
        params.addBodyParameter("amount", MathUtil.changeDouble(price + fare));
        params.addBodyParameter("orderCode", forderCode);
        String uriApi = MyApp.SERVER + "/api/payfor";
        HttpRequest.HttpMethod httpMethod = HttpRequest.HttpMethod.POST;
        http.send(httpMethod, uriApi, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    if (jo.getString("res").equals("1")) {
                        Toast.makeText(ConfirmPay.this, "支付成功", Toast.LENGTH_LONG).show();
                        // finish closes this instance, then the AppManager calls close the
                        // confirm-order and cart screens so the user leaves the whole purchase
                        // flow.
                        ConfirmPay.this.finish();
                        AppManager.getAppManager().finishActivity(ConfirmPay.class);
                        AppManager.getAppManager().finishActivity(ConfirmOrder.class);
                        AppManager.getAppManager().finishActivity(ShoppingCart.class);
                        // Keeps the cached wallet balance in step without a refetch: with 100.0
                        // stored and a payment of 18.5, the new value is the string "81.5".
                        myApp.setFtotal(Double.valueOf(myApp.getFtotal()) - (price + fare) + "");
                    } else {
                        // On a refusal the server's baseMsg is shown and the screen stays open for
                        // another attempt.
                        Toast.makeText(ConfirmPay.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(ConfirmPay.this, "无法连接服务器", Toast.LENGTH_LONG).show();
            }

        });
    }

    private void pay(String forderCode, int total) {
        // The device's local IP goes into PayInfo together with the order code and the total in
        // the smallest unit.
        String ip = CommonUtils.getLocalIpAddress(this);
        // 参数订单号 订单号fid 订单总价格 ip地址
        PayInfo pi = PayInfo.create(forderCode, total, ip);
        // 生成签名
        String sign = null;
        try {
            // If signing throws, the trace is printed and sign stays null, which is still set on
            // pi and serialized.
            sign = CommonUtils.getSign(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The XML is then built from the signed PayInfo, with doubled underscores collapsed and
        // CDATA wrappers removed, before Req posts it.
        pi.setSign(sign);
        // 生成xml字符串
        String xml = CommonUtils.payInfoToXML(pi).replace("__", "_").replace("<![CDATA[", "").replace("]]>", "");
        // 执行异步任务
        new Req(xml, pi).execute();
    }

    /**
     * A second WeChat route in which the app server performs the unified order: it posts the user
     * and order ids and copies the returned prepay id, nonce, timestamp, package and signature
     * straight into a PayReq.
     */
    private void wxPay(String userId, String orderId) {

        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();

        Log.i("支付参数获取fid", userId + "    " + orderId);
        params.addBodyParameter("openId", userId);// 参数
        params.addBodyParameter("orderId", orderId);// 参数

        String uri = MyApp.SERVER + "/api/singleUnified";
        HttpRequest.HttpMethod httpMethod = HttpRequest.HttpMethod.POST;
        http.send(httpMethod, uri, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("支付参数获取", responseInfo.result);
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    // A response without msg, or with msg null, is treated as success; otherwise
                    // msg is shown to the user and no request is sent.
                    if (jo.isNull("msg")) {
                        PayReq req = new PayReq();
                        req.appId = "YOUR_WX_APP_ID";
                        req.partnerId = "YOUR_WX_PARTNER_ID";

                        req.prepayId = jo.getString("prepay_id");
                        req.nonceStr = jo.getString("nonceStr");
                        req.timeStamp = jo.getString("timeStamp");
                        req.packageValue = jo.getString("package");
                        req.sign = jo.getString("paySign");

                        api.sendReq(req);
                    } else {
                        Toast.makeText(ConfirmPay.this, jo.getString("msg"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(ConfirmPay.this, "访问网络失败", Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void aliPay() {
        // 向服务端获取支付宝支付所需要的参数
        request2getAliParameter();
    }

    // 支付宝 要用的 Handler 和 返回数据类型
    // 消息响应
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created on the main thread with the activity, so this runs there and may show Toasts
            // and finish; only SDK_PAY_FLAG is acted on, and other codes such as SDK_CHECK_FLAG
            // reach the default branch.
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // PayResult parses the raw string returned by PayTask.pay and exposes its
                    // resultStatus.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(ConfirmPay.this, "支付成功", Toast.LENGTH_SHORT).show();
                        finish();
                    /*返回首页*/
                        AppManager.getAppManager().finishActivity(ConfirmPay.class);
                        AppManager.getAppManager().finishActivity(ConfirmOrder.class);
                        AppManager.getAppManager().finishActivity(ShoppingCart.class);
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败 “8000” 代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，
                        // 最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(ConfirmPay.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(ConfirmPay.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 支付宝支付
     */
    private static final int SDK_PAY_FLAG = 1;

    private static final int SDK_CHECK_FLAG = 2;

    /**
     * 验证是否可以进行支付
     *
     * @param view
     */
    public void check(View view) {
        // Runs PayTask.checkAccountIfExist on a new thread and posts its boolean to mHandler under
        // SDK_CHECK_FLAG.
        final Runnable checkRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(ConfirmPay.this);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();
                Message msg = new Message();
                msg.what = SDK_CHECK_FLAG;
                msg.obj = isExist;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();

    }

    private void request2getAliParameter() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();

        // Sends fid, not forderCode, as orderId; the whole response body is then used unchanged as
        // the Alipay order string.
        Log.i("支付参数获取fid", fid);
        params.addBodyParameter("orderId", fid);// 参数

        String uri = MyApp.SERVER + "/api/getAliPaySign";
        HttpRequest.HttpMethod httpMethod = HttpRequest.HttpMethod.POST;
        http.send(httpMethod, uri, params, new RequestCallBack<String>() {
                    // Holds the server body so the payment Runnable created in onSuccess can read
                    // it from its own thread.
                    String payInfo;
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.i("支付参数获取", responseInfo.result);
                        payInfo = responseInfo.result;
                        /**
                         * 完整的符合支付宝参数规范的订单信息
                         */

                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                // 构造PayTask 对象
                                PayTask alipay = new PayTask(ConfirmPay.this);
                                // 调用支付接口，获取支付结果
                                String result = alipay.pay(payInfo, true);
                                Log.i("支付宝支付结果", result);
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                // PayTask.pay returns only when the payment flow ends, so it runs
                                // here off the main thread, and its result string travels back
                                // through mHandler to be shown.
                                mHandler.sendMessage(msg);
                            }
                        };

                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();

                    }

                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(ConfirmPay.this, "访问网络失败" + s, Toast.LENGTH_SHORT).show();
                    }

                }
        );
    }

    /**
     * Posts the signed XML to the WeChat unified order endpoint off the main thread, then on the
     * main thread turns the returned prepay id into a client PayReq; doInBackground fills map
     * before onPostExecute reads it.
     */
    class Req extends AsyncTask<Object, Object, Object> {
        String xml;
        PayInfo pi;
        Map<String, String> map;

        public Req(String xml, PayInfo pi) {
            this.xml = xml;
            this.pi = pi;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // 调用的统一下单接口
            map = CommonUtils.httpsRequestToXML("https://api.mch.weixin.qq.com/pay/unifiedorder", "POST", xml);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // A return_code of SUCCESS means the call itself went through; a return_msg other than
            // OK, or a result_code other than SUCCESS, stops with a message, and each of those
            // checks passes when its key is absent.
            String return_code = map.get("return_code");
            if (return_code != null && return_code.equals("SUCCESS")) {
                String return_msg = map.get("return_msg");
                String result_code = map.get("result_code");
                LogUtils.i("return_code+return_msg", return_code + "\n" + return_msg);

                if (return_msg != null && !return_msg.equals("OK")) {
                    Toast.makeText(ConfirmPay.this, "cuowu1", Toast.LENGTH_LONG).show();

                } else if (result_code != null && !result_code.equals("SUCCESS")) {
                    Toast.makeText(ConfirmPay.this, map.get("err_code_des"), Toast.LENGTH_LONG).show();
                } else {
                    String prepay_Id = map.get("prepay_id");
                    LogUtils.i("prepay_Id", prepay_Id);
                    PayReq req = new PayReq();
                    req.appId = "YOUR_WX_APP_ID";
                    req.partnerId = "YOUR_WX_PARTNER_ID";
                    req.prepayId = prepay_Id;
                    String nonceStr = CommonUtils.create_nonce_str();
                    req.nonceStr = nonceStr;

                    // The timestamp is in whole seconds: e.g. 12345678 ms becomes 12345.
                    Long tsLong = System.currentTimeMillis() / 1000;
                    String ts = tsLong.toString();
                    req.timeStamp = ts;
                    // package的签名
                    req.packageValue = "Sign=WXPay";

                    // The client-side signature covers the prepay id, nonce and timestamp already
                    // set on req, so these must be the same values; a signing exception leaves
                    // req.sign null.
                    PayreqInfo preqi = PayreqInfo.create(prepay_Id, nonceStr, ts);
                    String reqsign = null;
                    try {
                        reqsign = CommonUtils.getReqSign(preqi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    req.sign = reqsign;
                    api.sendReq(req);

                }
            } else {
                // When return_code is missing or not SUCCESS, the returned return_msg is shown and
                // no request reaches the WeChat client.
                Toast.makeText(ConfirmPay.this, map.get("return_msg"), Toast.LENGTH_LONG).show();
            }
        }

    }

}
