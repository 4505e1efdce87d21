// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), a billing service, written from this app's calls.
package com.alipay.sdk.app;

import android.app.Activity;

/** Alipay as on a phone with no Alipay account: every payment comes back unpaid (cancelled). */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Answers unpaid, in Alipay's result format. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={6001};memo={用户取消};result={}";
    }

    public boolean checkAccountIfExist() {
        return false;
    }
}
