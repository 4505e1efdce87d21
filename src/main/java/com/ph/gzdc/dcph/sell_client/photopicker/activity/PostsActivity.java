/*
 * Lets the user write a forum post with a title and a body and send it to the server. onCreate
 * inflates the layout and wires the back image and the submit button to the same onClick, which
 * trims both fields and calls submit only when neither is empty. submit disables the button, posts
 * the user id from the application object with the two texts, and re-enables the button in both
 * callbacks. A reply whose res field is "1" closes the screen; any other reply shows the server's
 * baseMsg or a default failure toast.
 */
package com.ph.gzdc.dcph.sell_client.photopicker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.ph.gzdc.dcph.utils.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖
 */
public class PostsActivity extends Activity implements View.OnClickListener {
    /**
     * Application object, cast in onCreate; it supplies the user id sent with each post.
     */
    private MyApp myApp;
    private EditText mTitleEt;
    private EditText mContentEt;
    private Button mSubmitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts);
        // The cast succeeds only if the running application class is MyApp or a subclass of it;
        // otherwise it throws ClassCastException.
        myApp = (MyApp) getApplication();
        init();
    }

    private void init() {
        TextView backTxt = (TextView) findViewById(R.id.back_txt);
        backTxt.setText("发帖");
        backTxt.setVisibility(View.VISIBLE);
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(this);
        mTitleEt = (EditText) findViewById(R.id.id_posts_title);
        mContentEt = (EditText) findViewById(R.id.id_posts_content);
        mSubmitBtn = (Button) findViewById(R.id.id_posts_submit);
        mSubmitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both the back image and the submit button, so the view id picks the
        // action.
        switch (v.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.id_posts_submit:
                // Trimming first means text made only of spaces counts as empty, so a title of "
                // " fails the check below.
                String title = mTitleEt.getText().toString().trim();
                String content = mContentEt.getText().toString().trim();
                if (title.length() == 0) {
                    Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
                } else if (content.length() == 0) {
                    Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    submit(title, content);
                }
                break;
            default:
                break;
        }
    }

    private void submit(String title, String content) {
        // The button stays disabled until a callback runs, so repeated taps cannot send the same
        // post again while the request is in flight.
        mSubmitBtn.setEnabled(false);
        String url = MyApp.SERVER + "/api/addBBS";
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());
        params.addBodyParameter("ftitle", title);
        params.addBodyParameter("fcontent", content);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("addBBS", responseInfo.result);
                mSubmitBtn.setEnabled(true);
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    // Only the string "1" in res counts as success. A missing res field throws
                    // JSONException and lands in the catch, which shows the generic failure toast.
                    if ("1".equals(jo.getString("res"))) {
                        Toast.makeText(PostsActivity.this, "发帖成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // optString falls back to the default text when the reply has no baseMsg.
                        Toast.makeText(PostsActivity.this, jo.optString("baseMsg", "发帖失败"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PostsActivity.this, "发帖失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // The button is enabled again on network failure so the user can retry.
                mSubmitBtn.setEnabled(true);
                Toast.makeText(PostsActivity.this, "访问网络失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
