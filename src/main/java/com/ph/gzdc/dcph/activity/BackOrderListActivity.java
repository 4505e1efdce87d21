/*
 * Shows a supplier's orders in a paged list, with pull-to-refresh and loading the next page when
 * the user scrolls to the footer. onCreate must run init first, which builds the title bar, the
 * footer, the refresh layout and the empty mOrderlist; initData then POSTs for page pageNO, and
 * initevent attaches an adapter over that same list together with the scroll listener. Each
 * successful response appends the page's orders to mOrderlist as string maps and notifies the
 * adapter. When pageNO exceeds the server's pageCount, the footer shows 已是全部 instead. onRefresh
 * resets to page 1 after clearing the list. onScroll records the last visible index, which
 * onScrollStateChanged compares with pageNO * pageSize to decide whether to request the next page.
 * Rows enable their two buttons only when fstatus is "1".
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackOrderListActivity extends Activity implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView tv_load_more;
    private ProgressBar pb_load_progress;
    private ListView morderreceivingLV;
    private OrderReceivingAdapter mOrderReceivingadapter;
    /**
     * The same list instance is handed to the adapter, so appends made by initData show up after
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> mOrderlist;
    private MyApp myApp;
    /**
     * Index of the last visible row, counting the footer, updated on every scroll callback.
     */
    private int lastItem;
    SwipeRefreshLayout swipeRefreshLayout;
    private View moreView;
    /**
     * 1-based page number sent to the server; together with pageSize it also sets the scroll
     * threshold for loading more.
     */
    private int pageNO = 1;
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_activity_order_receiving);
        myApp = (MyApp) getApplication();
        init();
        initData();
        initevent();
    }

    private void initevent() {

        mOrderReceivingadapter = new OrderReceivingAdapter(BackOrderListActivity.this, mOrderlist);

        morderreceivingLV.setAdapter(mOrderReceivingadapter);
        morderreceivingLV.setOnScrollListener(this);

    }

    private void initData() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("supplierId", myApp.getFsupplierid());
        params.addBodyParameter("pageNO", String.valueOf(pageNO));
        params.addBodyParameter("pageSize", String.valueOf(pageSize));
        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/getSupplierOrder"
                , params
                , new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("supplierId", responseInfo.result);
                        try {
                            JSONObject joo = new JSONObject(responseInfo.result)
                                    .getJSONObject("page");
                            String pageCount = joo.getString("pageCount");

                            // pageCount arrives as a string and is parsed before comparing; for
                            // example, pageCount 3 with pageNO 4 shows 已是全部 and appends nothing.
                            if (pageNO > Integer.parseInt(pageCount)) {
                                tv_load_more.setText("已是全部");
                                pb_load_progress.setVisibility(View.GONE);
                            } else {
                                JSONArray ja = joo.getJSONArray("list");
                                for (int i = 0; i < ja.length(); i++) {
                                    // Each order is copied into a map using the keys the adapter
                                    // reads, with goodsName stored as fname and supplierPrice
                                    // stored as fsupplierPrice.
                                    JSONObject jo = (JSONObject) ja.get(i);
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("fid", jo.getString("fid"));
                                    map.put("fgoodsId", jo.getString("fgoodsId"));
                                    map.put("fcolor", jo.getString("fcolor"));
                                    map.put("fsize", jo.getString("fsize"));
                                    map.put("fname", jo.getString("goodsName"));
                                    map.put("fsupplierPrice", jo.getString("supplierPrice"));
                                    map.put("fnum", jo.getString("fnum"));
                                    map.put("fstatus", jo.getString("fstatus"));//仅fstatus=1时订单状态可修改
                                    map.put("goodsImg", jo.getString("goodsImg"));
                                    LogUtils.i("fid", jo.getString("fid"));
                                    // Rows are appended rather than replaced, so pages accumulate;
                                    // only onRefresh clears the list first.
                                    mOrderlist.add(map);
                                }
                                mOrderReceivingadapter.notifyDataSetChanged();
                                tv_load_more.setText("");
                                pb_load_progress.setVisibility(View.GONE);
                                LogUtils.i("listsize", String.valueOf(mOrderlist.size()));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A network failure is only logged, and nothing is shown to the user.
                        LogUtils.i("responseInfo", "访问服务器失败");
                    }
                });
    }

    private void init() {

        TextView mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleTv.setText("返单列表");
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackOrderListActivity.this.finish();
            }
        });

        // The footer view is inflated with the application context and added to the ListView
        // before initevent sets the adapter; on older Android versions addFooterView must be
        // called before setAdapter.
        moreView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.sell_wares_footer_more, null);
        tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
        pb_load_progress = (ProgressBar) moreView.findViewById(R.id.pb_load_progress);
        //下拉刷新控件
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_wares_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);
        morderreceivingLV = (ListView) findViewById(R.id.sell_id_OrderReceiving_listview);
        morderreceivingLV.addFooterView(moreView);

        // Created here, before initData and initevent run, so the response callback and the
        // adapter work on one shared instance.
        mOrderlist = new ArrayList<Map<String, Object>>();
    }


    @Override
    public void onRefresh() {
        // Clearing the list and resetting pageNO before the request makes page 1 replace the old
        // rows instead of being appended after them.
        mOrderlist.clear();
        pageNO = 1;
        initData();
        mOrderReceivingadapter.notifyDataSetChanged();
        // The refresh spinner is stopped right away rather than when the response arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // This is true when the last visible position is the footer after pageNO full pages: with
        // one page of 10 rows, position 10 is the footer, e.g. first 0 and 11 visible gives 10.
        if (lastItem == pageNO * pageSize && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Log.e("orderreceiving", "load more");
            // pageNO advances before the request, so the threshold moves with it: after page 2 the
            // next load needs lastItem to reach 20.
            pageNO++;
            initData();
            mOrderReceivingadapter.notifyDataSetChanged();
        } else {
            // Reached on every scroll-state change that fails the test above, for example when a
            // touch scroll or a fling starts.
            tv_load_more.setText("已是全部");
            pb_load_progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with firstVisibleItem 5 and 6 rows visible, the last visible index is 10.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    private class OrderReceivingAdapter extends BaseAdapter {
        /**
         * This initial list is replaced by the constructor argument, so the adapter reads the
         * activity's list.
         */
        private List<Map<String, Object>> mOrderlist = new ArrayList<Map<String, Object>>();
        private Context mContext;
        /**
         * These view fields are reassigned on each getView call, so they only ever refer to the
         * most recently built row.
         */
        private TextView mname;
        private TextView msizecolor;
        private Button macceptbtn;
        private Button mrefusebtn;
        private String fstatus;

        public OrderReceivingAdapter(Context context, List<Map<String, Object>> lis) {
            super();
            this.mContext = context;
            this.mOrderlist = lis;
        }

        @Override
        public int getCount() {
            return mOrderlist.size();
        }

        @Override
        public Object getItem(int i) {
            return mOrderlist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is fgoodsId parsed as an int.
            return Integer.parseInt(mOrderlist.get(i).get("fgoodsId").toString());
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is not reused, so each row
            // gets its own views and click listeners.
            view = View.inflate(mContext, R.layout.sell_back_order_list_item, null);

            mname = (TextView) view.findViewById(R.id.sell_id_myorder_name);
            msizecolor = (TextView) view.findViewById(R.id.sell_id_myorder_size_color);
            macceptbtn = (Button) view.findViewById(R.id.sell_id_order_acceptBtn);
            mrefusebtn = (Button) view.findViewById(R.id.sell_id_order_Refusebtn);
            fstatus = mOrderlist.get(i).get("fstatus").toString();

            mname.setText(mOrderlist.get(i).get("fname").toString());
            msizecolor.setText("颜色："
                    + mOrderlist.get(i).get("fcolor").toString()
                    + " 尺寸：" + mOrderlist.get(i).get("fsize").toString());

            ImageView goodsImage = (ImageView) view.findViewById(R.id.sell_id_myorder_goods);
            // The image URL is the server root plus the goods upload path plus the stored file
            // name; Picasso loads it into the view asynchronously.
            String imguri = MyApp.SERVER + "/uploadImg/goods/"+mOrderlist.get(i).get("goodsImg");
            Picasso.with(mContext).load(imguri).into(goodsImage);
            if (fstatus.equals("1")) {//只有状态为1时按钮可用，其他状态禁用
                macceptbtn.setEnabled(true);
                macceptbtn.setBackgroundResource(R.drawable.white_gray_red_round_button);
                mrefusebtn.setEnabled(true);
                mrefusebtn.setBackgroundResource(R.drawable.white_gray_red_round_button);
            } else {
                macceptbtn.setEnabled(false);
                macceptbtn.setBackgroundResource(R.drawable.white_gray_round_button);
                mrefusebtn.setEnabled(false);
                mrefusebtn.setBackgroundResource(R.drawable.white_gray_round_button);
            }

            // The accept and refuse buttons only show a toast; they do not send a request.
            macceptbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(BackOrderListActivity.this, "有货", Toast.LENGTH_LONG).show();
                }
            });
            mrefusebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(BackOrderListActivity.this, "无货", Toast.LENGTH_LONG).show();
                }
            });
            return view;
        }

        /**
         * Posts the order-goods id and the new status; a res of "1" shows the server's baseMsg,
         * and any other value shows a generic failure toast.
         */
        private void ordersOrRefuse(String fid, String status) {
            HttpUtils http = new HttpUtils();
            RequestParams params = new RequestParams();
            params.addBodyParameter("orderGoodsId", fid);
            params.addBodyParameter("status", status);
            http.send(HttpRequest.HttpMethod.POST,
                    MyApp.SERVER + "/api/ordersOrRefuse",
                    params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject jo = new JSONObject(responseInfo.result);
                                if (jo.getString("res").equals("1")) {
                                    Toast.makeText(BackOrderListActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(BackOrderListActivity.this, "订单状态更改失败", Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            Toast.makeText(BackOrderListActivity.this, "无法连接服务器", Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }
}
