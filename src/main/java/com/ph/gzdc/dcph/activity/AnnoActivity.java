/*
 * Shows one platform announcement whose id arrives in the launching intent. The id is posted to
 * the server, the reply's obj field is parsed into an AnnoItem, and its title, formatted creation
 * time and HTML content go into the views. The activity registers with AppManager when created and
 * asks it to finish the activity on destroy.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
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

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

public class AnnoActivity extends Activity implements View.OnClickListener {

    private String annoId;
    private WebView webView;
    private TextView txtTitle;
    private TextView txtTime;

    private AnnoItem anno;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anno);
        Log.d("caowei", getClass().getSimpleName());

        // Registered here and removed again in onDestroy through the same manager.
        AppManager.getAppManager().addActivity(this);
        initTitleBar();
        init();

    }

    private void getDataFromLastActivity() {
        Intent intent = getIntent();
        // Null when the intent has no annoId extra; init then skips the request, and the screen
        // keeps its layout defaults.
        annoId = intent.getStringExtra("annoId");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * Reads the intent first, and sends the request only after the views are found, because the
     * response callback writes to them.
     */
    private void init() {
        getDataFromLastActivity();

        webView = (WebView) findViewById(R.id.id_dcphAnno_webview);
        txtTitle = (TextView) findViewById(R.id.id_dcphAnno_title);
        txtTime = (TextView) findViewById(R.id.id_dcphAnno_time);

        if (annoId != null) {
            request2Anno();
        }
    }

    private void initTitleBar() {
        ImageView imgBack = (ImageView) findViewById(R.id.back_img);
        imgBack.setImageResource(R.drawable.icon_back);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);

        TextView txtBack = (TextView) findViewById(R.id.back_txt);
        txtBack.setText("平台公告");
        txtBack.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.back_img:
                finish();
                break;
        }
    }

    private void request2Anno() {
        String uriAPI = MyApp.SERVER + "/api/getAnnouncementById";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        // The id is posted as a body parameter. A network failure is ignored, so the views stay
        // empty.
        params.addBodyParameter("id", annoId);
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("获取平台", responseInfo.result);
                paserJson(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    private void paserJson(String responseInfo) {
        try {
            JSONObject obj = new JSONObject(responseInfo);
            // Every field is required: a missing obj or field throws JSONException, which shows a
            // parse-failure toast instead of the announcement.
            JSONObject objAn = obj.getJSONObject("obj");
            String id = objAn.getString("fid");
            String title = objAn.getString("ftitle");
            String content = objAn.getString("fcontent");
            // fcreatTime is read as milliseconds since the epoch and formatted in showWebView in
            // the device's default time zone.
            long creatTime = objAn.getLong("fcreatTime");
            anno = new AnnoItem(id, title, content, creatTime);

            showWebView(anno);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void showWebView(AnnoItem anno) {
        if (anno != null) {
            txtTitle.setText(anno.getTitle());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = sdf.format(anno.getCreatTime());
            txtTime.setText(date);

            // The content is inserted as raw HTML inside a body element and loaded as UTF-8
            // text/html.
            String html = "<html><body>" + anno.getContent() + "</body></html>";

            //"text/html","utf-8"指定加载内容类型与编码方式
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
        }
    }


    /**
     * Holds the parsed fields of one announcement; created by paserJson and read by showWebView.
     */
    private class AnnoItem {
        String id;      //主键
        String title;   //标题
        String content; //内容

        long creatTime; //创建时间（毫秒）

        public AnnoItem(String id, String title, String content, long creatTime) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.creatTime = creatTime;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public long getCreatTime() {
            return creatTime;
        }

    }

}
