/*
 * Collects the parameters for a WeChat Pay unified order request. create fills every field except
 * sign, which stays null until setSign is called.
 */
package com.ph.gzdc.dcph.model;

import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.MyApp;

/**
 * 微信支付统一下单的参数，字段名即下单接口的参数名
 */
public class PayInfo {

    public String appid;
    public String mch_id;
    public String nonce_str;
    public String sign;
    public String body;
    public String out_trade_no;
    public int total_fee;
    public String spbill_create_ip;
    public String notify_url;
    public String trade_type;

    /**
     * @param orderCode 订单号
     * @param totalFen  订单总价（分）
     * @param ip        终端IP
     */
    public static PayInfo create(String orderCode, int totalFen, String ip) {
        // The order code is used both as out_trade_no and, after the 订单 prefix, as the body. The
        // notify URL is MyApp.SERVER with /api/wxPayNotify appended, and trade_type is always APP.
        PayInfo pi = new PayInfo();
        pi.appid = "YOUR_WX_APP_ID";
        pi.mch_id = "YOUR_WX_PARTNER_ID";
        pi.nonce_str = CommonUtils.create_nonce_str();
        pi.body = "订单" + orderCode;
        pi.out_trade_no = orderCode;
        pi.total_fee = totalFen;
        pi.spbill_create_ip = ip;
        pi.notify_url = MyApp.SERVER + "/api/wxPayNotify";
        pi.trade_type = "APP";
        return pi;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
