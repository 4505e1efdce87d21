/*
 * Fetches a URL with a GET request and parses the whole body as one JSON object. Errors from
 * status codes 400 and above, from reading or from parsing are thrown to the caller. The finally
 * block disconnects the connection whether the call returns or throws.
 */
package com.ph.gzdc.dcph.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求返回JSON
 */
public class JsonUtils {

    /**
     * GET请求（支持https），返回解析后的JSONObject
     */
    public static JSONObject getJson(String path) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            // Turns 4xx and 5xx replies into an IOException carrying the code and message, such as
            // "HTTP 404 Not Found".
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8, whatever charset the server declares.
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
