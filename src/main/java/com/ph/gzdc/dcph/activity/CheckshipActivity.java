/*
 * Shows shipment tracking in a WebView. A carrier code and tracking number taken from the
 * launching intent's extras become the query of an external tracking page, which loads only when
 * both are present.
 */
package com.ph.gzdc.dcph.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ph.gzdc.dcph.R;

public class CheckshipActivity extends AppCompatActivity implements View.OnClickListener {

    String type;
    String postId;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkship);
        Log.d("devtag", getClass().getSimpleName());
        getDataFromLastActivity();
        init();
    }

    private void getDataFromLastActivity() {
        // The launching intent must carry extras; a null bundle would throw on the next line.
        Bundle bundle = getIntent().getExtras();
        type = bundle.getString("fshipCode");
        postId = bundle.getString("fshipNumber");
    }

    private void init() {
        ImageView imgBack = (ImageView) findViewById(R.id.back_img);
        imgBack.setImageResource(R.drawable.icon_back);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.back_txt);
        title.setText("物流查询系统");
        title.setVisibility(View.VISIBLE);

        // If either value is missing, nothing is loaded and only the title bar and back button
        // show.
        if (type != null && postId != null) { // 物流公司编码和运单号齐全时加载查询页
            // The carrier code and tracking number go in unchanged as the type and postid query
            // parameters.
            String url = "http://m.kuaidi100.com/index_all.html?type=" + type + "&postid=" + postId;
            webView = (WebView) findViewById(R.id.id_dcphCheckShip_webview);
            WebSettings webSettings = webView.getSettings();
            // A wide viewport with overview mode scales the page to fit the screen width.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptEnabled(true);
            webView.loadUrl(url);
        }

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
}
