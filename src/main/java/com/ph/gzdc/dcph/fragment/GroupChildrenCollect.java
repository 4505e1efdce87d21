/*
 * Shows the signed-in user's favourite goods in a pull-to-refresh list, and opens a goods detail
 * screen when a row is tapped. Each time the fragment resumes, and on each pull-down, it posts the
 * user id to the favourites API. The JSON reply is parsed into CollectItem rows, which replace the
 * contents of collectArray in place. MyAdapter reads that same list object, so the list view shows
 * the new rows once it is notified. showView then chooses between the list and an info text,
 * depending on whether any rows exist.
 */
package com.ph.gzdc.dcph.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.ph.gzdc.dcph.view.PHProgressBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * “我的”界面，“我的收藏”子fragment控制类
 *
 * @Package com.ph.gzdc.dcph.fragment
 */

public class GroupChildrenCollect extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private MyListView listview;
    private MyAdapter myAdapter;
    private TextView txtInfo;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Activity mActivity;
    private MyApp myApp;
    private String userId;

    /**
     * The adapter holds a reference to this exact list, so it must be changed in place (cleared
     * and refilled) and never reassigned, or the adapter would keep showing the old rows.
     */
    private ArrayList<CollectItem> collectArray = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groupchild_collect, container, false);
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
        // The activity saved here is used by init, by the request callbacks and by the adapter;
        // onAttach runs before onViewCreated, so init can rely on it being set.
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the detail screen refreshes the list; flag 0
        // tells the callbacks not to touch the swipe spinner, because no gesture started it.
        request2GetCollect(0);
    }

    private void init(View view) {
        // The user id is read once per view creation, and every favourites request below posts
        // this stored value.
        myApp = (MyApp) mActivity.getApplication();
        userId = myApp.getFid();

        listview = (MyListView) view.findViewById(R.id.id_dcphGroupChildrenCollect_listview);
        myAdapter = new MyAdapter(mActivity, R.layout.item_groupchildren_collect_listview, collectArray);
        listview.setAdapter(myAdapter);
        listview.setOnItemClickListener(this);

        txtInfo = (TextView) view.findViewById(R.id.id_dcphGroupChildrenCollect_info);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_dcphGroupChildrenCollect_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);       //加载进度条颜色
        swipeRefreshLayout.setOnRefreshListener(this);

        // Shows whatever collectArray already holds; on first creation it is empty, so the info
        // text stays visible until the first reply arrives.
        showView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mActivity, GoodsDetail.class);
        Bundle bundle = new Bundle();
        // The position is used directly as an index into collectArray, the adapter's backing list,
        // to find the goods id passed to the detail screen.
        bundle.putString("goodsId", collectArray.get(position).getGoodsId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Flag 1 makes the callbacks stop the spinner that the pull gesture started.
        request2GetCollect(1);
    }

    /**
     * 请求收藏的商品列表
     *
     * @param flag      0：刚进入请求，1：刷新操作
     */
    private void request2GetCollect(final int flag) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", userId);

        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/getMyFavorites", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("获取收藏商品列表成功", responseInfo.result);
                // Only a refresh request stops the spinner; requests with flag 0 come from
                // onResume, which never started it.
                if (flag == 1)
                    swipeRefreshLayout.setRefreshing(false);

                // The empty-state text is set before parsing, so if the reply holds no items,
                // showView reveals this message; if items exist, showView hides it.
                txtInfo.setText("暂无收藏商品~");
                paserJson(responseInfo.result);

            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (flag == 1)
                    swipeRefreshLayout.setRefreshing(false);

                // Visibility is not changed here, so this message is only seen when txtInfo is
                // already showing, that is, when collectArray is empty; existing rows stay on
                // screen.
                txtInfo.setText("访问网络失败，请刷新重试");
            }
        });
    }

    /**
     * 解析json获取收藏商品列表
     *
     * @param responseInfo
     */
    private void paserJson(String responseInfo) {
        try {
            JSONObject Jobject = new JSONObject(responseInfo);
            // The reply must be an object with a "list" array; a missing key or a wrong type
            // throws JSONException, which is caught below.
            JSONArray list = Jobject.getJSONArray("list");

            // Rows are first collected in a separate list, so a parse error on any item leaves
            // collectArray and the screen unchanged.
            ArrayList<CollectItem> array = new ArrayList<>();               //存放解析到的商品信息

            for (int i = 0; i < list.length(); i++) {
                JSONObject jo = list.getJSONObject(i);
                String goodsId = jo.getString("fgoodsId");
                String img = jo.getString("mainImg");
                String title = jo.getString("goodsName");
                String color = jo.getString("goodsColor");
                String size = jo.getString("goodsSize");
                String price = jo.getString("goodsPrice");
                // getInt throws if "sales" or "pnum" is missing or not numeric, and that aborts
                // the whole parse.
                int sales = jo.getInt("sales");
                int num = jo.getInt("pnum");

                Log.i("cellect's info", sales + "|" + num);
                // Colour and size are joined with a bar, so colour "Red" and size "XL" give
                // "Red|XL"; the image URL is the server base, then the goods upload path, then the
                // file name.
                CollectItem item = new CollectItem(goodsId, title, (color + "|" + size), price, MyApp.SERVER + "/uploadImg/goods/" + img, sales, num);
                array.add(item);
            }
            // Removing the list from itself empties it without replacing the object, so the
            // adapter's reference stays valid.
            collectArray.removeAll(collectArray);
            collectArray.addAll(array);
            // Visibility is updated before the adapter is notified; with zero rows the list is
            // hidden and the empty-state text is shown.
            showView();
            myAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mActivity, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示隐藏控件
     */
    private void showView() {
        // Exactly one of the list and the info text is visible, depending on whether any rows are
        // loaded.
        if (collectArray.size() > 0) {
            listview.setVisibility(View.VISIBLE);
            txtInfo.setVisibility(View.GONE);
        } else {
            listview.setVisibility(View.GONE);
            txtInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 收藏商品信息
     */
    class CollectItem {
        String goodsId;
        String title;
        String colorAndSize;
        String price;
        String imgUrl;
        int sales;
        int num;

        public CollectItem(String goodsId, String title, String colorAndSize, String price, String imgUrl, int sales, int num) {
            this.goodsId = goodsId;
            this.title = title;
            this.colorAndSize = colorAndSize;
            this.price = price;
            this.imgUrl = imgUrl;
            this.sales = sales;
            this.num = num;
        }

        public String getGoodsId() {
            return goodsId;
        }

        public String getTitle() {
            return title;
        }

        public String getColorAndSize() {
            return colorAndSize;
        }

        public String getPrice() {
            return price;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public int getSales() {
            return sales;
        }

        public int getNum() {
            return num;
        }
    }

    /**
     * 自定义“我的收藏”列表适配器
     */
    private class MyAdapter extends ArrayAdapter {
        Context context;
        int resource;
        ArrayList<CollectItem> objects;

        public MyAdapter(Context context, int resource, ArrayList<CollectItem> objects) {
            super(context, resource, objects);
            this.context = context;
            this.objects = objects;
            this.resource = resource;
        }

        @Override
        public int getCount() {
            // The count comes straight from the shared list, so it reflects each refill done in
            // paserJson once notifyDataSetChanged is called.
            return objects.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row view is inflated only when there is none to recycle; its child views are
            // cached in a ViewHolder stored as the tag, so recycled rows skip the findViewById
            // calls.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(resource, null);
                holder = new ViewHolder();

                holder.img = (ImageView) view.findViewById(R.id.item_groupchildren_collect_img);
                holder.title = (TextView) view.findViewById(R.id.item_groupchildren_collect_title);
                holder.colorAndSize = (TextView) view.findViewById(R.id.item_groupchildren_collect_colorAndSize);
                holder.price = (TextView) view.findViewById(R.id.item_groupchildren_collect_price);
                holder.info = (TextView) view.findViewById(R.id.item_groupchildren_collect_info);
                holder.phProgressBar = (PHProgressBar) view.findViewById(R.id.item_groupchildren_collect_phProgressBar);
                view.setTag(holder);

            } else
                holder = (ViewHolder) view.getTag();

            // Picasso loads the image asynchronously, shows the placeholder meanwhile and the
            // error drawable on failure; loading into a recycled ImageView replaces any earlier
            // request for that view.
            Picasso.with(mActivity)
                    .load(objects.get(position).getImgUrl())
                    .placeholder(R.drawable.test_loading02)
                    .error(R.drawable.test_loadingfail)
                    .into(holder.img);

            holder.title.setText(objects.get(position).getTitle());
            holder.colorAndSize.setText(objects.get(position).getColorAndSize());
            holder.price.setText("￥" + objects.get(position).getPrice());

            int sales = objects.get(position).getSales();
            int num = objects.get(position).getNum();

            // The progress bar receives both counts; how it draws them is handled by
            // PHProgressBar.
            holder.phProgressBar.setParameter(sales, num);
            // For example, sales 3 and num 5 give "已拼3，还差2件" (5 − 3 = 2 left); once sales reaches
            // or exceeds num, the completed message is shown instead.
            if (sales < num)
                holder.info.setText("已拼" + sales + "，还差" + (num - sales) + "件");
            else
                holder.info.setText("拼货已经完成啦！");
            return view;
        }

        /**
         * 每一项中的view
         */
        class ViewHolder {
            ImageView img;
            TextView title;
            TextView colorAndSize;
            TextView price;
            TextView info;
            PHProgressBar phProgressBar;
        }
    }
}
