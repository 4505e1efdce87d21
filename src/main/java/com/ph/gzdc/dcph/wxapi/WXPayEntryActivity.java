/*
 * Displays the outcome of a WeChat Pay request launched elsewhere in the app. The SDK delivers the
 * result through onCreate or onNewIntent to handleIntent, and onResp writes a success, failure or
 * cancel message into resultTv. Leaving by the back image or the back key finishes this screen
 * through AppManager. After a success, it also finishes the ConfirmPay, ConfirmOrder and
 * ShoppingCart screens, so they do not stay on the back stack.
 */
package com.ph.gzdc.dcph.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.activity.ConfirmOrder;
import com.ph.gzdc.dcph.activity.ConfirmPay;
import com.ph.gzdc.dcph.activity.ShoppingCart;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI api;

    private TextView resultTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        // Registered so that the back handlers can finish it through AppManager.
        AppManager.getAppManager().addActivity(this);
        TextView title = (TextView) findViewById(R.id.title_tv);
        title.setVisibility(View.VISIBLE);
        title.setText("支付结果");
        ImageView imageback = (ImageView) findViewById(R.id.back_img);
        imageback.setVisibility(View.VISIBLE);
        imageback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Detects success by comparing the displayed text with the exact string onResp
                // sets, so the two must change together.
                if (resultTv.getText().equals("支付结果：支付成功")) {
                    AppManager.getAppManager().finishActivity(ConfirmPay.class);
                    AppManager.getAppManager().finishActivity(ConfirmOrder.class);
                    AppManager.getAppManager().finishActivity(ShoppingCart.class);
                }
                AppManager.getAppManager().finishActivity(WXPayEntryActivity.this);
            }
        });
        // Looked up before handleIntent below, since handleIntent may call onResp, which writes to
        // this view.
        resultTv = (TextView) findViewById(R.id.id_Pay_result);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity; the text check still works because
        // the view exists until the activity is destroyed.
        super.onBackPressed();
        if (resultTv.getText().equals("支付结果：支付成功")) {
            AppManager.getAppManager().finishActivity(ConfirmPay.class);
            AppManager.getAppManager().finishActivity(ConfirmOrder.class);
            AppManager.getAppManager().finishActivity(ShoppingCart.class);
        }
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtils.i("asf", "asd");
        // Handles only pay responses; other response types leave the text unchanged.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {//成功
                resultTv.setText("支付结果：支付成功");
            } else if (resp.errCode == -1) {
                resultTv.setText("支付结果：支付失败");
            } else {
                resultTv.setText("支付结果：支付取消");
            }
        }
    }
}
