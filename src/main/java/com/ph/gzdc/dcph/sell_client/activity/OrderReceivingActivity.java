/*
 * Lists orders for the current supplier page by page and lets the supplier accept or refuse each
 * one. onCreate runs init (views, footer, empty mOrderlist), then initData (first POST to
 * /api/getSupplierOrder), then initevent (adapter and scroll listener). The adapter holds the same
 * list object that initData appends to, so rows from the response appear after
 * notifyDataSetChanged. Scrolling to the footer advances pageNO and fetches the next page, while a
 * pull-to-refresh or an accept or refuse answer clears the list and starts again at page 1. Each
 * row's buttons ask for confirmation in a dialog and post the new status to /api/ordersOrRefuse.
 */
package com.ph.gzdc.dcph.sell_client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * 我要接单
 */
public class OrderReceivingActivity extends Activity implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener{
    private ListView morderreceivingLV;
    private OrderReceivingAdapter mOrderReceivingadapter;
    SwipeRefreshLayout swipeRefreshLayout;
    private List<Map<String, Object>> mOrderlist;
    private MyApp myApp;
    // 滚动后底部显示的布局加载更多
    private View moreView;
    private TextView tv_load_more;
    private ProgressBar pb_load_progress;

    // 加载时每页显示的记录总数
    private int pageSize = 10;
    /**
     * Position of the last visible list entry; onScroll updates it and onScrollStateChanged checks
     * it.
     */
    private int lastItem;
    // 当前页
    private int pageNO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_activity_order_receiving);
        myApp = (MyApp) getApplication();
        init();
        // initData only sends the request; mOrderReceivingadapter, which its onSuccess notifies,
        // is created by initevent right after.
        initData();
        initevent();
    }
    private void initevent() {
        //初始化自己适配器
        mOrderReceivingadapter = new OrderReceivingAdapter(this, mOrderlist);
        morderreceivingLV.setAdapter(mOrderReceivingadapter);
        morderreceivingLV.setOnScrollListener(this);
    }
    private void initData() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("supplierId", myApp.getFsupplierid());
        // pageNO and pageSize are read when the request is built, so the page requested is
        // whatever pageNO holds when initData is called.
        params.addBodyParameter("pageNO", String.valueOf(pageNO));
        params.addBodyParameter("pageSize", String.valueOf(pageSize));
        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/getSupplierOrder", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("supplierId", responseInfo.result);
                        try {
                            JSONObject joo = new JSONObject(responseInfo.result);
                            JSONObject jo = joo.getJSONObject("page");
                            // pageCount is read as a string and parsed before it is compared with
                            // pageNO.
                            String pageCount = jo.getString("pageCount");
                            // Past the last page nothing is added: with pageCount 3, a request for
                            // pageNO 4 only sets the end text in the footer.
                            if (pageNO > Integer.parseInt(pageCount)) {
                                tv_load_more.setText("已是全部");
                                pb_load_progress.setVisibility(View.GONE);
                            } else {
                                JSONArray ja = jo.getJSONArray("list");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject joge = (JSONObject) ja.get(i);
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("fid", joge.getString("fid"));
                                    map.put("fgoodsId", joge.getString("fgoodsId"));
                                    map.put("fcolor", joge.getString("fcolor"));
                                    map.put("fsize", joge.getString("fsize"));
                                    // Server fields are stored under the keys that getView and
                                    // ordersOrRefuse read, so goodsName becomes fname and
                                    // supplierPrice becomes fsupplierPrice.
                                    map.put("fname", joge.getString("goodsName"));
                                    map.put("fsupplierPrice", joge.getString("supplierPrice"));
                                    map.put("fnum", joge.getString("fnum"));
                                    // getView uses fstatus to decide whether the row's buttons are
                                    // enabled.
                                    map.put("fstatus", joge.getString("fstatus"));
                                    map.put("goodsImg", joge.getString("goodsImg"));
                                    LogUtils.i("fid",joge.getString("fid"));
                                    // Rows are appended, never replaced. Code that starts over at
                                    // page 1 must clear mOrderlist first, as onRefresh and the
                                    // ordersOrRefuse answer do.
                                    mOrderlist.add(map);
                                }
                                // Rows become visible only after this notify, and the footer text
                                // is cleared because more pages may remain.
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
                        // Failure only logs, and the list and pageNO keep their current values.
                        LogUtils.i("responseInfo", "访问服务器失败");
                    }
                });
    }
    private void init() {
        TextView mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleTv.setText("我要接单");
        final ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //初始化加载更多布局,swiperefreshlayout,listview,list
        moreView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.sell_wares_footer_more, null);
        tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
        pb_load_progress = (ProgressBar) moreView.findViewById(R.id.pb_load_progress);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_wares_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);
        morderreceivingLV = (ListView) findViewById(R.id.sell_id_OrderReceiving_listview);
        morderreceivingLV.addFooterView(moreView);
        // The list is created here, before initevent passes it to the adapter, and both then share
        // this one object.
        mOrderlist = new ArrayList<>();
    }

    @Override
    public void onRefresh() {
        // Clearing the list and resetting pageNO before initData makes the request fetch page 1
        // into an empty list.
        mOrderlist.clear();
        pageNO = 1;
        initData();
        // This notify shows the empty list at once, and rows come back when the response's own
        // notify runs. setRefreshing(false) runs right after the request is sent, not when the
        // response arrives.
        mOrderReceivingadapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page is requested only when scrolling has stopped and the last visible index
        // is the footer after pageNO full pages. With 10 rows loaded the footer sits at index 10,
        // so reaching it gives lastItem == 10.
        if (lastItem == pageNO * pageSize && scrollState == SCROLL_STATE_IDLE) {
            Log.e("orderreceiving", "load more");
            // pageNO is advanced before the request. Only a refresh or an ordersOrRefuse answer
            // resets it to 1.
            pageNO = pageNO + 1;
            initData();
            mOrderReceivingadapter.notifyDataSetChanged();

        } else {
            // Any other scroll-state change, including reaching the footer while still moving,
            // sets the footer to the end text; the next successful page load clears it again.
            tv_load_more.setText("已是全部");
            pb_load_progress.setVisibility(View.GONE);
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // For example, with the first visible entry at 3 and 8 entries visible, lastItem is 10.
        lastItem = firstVisibleItem + visibleItemCount -1 ;
    }

    //我要接单适配器
    private class OrderReceivingAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * The constructor replaces this empty list with the activity's mOrderlist, so clearing it
         * in ordersOrRefuse also clears the activity's list.
         */
        private List<Map<String, Object>> mOrderlist = new ArrayList<>();
        private TextView mname;
        private TextView msizecolor;
        /**
         * These view fields are overwritten on every getView call; the click listeners rely on the
         * captured position, not on these fields.
         */
        private Button macceptbtn;
        private Button mrefusebtn;
        private String fstatus;

        public OrderReceivingAdapter(Context context, List<Map<String, Object>> mOrderlist) {
            mContext = context;
            this.mOrderlist = mOrderlist;
        }

        @Override
        public int getCount() {
            return mOrderlist.size();
        }

        @Override
        public Object getItem(int position) {
            return mOrderlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The goods id, parsed as an int, serves as the item id; a value that is non-numeric
            // or outside the int range throws NumberFormatException.
            return Integer.parseInt(mOrderlist.get(position).get("fgoodsId").toString());
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Every call inflates a new row view, and convertView is not reused.
            View view = View.inflate(mContext, R.layout.sell_order_receiving_list_item, null);
            mname = (TextView) view.findViewById(R.id.sell_id_myorder_name);
            msizecolor = (TextView) view.findViewById(R.id.sell_id_myorder_size_color);
            macceptbtn = (Button) view.findViewById(R.id.sell_id_order_acceptBtn);
            mrefusebtn = (Button) view.findViewById(R.id.sell_id_order_Refusebtn);
            fstatus = mOrderlist.get(position).get("fstatus").toString();
            mname.setText(mOrderlist.get(position).get("fname").toString());
            msizecolor.setText("颜色：" + mOrderlist.get(position).get("fcolor")
                    .toString() + " 尺寸：" + mOrderlist.get(position).get("fsize").toString());
            ImageView goodsImage = (ImageView) view.findViewById(R.id.sell_id_myorder_goods);
            // The image URL is the server root, the upload folder and the stored goodsImg name;
            // Picasso loads it into the row asynchronously.
            String imguri = MyApp.SERVER + "/uploadImg/goods/" + mOrderlist.get(position).get("goodsImg");
            Picasso.with(mContext).load(imguri).into(goodsImage);

            // Only rows with status "1" can be acted on; any other status disables both buttons
            // and shows them grey.
            if (fstatus.equals("1")) {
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
            //同意按钮
            macceptbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(OrderReceivingActivity.this)
                            .setMessage("确定接受订单吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // position is captured as final, so the fid posted belongs to
                                    // the row this view was built for, read from the list when the
                                    // button is clicked.
                                    ordersOrRefuse(mOrderlist.get(position).get("fid").toString(), "2");
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            });
            //拒绝按钮
            mrefusebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(OrderReceivingActivity.this)
                            .setMessage("确定拒绝订单吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Refusing follows the same path as accepting, with status "0"
                                    // instead of "2".
                                    ordersOrRefuse(mOrderlist.get(position).get("fid").toString(), "0");
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            });
            return view;
        }

        /*
           2接受订单，0拒绝订单
         */
        private void ordersOrRefuse(String fid, String status) {
            HttpUtils http = new HttpUtils();
            RequestParams params = new RequestParams();
            params.addBodyParameter("orderGoodsId", fid);
            params.addBodyParameter("status", status);
            http.send(HttpRequest.HttpMethod.POST,
                    MyApp.SERVER + "/api/ordersOrRefuse", params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // The list starts over at page 1 once the server has answered.
                            mOrderlist.clear();
                            // The reload is sent before the reply is parsed, so the list restarts
                            // at page 1 whether or not res is "1".
                            pageNO = 1;
                            initData();
                            mOrderReceivingadapter.notifyDataSetChanged();
                            try {
                                JSONObject jo = new JSONObject(responseInfo.result);

                                // When res is "1" the toast shows the server's baseMsg; any other
                                // value shows a fixed failure message.
                                if (jo.getString("res").equals("1")) {
                                    Toast.makeText(OrderReceivingActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(OrderReceivingActivity.this, "订单状态更改失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            // On a connection failure the list and pageNO stay as they were.
                            Toast.makeText(OrderReceivingActivity.this, "无法连接服务器", Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }
}
