/*
 * Shows one upcoming advert entry fetched by the id passed under the idd extra. onCreate reads the
 * id, init binds the title bar and detail views, and getData posts the id and fills those views
 * from the reply; init must run first because the callback writes into the bound fields.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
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
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.utils.MyApp;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼货预告详情：显示一个即将开始的档期（广告）
 */
public class EventActivity extends Activity {
    private String advertId;
    private TextView titleTv;
    private ImageView img;
    private TextView startTv;
    private TextView endTv;
    private TextView infoTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // advertId stays null when the Activity is started without extras; getData still sends
            // the request.
            advertId = bundle.getString("idd");
        }
        init();
        getData();
    }

    /**
     * Sets up the shared title bar: caption, visible back arrow, and a click that closes this
     * screen.
     */
    private void init() {
        TextView backTxt = (TextView) findViewById(R.id.back_txt);
        backTxt.setText("档期预告");
        backTxt.setVisibility(View.VISIBLE);
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTv = (TextView) findViewById(R.id.id_event_title);
        img = (ImageView) findViewById(R.id.id_event_img);
        startTv = (TextView) findViewById(R.id.id_event_startTime);
        endTv = (TextView) findViewById(R.id.id_event_endTime);
        infoTv = (TextView) findViewById(R.id.id_event_info);
    }

    /**
     * Posts the id as a form field and handles the JSON reply in the callback; nothing is cached,
     * so each launch fetches again.
     */
    private void getData() {
        String url = MyApp.SERVER + "/api/getAdvertById";
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", advertId);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("getAdvertById", responseInfo.result);
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    // Only a res value of "1" counts as success; any other value toasts and leaves
                    // the views empty.
                    if (!"1".equals(jo.getString("res"))) {
                        Toast.makeText(EventActivity.this, "获取档期信息失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // getString and getLong throw on a missing key, so a partial record stops at
                    // the first absent field, keeping the fields already set and showing the
                    // parse-failure toast.
                    JSONObject obj = jo.getJSONObject("obj");
                    titleTv.setText(obj.getString("ftitle"));
                    // Both times arrive as numbers and are formatted by MathUtil.getDate behind
                    // fixed labels.
                    startTv.setText("开始时间：" + MathUtil.getDate(obj.getLong("fstartTime")));
                    endTv.setText("结束时间：" + MathUtil.getDate(obj.getLong("fendTime")));
                    infoTv.setText(obj.getString("finfo"));
                    // The image name from the reply is appended to the server's advert upload
                    // folder; Picasso shows a loading drawable meanwhile and a failure drawable if
                    // the load fails.
                    Picasso.with(EventActivity.this)
                            .load(MyApp.SERVER + "/uploadImg/advert/" + obj.getString("fimg"))
                            .placeholder(R.drawable.test_loading02)
                            .error(R.drawable.test_loadingfail)
                            .into(img);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(EventActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A network failure only toasts; the screen stays blank and nothing retries.
                Toast.makeText(EventActivity.this, "访问网络失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
