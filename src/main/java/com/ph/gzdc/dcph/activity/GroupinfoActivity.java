/*
 * Shows a single forum post fetched by the id passed under the bbsId extra: title, poster name and
 * avatar, post time, read count and body. onCreate reads the id, init binds the views, then
 * getData posts the id and fills them from the reply, so init has to come first.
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
import com.ph.gzdc.dcph.view.CircleImageView;
import com.squareup.picasso.Picasso;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * 约拼帖子详情
 */
public class GroupinfoActivity extends Activity {
    private String bbsId;
    private TextView titleTv;
    private TextView nameTv;
    private CircleImageView headImg;
    private TextView timeTv;
    private TextView readTv;
    private TextView contentTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupinfo);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // bbsId stays null if no extras are supplied; the request is still sent.
            bbsId = bundle.getString("bbsId");
        }
        init();
        getData();
    }

    /**
     * Sets the shared title bar's caption and wires the back arrow to finish.
     */
    private void init() {
        TextView backTxt = (TextView) findViewById(R.id.back_txt);
        backTxt.setText("帖子详情");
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
        titleTv = (TextView) findViewById(R.id.id_groupinfo_title);
        nameTv = (TextView) findViewById(R.id.id_groupinfo_name);
        // The round avatar view is the Picasso target in getData.
        headImg = (CircleImageView) findViewById(R.id.id_groupinfo_civ);
        timeTv = (TextView) findViewById(R.id.id_groupinfo_time);
        readTv = (TextView) findViewById(R.id.id_groupinfo_read);
        contentTv = (TextView) findViewById(R.id.id_groupinfo_content);
    }

    /**
     * One POST per launch; the reply is expected as an object with res and obj, obj carrying the
     * post fields.
     */
    private void getData() {
        String url = MyApp.SERVER + "/api/getBBSById";
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", bbsId);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("getBBSById", responseInfo.result);
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    // Anything but res "1" toasts and returns before touching the views.
                    if (!"1".equals(jo.getString("res"))) {
                        Toast.makeText(GroupinfoActivity.this, "获取帖子失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject obj = jo.getJSONObject("obj");
                    titleTv.setText(obj.getString("ftitle"));
                    nameTv.setText(obj.getString("userNN"));
                    // fcreateTime is read as a long and formatted by MathUtil.getDate; a
                    // non-numeric value throws JSONException and lands in the catch.
                    timeTv.setText(MathUtil.getDate(obj.getLong("fcreateTime")));
                    // The read count is shown as the raw string behind a fixed prefix.
                    readTv.setText("阅读 " + obj.getString("fclickCount"));
                    contentTv.setText(obj.getString("fcontent"));
                    // The avatar file name userHI is appended to the server's vip upload folder;
                    // the same default avatar serves as placeholder and error image, so a missing
                    // picture still shows a face.
                    Picasso.with(GroupinfoActivity.this)
                            .load(MyApp.SERVER + "/uploadImg/vip/" + obj.getString("userHI"))
                            .placeholder(R.drawable.touxiang)
                            .error(R.drawable.touxiang)
                            .into(headImg);
                } catch (JSONException e) {
                    // Fields set before the failing key keep their values; the rest stay at the
                    // layout defaults.
                    e.printStackTrace();
                    Toast.makeText(GroupinfoActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A network failure only toasts; there is no retry.
                Toast.makeText(GroupinfoActivity.this, "访问网络失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
