/*
 * Lists the user's orders for the status tab picked in OrderIndicator, ten per page, loading the
 * next page as the list is scrolled to its end. loadOrders is the single fetch path: a reset
 * clears the list for a new tab, otherwise it asks for the next page, and a sequence number lets
 * only the newest request's reply touch the list. Tapping a row opens TKActivity with the order's
 * details unless it is unpaid, and rows with both a carrier code and a tracking number show a
 * button that opens CheckshipActivity.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.ph.gzdc.dcph.fragment.TKActivity;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.OrderIndicator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单：按 OrderIndicator 的状态tab列出订单，点一个订单看详情，已发货的订单可查物流
 */
public class OrderActivity extends Activity implements OrderIndicator.OnTopIndicatorListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * 每个tab对应的 fstatusId，顺序同 OrderIndicator 的标签：
     * 全部的 0，未支付 11，待确认 12，待发货 13，待收货 14，已退款 16
     */
    private static final String[] STATUS_IDS = {"0", "11", "12", "13", "14", "16"};
    /**
     * Display labels paired by index with STATUS_IDS; index 0 is never used as a row label.
     */
    private static final String[] STATUS_NAMES = {"全部的", "未支付", "待确认", "待发货", "待收货", "已退款"};
    /**
     * Sent as pageSize with every request.
     */
    private static final int PAGE_SIZE = 10;

    private MyApp myApp;
    private OrderIndicator mIndicator;
    private ListView mListView;
    private TextView txtInfo;
    private OrderAdapter mAdapter;
    /**
     * Orders from every page loaded so far for the current tab, in arrival order; the adapter
     * reads this list directly.
     */
    private ArrayList<JSONObject> mOrders = new ArrayList<>();
    /**
     * Index into STATUS_IDS for the selected tab.
     */
    private int mTab = 0;
    /**
     * Last page requested; pageCount is the total the server last reported.
     */
    private int pageNO = 1;
    private int pageCount = 1;
    /**
     * True from sending a request until its reply is handled, so onScroll does not request the
     * same page twice.
     */
    private boolean loading = false;
    /** 每次请求加一，切换tab后旧请求的返回被丢弃 */
    private int requestSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        myApp = (MyApp) getApplication();
        init();
        // Loads the first page of tab 0 once views are bound; init must run first since loadOrders
        // touches the adapter and txtInfo.
        loadOrders(true);
    }

    private void init() {
        TextView backTxt = (TextView) findViewById(R.id.back_txt);
        backTxt.setText("我的订单");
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

        mIndicator = (OrderIndicator) findViewById(R.id.id_orderActivity_indicator);
        mIndicator.setOnTopIndicatorListener(this);
        txtInfo = (TextView) findViewById(R.id.id_orderActivity_txtInfo);
        mListView = (ListView) findViewById(R.id.id_orderActivity_listview);
        mAdapter = new OrderAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
    }

    @Override
    public void onIndicatorSelected(int index) {
        // Highlights the chosen tab before the reload.
        mIndicator.setTabsDisplay(this, index);
        mTab = index;
        loadOrders(true);
    }

    /**
     * @param reset true 从第一页重新加载当前tab，false 加载下一页
     */
    private void loadOrders(final boolean reset) {
        // Clearing and notifying before the request removes the previous tab's rows at once and
        // hides any old message.
        if (reset) {
            pageNO = 1;
            mOrders.clear();
            mAdapter.notifyDataSetChanged();
            txtInfo.setVisibility(View.GONE);
        } else {
            // pageNO goes up before sending; on success the new rows are appended.
            pageNO++;
        }
        loading = true;
        // The callback compares its own seq with the current counter; if a newer load has started,
        // for example after a tab switch, this reply is dropped.
        final int seq = ++requestSeq;

        String url = MyApp.SERVER + "/api/getOrderList";
        RequestParams params = new RequestParams();
        // The user id comes from the application object.
        params.addBodyParameter("fuserId", myApp.getFid());
        params.addBodyParameter("pageNO", String.valueOf(pageNO));
        params.addBodyParameter("pageSize", String.valueOf(PAGE_SIZE));
        params.addBodyParameter("fstatusId", STATUS_IDS[mTab]);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A stale reply returns without touching loading, which now belongs to the newer
                // request.
                if (seq != requestSeq) {
                    return;
                }
                loading = false;
                LogUtils.i("getOrderList", responseInfo.result);
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    // A missing pageCount defaults to 1, so scrolling asks for no further page.
                    pageCount = jo.optInt("pageCount", 1);
                    // Rows are appended, not replaced, so paging builds one continuous list.
                    JSONArray ja = jo.getJSONArray("list");
                    for (int i = 0; i < ja.length(); i++) {
                        mOrders.add(ja.getJSONObject(i));
                    }
                    mAdapter.notifyDataSetChanged();
                    // Shown only when the whole tab is empty, not when a later page adds nothing.
                    if (mOrders.isEmpty()) {
                        txtInfo.setText("暂无订单");
                        txtInfo.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    txtInfo.setText("数据解析失败");
                    txtInfo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (seq != requestSeq) {
                    return;
                }
                loading = false;
                // 失败后不再自动加载下一页，切换tab重新加载
                pageCount = 0;
                txtInfo.setText("访问网络失败，请重试");
                txtInfo.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Fires once the last row is visible; with pageCount 3, reaching the end after page 1 loads
     * page 2, then page 3, then stops since 3 < 3 is false. totalItemCount > 0 keeps a just-reset
     * empty list from asking for a second page.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && pageNO < pageCount) {
            loadOrders(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header rows, so the position indexes mOrders directly.
        JSONObject order = mOrders.get(position);
        // STATUS_IDS[1] is the unpaid status "11"; taps on those rows do nothing.
        if (STATUS_IDS[1].equals(order.optString("fstatusId"))) {
            return; // 未支付的订单没有退款详情
        }
        Intent intent = new Intent(this, TKActivity.class);
        Bundle bundle = new Bundle();
        // Extras are plain strings; bianhao and orderId both carry forderCode, and dizhi joins
        // address, addressee, phone and code with three spaces.
        bundle.putString("yunfei", order.optString("fship"));
        bundle.putString("bianhao", order.optString("forderCode"));
        bundle.putString("shijian", getTime(order));
        bundle.putString("zongjia", order.optString("ftotal"));
        // Item count summed over the order's lines by getNum.
        bundle.putString("shuliang", String.valueOf(getNum(order)));
        bundle.putString("dizhi", order.optString("faddress") + "   " + order.optString("faddressee")
                + "   " + order.optString("fphone") + "   " + order.optString("fcode"));
        bundle.putString("beizhu", order.optString("fremark"));
        bundle.putString("orderId", order.optString("forderCode"));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Formats fcreateTime when it parses as a long, otherwise returns the raw text; a missing
     * field gives "" from optString, which fails to parse and is returned as "".
     */
    private String getTime(JSONObject order) {
        String time = order.optString("fcreateTime");
        try {
            return MathUtil.getDate(Long.parseLong(time));
        } catch (NumberFormatException e) {
            return time;
        }
    }

    /**
     * 订单件数：各商品行数量之和
     */
    private int getNum(JSONObject order) {
        // Lines with fnum 2 and 3 give 5; a missing list, a null line or a missing fnum adds 0.
        int num = 0;
        JSONArray lines = order.optJSONArray("list");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line != null) {
                num += line.optInt("fnum");
            }
        }
        return num;
    }

    private String getStatusName(String fstatusId) {
        // Starts at 1 so the all-orders entry is skipped; an unknown id yields an empty label.
        for (int i = 1; i < STATUS_IDS.length; i++) {
            if (STATUS_IDS[i].equals(fstatusId)) {
                return STATUS_NAMES[i];
            }
        }
        return "";
    }

    /**
     * Binds each order row from mOrders; row views are reused through ViewHolder, so every field,
     * including the ship button's visibility and listener, is set again on each bind.
     */
    private class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOrders.size();
        }

        @Override
        public Object getItem(int position) {
            return mOrders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(OrderActivity.this)
                        .inflate(R.layout.item_order_activity, parent, false);
                holder = new ViewHolder();
                holder.code = (TextView) convertView.findViewById(R.id.id_orderItem_code);
                holder.status = (TextView) convertView.findViewById(R.id.id_orderItem_status);
                holder.img = (ImageView) convertView.findViewById(R.id.id_orderItem_img);
                holder.goods = (TextView) convertView.findViewById(R.id.id_orderItem_goods);
                holder.time = (TextView) convertView.findViewById(R.id.id_orderItem_time);
                holder.total = (TextView) convertView.findViewById(R.id.id_orderItem_total);
                holder.ship = (Button) convertView.findViewById(R.id.id_orderItem_ship);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final JSONObject order = mOrders.get(position);
            holder.code.setText("订单号：" + order.optString("forderCode"));
            holder.status.setText(getStatusName(order.optString("fstatusId")));
            holder.time.setText(getTime(order));
            // The total line shows the summed item count and ftotal exactly as received.
            holder.total.setText("共" + getNum(order) + "件  合计：￥" + order.optString("ftotal"));

            // One text line per order line: name, color, size, price and quantity; null entries
            // are skipped.
            StringBuilder goods = new StringBuilder();
            String img = "";
            JSONArray lines = order.optJSONArray("list");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line == null) {
                    continue;
                }
                // The thumbnail is the first non-empty goodsImg among the lines.
                if (img.length() == 0) {
                    img = line.optString("goodsImg");
                }
                if (goods.length() > 0) {
                    goods.append("\n");
                }
                goods.append(line.optString("goodsName")).append("  ")
                        .append(line.optString("fcolor")).append(" ").append(line.optString("fsize"))
                        .append("  ￥").append(line.optString("goodsPrice"))
                        .append(" ×").append(line.optString("fnum"));
            }
            holder.goods.setText(goods.toString());
            // Loading into a reused ImageView replaces what the recycled row was showing, since
            // Picasso cancels an earlier request into the same view.
            Picasso.with(OrderActivity.this)
                    .load(MyApp.SERVER + "/uploadImg/goods/" + img)
                    .placeholder(R.drawable.test_loading02)
                    .error(R.drawable.test_loadingfail)
                    .into(holder.img);

            final String fshipCode = order.optString("fshipCode");
            final String fshipNumber = order.optString("fshipNumber");
            // Tracking is offered only when both the carrier code and the tracking number are
            // non-empty.
            if (fshipCode.length() > 0 && fshipNumber.length() > 0) {
                holder.ship.setVisibility(View.VISIBLE);
                holder.ship.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(OrderActivity.this, CheckshipActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("fshipCode", fshipCode);
                        bundle.putString("fshipNumber", fshipNumber);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            } else {
                holder.ship.setVisibility(View.GONE);
                // The listener is cleared along with hiding so a recycled row cannot open tracking
                // for another order.
                holder.ship.setOnClickListener(null);
            }
            return convertView;
        }

        /**
         * Caches the row's views so findViewById runs only when a row is inflated.
         */
        class ViewHolder {
            TextView code;
            TextView status;
            ImageView img;
            TextView goods;
            TextView time;
            TextView total;
            Button ship;
        }
    }
}
