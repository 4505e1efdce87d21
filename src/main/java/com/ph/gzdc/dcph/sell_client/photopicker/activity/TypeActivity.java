/*
 * Shows the goods categories fetched from the server in a list and returns the chosen one to the
 * calling activity. onCreate builds the list and its adapter first and only then requests the
 * data, so the adapter exists before the callback fills the lists. mNames and mIds are parallel
 * lists: the same index holds one category's name and its id. Tapping a row sets RESULT_OK with
 * both values and finishes; leaving by the back image finishes without setting a result.
 */
package com.ph.gzdc.dcph.sell_client.photopicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品分类：选择一个分类，返回 fname 和 fid
 */
public class TypeActivity extends Activity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    /**
     * Names shown by the adapter; each index lines up with the same index in mIds.
     */
    private ArrayList<String> mNames = new ArrayList<>();
    /**
     * Ids are kept as strings, converted from the integer fid in each response entry.
     */
    private ArrayList<String> mIds = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type);
        init();
        getData();
    }

    private void init() {
        TextView backTxt = (TextView) findViewById(R.id.back_txt);
        backTxt.setText("商品分类");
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
        mListView = (ListView) findViewById(R.id.id_type_listview);
        // The adapter wraps mNames itself, so the list refreshes when mNames changes and
        // notifyDataSetChanged is called, with no new adapter needed.
        mAdapter = new ArrayAdapter<>(this, R.layout.item_type_list, R.id.id_type_name, mNames);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    private void getData() {
        String url = MyApp.SERVER + "/api/getGoodsTypeList";
        HttpUtils http = new HttpUtils();
        // An empty RequestParams posts with no body fields.
        http.send(HttpRequest.HttpMethod.POST, url, new RequestParams(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("getGoodsTypeList", responseInfo.result);
                try {
                    // Expects a top-level object holding a "list" array; a missing key or a wrong
                    // type throws and is reported as a parse failure.
                    JSONArray ja = new JSONObject(responseInfo.result).getJSONArray("list");
                    // Both lists are cleared together so that their indexes stay aligned.
                    mNames.clear();
                    mIds.clear();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        mNames.add(jo.getString("fname"));
                        // The integer fid becomes text, so a fid of 12 is stored as "12".
                        mIds.add(String.valueOf(jo.getInt("fid")));
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(TypeActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(TypeActivity.this, "访问网络失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // position indexes both lists, which is valid because they are filled in step.
        intent.putExtra("fname", mNames.get(position));
        intent.putExtra("fid", mIds.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }
}
