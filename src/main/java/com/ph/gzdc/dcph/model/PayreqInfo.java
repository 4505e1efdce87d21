/*
 * Holds the fields used to start a payment in the WeChat client. create sets appid, partnerid and
 * packageValue itself and takes the prepay id, nonce and timestamp from the caller.
 */
package com.ph.gzdc.dcph.model;

/**
 * 调起微信支付的参数，用于生成支付请求的签名
 */
public class PayreqInfo {

    public String appid;
    public String partnerid;
    public String prepayid;
    public String packageValue;
    public String noncestr;
    public String timestamp;

    public static PayreqInfo create(String prepayId, String nonceStr, String timeStamp) {
        PayreqInfo info = new PayreqInfo();
        info.appid = "YOUR_WX_APP_ID";
        info.partnerid = "YOUR_WX_PARTNER_ID";
        info.prepayid = prepayId;
        info.packageValue = "Sign=WXPay";
        info.noncestr = nonceStr;
        info.timestamp = timeStamp;
        return info;
    }
}
