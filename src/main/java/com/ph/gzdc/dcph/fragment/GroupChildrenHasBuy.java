/*
 * Lists the goods from the signed-in user's orders that match a fixed status filter, with
 * pull-to-refresh and a tap that opens the goods detail screen. The request runs once when the
 * view is created and again on each pull-down, but not on resume. The reply holds a list of
 * orders, each with its own list of goods. These nested goods are flattened, in order, into
 * HasBuyGood rows in hasBuyGoodsArray, the list object that MyAdapter4HasBuy also reads. After
 * parsing, either the list or an info text is made visible, depending on whether any rows were
 * found.
 */
package com.ph.gzdc.dcph.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.ph.gzdc.dcph.activity.GoodsDetail;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.MyListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * “我的”界面，“已拼/购货”子fragment控制类
 *
 * @Package com.ph.gzdc.dcph.fragment
 */

public class GroupChildrenHasBuy extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    Activity mActivity;
    private MyApp myApp;
    private String userId;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView txtInfo;
    private MyListView listview;
    private MyAdapter4HasBuy adapter;
    //已拼商品信息数组
    private ArrayList<HasBuyGood> hasBuyGoodsArray = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groupchild_hasbuy, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity saved here is used by init for the application object, by the adapter for
        // inflation and images, and for the toast and the detail intent.
        mActivity = activity;

    }

    private void init(View view) {
        myApp = (MyApp) mActivity.getApplication();
        userId = myApp.getFid();

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_dcphGroupChildrenHasbuy_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);     //下拉刷新进度条颜色
        swipeRefreshLayout.setOnRefreshListener(this);

        txtInfo = (TextView) view.findViewById(R.id.id_dcphGroupChildrenHasbuy_txtInfo);
        listview = (MyListView) view.findViewById(R.id.id_dcphGroupChildrenHasbuy_listview);
        // The adapter gets the same list object that the parser later clears and refills, so no
        // new list has to be handed to it.
        adapter = new MyAdapter4HasBuy(hasBuyGoodsArray);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        // The initial load happens only here, once per view creation; later updates come only from
        // pull-to-refresh.
        init2GetGoodsHasBuy();
    }

    @Override
    public void onRefresh() {
        // A non-zero state tells the callbacks to stop the spinner that the gesture started.
        request2GetGoodsHasBuy(1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mActivity, GoodsDetail.class);
        Bundle bundle = new Bundle();
        // The position indexes hasBuyGoodsArray directly, since the adapter's getItem does not
        // return the row.
        bundle.putString("goodsId", hasBuyGoodsArray.get(position).getGoodId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * fragment初始化时的请求操作
     */
    private void init2GetGoodsHasBuy() {
        request2GetGoodsHasBuy(0);
    }

    /**
     * 请求用户已拼商品信息列表
     *
     * @param flagState 0，初始化进入；1，刷新操作
     */
    private void request2GetGoodsHasBuy(final int flagState) {
        String uriAPI = MyApp.SERVER + "/api/getOrderList";

        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("fuserId", userId);
        // Page 1 with a page size of 9999 asks for all matching orders in a single page.
        params.addBodyParameter("pageNO", "1");
        params.addBodyParameter("pageSize", "9999");
        // The status id is sent as a fixed filter value on every request.
        params.addBodyParameter("fstatusId", "15");

        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("获取用户已拼列表", responseInfo.result);
                paserJson2GetGoodsHasBuy(responseInfo.result);
                // The spinner is stopped only for refresh requests; the initial request passes 0
                // and never started it.
                if (flagState != 0)
                    swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (flagState != 0)
                    swipeRefreshLayout.setRefreshing(false);
                // This error text is shown even when rows are already loaded; the list view's
                // visibility is left as it was.
                txtInfo.setText("访问网络失败，请刷新重试~");
                txtInfo.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 解析json，获取服务器返回的已拼商品信息
     *
     * @param responseInfo
     */
    private void paserJson2GetGoodsHasBuy(String responseInfo) {
        try {
            // Rows are built in a temporary list, so a JSONException part-way through leaves the
            // current rows and views unchanged.
            ArrayList<HasBuyGood> array = new ArrayList<>();
            JSONObject object = new JSONObject(responseInfo);
            JSONArray orderList = object.getJSONArray("list");
            // Goods from all orders are flattened, in order, into one list; for example, two
            // orders holding 2 goods and 1 goods give 3 rows.
            for (int i = 0; i < orderList.length(); i++) {
                JSONArray hasbuyList = orderList.getJSONObject(i).getJSONArray("list");
                for (int j = 0; j < hasbuyList.length(); j++) {
                    JSONObject hasbuyGoods = hasbuyList.getJSONObject(j);
                    String goodId = hasbuyGoods.getString("fgoodsId");
                    String imgUrl = MyApp.SERVER + "/uploadImg/goods/" + hasbuyGoods.getString("goodsImg");
                    String title = hasbuyGoods.getString("goodsName");
                    // Colour and size are joined without a separator, so "Red" and "XL" give
                    // "RedXL".
                    String colorAndSize = hasbuyGoods.getString("fcolor") + hasbuyGoods.getString("fsize");
                    // The quantity is kept as a string and only shown as text, so it is never
                    // checked to be numeric.
                    String num = hasbuyGoods.getString("fnum");
                    array.add(new HasBuyGood(goodId, imgUrl, title, colorAndSize, num));
                }
            }
            // Removing the list from itself empties it while keeping the same object that the
            // adapter reads.
            hasBuyGoodsArray.removeAll(hasBuyGoodsArray);
            hasBuyGoodsArray.addAll(array);
            if (hasBuyGoodsArray.size() > 0) {
                txtInfo.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                // The adapter is notified only when rows exist; in the empty case the list view is
                // hidden, so its stale rows are not seen.
                adapter.notifyDataSetChanged();
            } else {
                listview.setVisibility(View.GONE);
                txtInfo.setText("暂无已拼商品，赶紧去血拼一下吧~");
                txtInfo.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing key or wrong type anywhere in the reply ends up here, and the previously
            // shown rows stay in place.
            Toast.makeText(mActivity, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 一个已拼商品的具体信息
     */
    class HasBuyGood {
        /**
         * One flattened order line: the goods id used for navigation, a full image URL, and the
         * display texts.
         */
        String goodId;
        String imgUrl;
        String title;
        String colorAndSize;
        String num;

        public HasBuyGood(String goodId, String imgUrl, String title, String colorAndSize, String num) {
            this.goodId = goodId;
            this.imgUrl = imgUrl;
            this.title = title;
            this.colorAndSize = colorAndSize;
            this.num = num;
        }

        public String getGoodId() {
            return goodId;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getColorAndSize() {
            return colorAndSize;
        }

        public String getNum() {
            return num;
        }
    }

    /**
     * 自定义listview适配器
     */
    private class MyAdapter4HasBuy extends BaseAdapter {
        /**
         * This initial empty list is replaced by the constructor argument, so the adapter reads
         * the fragment's shared list.
         */
        ArrayList<HasBuyGood> objects = new ArrayList<>();

        public MyAdapter4HasBuy(ArrayList<HasBuyGood> objects) {
            this.objects = objects;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null and getItemId returns 0; click handling reads hasBuyGoodsArray
            // by position instead of using these.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            // A row view is inflated only when none is being recycled; its child views are cached
            // in the tag for reuse.
            if (view == null) {
                view = LayoutInflater.from(mActivity).inflate(R.layout.item_groupchildren_hasbuy_listview, null);
                holder = new ViewHolder();
                holder.img = (ImageView) view.findViewById(R.id.item_groupchildren_hasbuy_img);
                holder.title = (TextView) view.findViewById(R.id.item_groupchildren_hasbuy_title);
                holder.colorAndSize = (TextView) view.findViewById(R.id.item_groupchildren_hasbuy_colorAndSize);
                holder.num = (TextView) view.findViewById(R.id.item_groupchildren_hasbuy_num);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The image loads asynchronously, with a placeholder drawable while loading and an
            // error drawable if the load fails.
            Picasso.with(mActivity)
                    .load(objects.get(position).getImgUrl())
                    .placeholder(R.drawable.test_loading02)
                    .error(R.drawable.test_loadingfail)
                    .into(holder.img);
            holder.title.setText(objects.get(position).getTitle());
            holder.colorAndSize.setText(objects.get(position).getColorAndSize());
            // The quantity is shown with a multiplication sign, for example "×2".
            holder.num.setText("×" + objects.get(position).getNum());
            return view;
        }

        /**
         * 每一项中的view
         */
        class ViewHolder {
            ImageView img;
            TextView title;
            TextView colorAndSize;
            TextView num;
        }
    }
}
