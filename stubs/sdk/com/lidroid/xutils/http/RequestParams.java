// Stand-in for xUtils 2 (com.lidroid.xutils.http.RequestParams), written from this app's calls.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Body parameters of a request. Sent form-urlencoded (UTF-8), or as multipart/form-data once a
 * File has been added.
 */
public class RequestParams {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final List<String[]> texts = new ArrayList<>();
    private final List<Object[]> files = new ArrayList<>();
    private final String boundary = "----xutils" + Long.toHexString(System.nanoTime());

    public void addBodyParameter(String name, String value) {
        texts.add(new String[]{name, value == null ? "" : value});
    }

    public void addBodyParameter(String name, File file) {
        files.add(new Object[]{name, file});
    }

    /** The Content-Type header for {@link #writeTo}. */
    public String getContentType() {
        if (files.isEmpty()) {
            return "application/x-www-form-urlencoded; charset=UTF-8";
        }
        return "multipart/form-data; boundary=" + boundary;
    }

    /** Writes the request body. */
    public void writeTo(OutputStream out) throws IOException {
        if (files.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String[] t : texts) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(t[0], "UTF-8")).append('=').append(URLEncoder.encode(t[1], "UTF-8"));
            }
            out.write(sb.toString().getBytes(UTF8));
            return;
        }
        for (String[] t : texts) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + t[0]
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes(UTF8));
            out.write(t[1].getBytes(UTF8));
            out.write("\r\n".getBytes(UTF8));
        }
        for (Object[] f : files) {
            File file = (File) f[1];
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0]
                    + "\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes(UTF8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
    }
}
