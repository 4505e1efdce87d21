/*
 * Shows the current user's message list. On create and on each swipe refresh it posts the user's
 * fid and a version number to getNewsList and appends each entry of allUserNews to mNewslist as a
 * map. The adapter holds the same list object, so adding to mNewslist and then calling
 * notifyDataSetChanged is what updates the rows. Tapping any row opens OrderActivity.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private MyApp myApp;
    private ListView mNewslistview;
    private List<Map<String,Object>> mNewslist;
    private NewsAdapter mNewsadapter;
    /**
     * Nothing in this class changes version, so every request sends 0.
     */
    private int version = 0;
    SwipeRefreshLayout swipeRefreshLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        myApp = (MyApp) getApplication();
        init();
        // The request is asynchronous, and its callback calls mNewsadapter.notifyDataSetChanged.
        // It therefore relies on initevent having created the adapter by the time the reply
        // arrives.
        initdate();
        initevent();
    }

    private void initevent() {
        // The adapter is given the activity's own list reference, not a copy, so later adds and
        // clears are visible to it.
        mNewsadapter = new NewsAdapter(this,mNewslist);
        mNewslistview.setAdapter(mNewsadapter);
        mNewsadapter.notifyDataSetChanged();
    }

    private void init() {
        TextView titleTv = (TextView) findViewById(R.id.back_txt);
        titleTv.setVisibility(View.VISIBLE);
        titleTv.setText("消息盒子");
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNewslistview = (ListView) findViewById(R.id.id_News_listview);
        mNewslistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row opens the same screen; position and id are not used.
                CommonUtils.launchActivity(NewsListActivity.this, OrderActivity.class);
            }
        });
        mNewslist = new ArrayList<>();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_News_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // The list is cleared first so the reload does not duplicate entries. The notify here
        // shows the emptied list and the spinner stops at once, before the asynchronous reply
        // refills the rows.
        mNewslist.clear();
        initdate();
        mNewsadapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);

    }

    private void initdate() {
        String uriAPI = MyApp.SERVER + "/api/getNewsList";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId",myApp.getFid());
        params.addBodyParameter("version",String.valueOf(version));
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("news—responseInfo",responseInfo.result);
                JSONObject jo = null;
                try {
                    jo = new JSONObject(responseInfo.result);
                    JSONArray ja = jo.getJSONArray("allUserNews");
                    // Each element becomes a map of four strings. A missing key throws, and the
                    // catch block then keeps only the entries already added.
                    for (int i = 0;i < ja.length();i++){
                        JSONObject news = ja.getJSONObject(i);
                        Map<String,Object> map = new HashMap<String,Object>();
                        map.put("fid",news.getString("fid"));
                        map.put("fcontent",news.getString("fcontent"));
                        map.put("fcreatTime",news.getString("fcreatTime"));
                        map.put("ftype",news.getString("ftype"));
                        mNewslist.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The notify runs even after a parse error, so any partial results still show.
                mNewsadapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A failure is only logged. After a refresh the list stays empty until the next
                // successful load.
                LogUtils.i("responseInfo","访问服务器失败");
            }
        });
    }

    private class NewsAdapter extends BaseAdapter{
        private Context mContext;
        /**
         * This initial list is replaced by the constructor argument, so the adapter always shows
         * the activity's list.
         */
        private List<Map<String,Object>> mNewslist = new ArrayList<>();
        private TextView mtitle,mtime,mtype;
        public NewsAdapter(Context context,List<Map<String,Object>> mNewslist){
            this.mContext = context;
            this.mNewslist = mNewslist;
        }
        @Override
        public int getCount() {
            return mNewslist.size();
        }

        @Override
        public Object getItem(int position) {
            return mNewslist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // fid must parse as an int; a non-numeric value throws NumberFormatException.
            return Integer.parseInt(mNewslist.get(position).get("fid").toString());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on every call, and convertView is not reused.
            View view = View.inflate(mContext, R.layout.item_news_list,null);

            mtitle = (TextView) view.findViewById(R.id.id_news_title);
            mtime = (TextView) view.findViewById(R.id.id_news_time);
            mtype = (TextView) view.findViewById(R.id.id_news_type);
            mtitle.setText(mNewslist.get(position).get("fcontent").toString());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // fcreatTime is read as epoch milliseconds and formatted in the device's time zone.
            // For example, "1000" is one second after the epoch.
            Long time = Long.parseLong(mNewslist.get(position).get("fcreatTime").toString());
            String date = sdf.format(new Date(time));
            mtime.setText(date);
            mtype.setText(mNewslist.get(position).get("ftype").toString());
            return view;
        }
    }
}
