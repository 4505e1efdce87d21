/*
 * Collects static helpers for input checks, keyboard and image handling, and the client side of
 * the WeChat Pay flow. payInfoParams turns a PayInfo into a sorted map; getSign signs that map,
 * and payInfoToXML serialises it together with pi.sign. httpsRequestToXML sends the XML and
 * flattens the reply into a map. Both signature methods share sign, which joins non-empty entries
 * in key order, appends the API key and returns the upper-case MD5. pi.sign must be set from
 * getSign before payInfoToXML runs, because the XML reads that field.
 */
package com.ph.gzdc.dcph.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ph.gzdc.dcph.model.PayInfo;
import com.ph.gzdc.dcph.model.PayreqInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 通用工具
 */
public class CommonUtils {

    /** 微信支付商户平台的API密钥 */
    private static final String WX_API_KEY = "YOUR_WX_API_KEY";

    /**
     * Eleven digits, starting with 1 and then 3 to 9: 13900000000 matches, while 12900000000 does
     * not.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * 启动一个Activity（无参数）
     */
    public static void launchActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    /**
     * 是否为11位大陆手机号
     */
    public static boolean isMobileNum(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /**
     * 是否为邮箱地址
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * 隐藏软键盘
     */
    public static void hideSoftKeybord(Activity activity) {
        View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view's window token is used, so the keyboard is still
        // hidden for this window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 读取图片文件
     */
    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 把图片压缩为不超过maxSize KB的JPEG并写入outPath
     */
    public static void compressAndGenImage(Bitmap image, String outPath, int maxSize) throws IOException {
        // A null bitmap, for example from a failed decode in getBitmap, is reported as IOException
        // here rather than failing at compress.
        if (image == null) {
            throw new IOException("no image to compress for " + outPath);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, os);
        // Steps quality down by 10 until the size in whole KB is at most maxSize, stopping at 10
        // even if the image is still too large. Integer division means 100.9 KB passes a maxSize
        // of 100.
        while (os.size() / 1024 > maxSize && quality > 10) {
            // reset discards the previous attempt, so the buffer holds only the latest encoding.
            os.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, os);
        }
        File out = new File(outPath);
        // Creates any missing parent directories; a bare file name has no parent and nothing is
        // created.
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(out);
        try {
            os.writeTo(fos);
        } finally {
            fos.close();
        }
    }

    /**
     * 本机的IPv4地址
     */
    public static String getLocalIpAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Keeps the first non-loopback address with a 4-byte form, which is IPv4;
                    // interface order decides which one wins when there are several.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loopback text is returned when no address is found or when enumeration throws.
        return "127.0.0.1";
    }

    /**
     * 随机字符串（32位）
     */
    public static String create_nonce_str() {
        // A random UUID without its four hyphens leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 统一下单参数的签名：参数按名排序，拼上API密钥后取MD5（大写）
     */
    public static String getSign(PayInfo pi) {
        // The map does not contain sign itself, so the signature is never computed over its own
        // value.
        return sign(payInfoParams(pi));
    }

    /**
     * 调起支付参数的签名
     */
    public static String getReqSign(PayreqInfo info) {
        // The TreeMap supplies the key order that sign needs: appid, noncestr, package, partnerid,
        // prepayid, timestamp.
        Map<String, String> params = new TreeMap<>();
        params.put("appid", info.appid);
        params.put("partnerid", info.partnerid);
        params.put("prepayid", info.prepayid);
        // The key is "package" while the field is packageValue.
        params.put("package", info.packageValue);
        params.put("noncestr", info.noncestr);
        params.put("timestamp", info.timestamp);
        return sign(params);
    }

    /**
     * 统一下单参数转为xml
     */
    public static String payInfoToXML(PayInfo pi) {
        Map<String, String> params = payInfoParams(pi);
        // sign is added after signing, so it enters the XML but not the signed text. Since the map
        // is a TreeMap, it is written between out_trade_no and spbill_create_ip.
        params.put("sign", pi.sign);
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null fields are left out entirely rather than written as empty elements.
            if (e.getValue() != null) {
                // & is escaped first so the ampersands produced by the later replacements are not
                // escaped again; a<b becomes a&lt;b.
                String value = e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                sb.append('<').append(e.getKey()).append('>').append(value).append("</").append(e.getKey()).append('>');
            }
        }
        return sb.append("</xml>").toString();
    }

    /**
     * 以https发送xml，返回应答xml的各字段；失败时返回 return_code=FAIL，return_msg为错误信息
     */
    public static Map<String, String> httpsRequestToXML(String requestUrl, String method, String output) {
        Map<String, String> map = new HashMap<>();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            // A null body sends the request with no output, as for a GET.
            if (output != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(output.getBytes("UTF-8"));
                os.close();
            }
            int code = conn.getResponseCode();
            // Status 400 and above becomes an exception, so an error page is never parsed as XML.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            in.close();
            conn.disconnect();
            // Only direct children of the root are read. Each element's text becomes the value,
            // and a repeated name keeps the last one.
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    map.put(node.getNodeName(), node.getTextContent());
                }
            }
        } catch (Exception e) {
            // Partial results are discarded, so a failure map holds only the two FAIL fields.
            map.clear();
            map.put("return_code", "FAIL");
            // Some exceptions carry no message; toString then gives at least the class name.
            map.put("return_msg", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return map;
    }

    private static Map<String, String> payInfoParams(PayInfo pi) {
        Map<String, String> params = new TreeMap<>();
        params.put("appid", pi.appid);
        params.put("mch_id", pi.mch_id);
        params.put("nonce_str", pi.nonce_str);
        params.put("body", pi.body);
        params.put("out_trade_no", pi.out_trade_no);
        // total_fee is the only field converted to text here; the others are taken as they are.
        params.put("total_fee", String.valueOf(pi.total_fee));
        params.put("spbill_create_ip", pi.spbill_create_ip);
        params.put("notify_url", pi.notify_url);
        params.put("trade_type", pi.trade_type);
        return params;
    }

    private static String sign(Map<String, String> sortedParams) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sortedParams.entrySet()) {
            // Entries with null or empty values are skipped and do not appear in the signed text.
            if (e.getValue() != null && e.getValue().length() > 0) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        // The key comes last and is outside the sort: {appid=A, body=B} gives appid=A&body=B&key=
        // followed by the key.
        sb.append("key=").append(WX_API_KEY);
        // MD5Util returns lower-case hex, so the result is upper-cased here.
        return MD5Util.getMD5(sb.toString()).toUpperCase();
    }
}
