/*
 * Shows one sale period's detail page and a paged grid of its goods. The `AdvertItem` passed in
 * through the intent fills the header text, the header image and two countdown containers, and
 * supplies the id used in every goods request. `request2GetGoodsArray` posts the current `pageNO`;
 * `paserJson` appends the results to `arrayList`, advances `pageNO`, and sets the scroll view's
 * loading state, so the first load, pull-to-refresh and load-more all share that counter and list.
 * The second countdown container becomes visible only once the page has scrolled past `flagxp`
 * pixels. Tapping a grid cell opens that item's detail page by its `fid`.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.model.AdvertItem;
import com.ph.gzdc.dcph.model.ArrayGoodsItemForBuy;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.view.MyGridView;
import com.ph.gzdc.dcph.view.MyScrollViewForLoading;
import com.ph.gzdc.dcph.view.PHProgressBar;
import com.ph.gzdc.dcph.view.TimerContainerLinearLayout2;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

/**
 * 档期的详情页：货物列表
 */

public class GoodsArray extends Activity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        MyScrollViewForLoading.MyScrollViewForLoadingListener {

    /**
     * Countdown container in the page header; `timerContainer02` gets the same times but is shown
     * only after scrolling down.
     */
    TimerContainerLinearLayout2 timerContainer;
    /**
     * 显示不同档期的倒计时的时间容器--布局ID：id_dcphGoodsArray_tiemrContainer02
     */
    TimerContainerLinearLayout2 timerContainer02;
    /**
     * Footer text view; the scroll view receives it, and `paserJson` sets its end-of-data text.
     */
    TextView footerLayout;
    RelativeLayout relaTimerContainer02;
    /**
     * 标题
     */
    private TextView txtTitle;
    /**
     * 活动时间
     */
    private TextView txtTime;
    /**
     * 活动详情
     */
    private TextView txtDetail;
    private ImageView imgShow;

    /**
     * Backing list shared by reference with `myAdapter` and read by `onItemClick`; it is cleared
     * on refresh and appended to on every parsed page.
     */
    private ArrayList<ArrayGoodsItemForBuy> arrayList = new ArrayList<>();
    MyGridView gridView;
    MyAdapter myAdapter;
    MyScrollViewForLoading myScrollViewForLoading;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown only for the first load in `initData`; dismissed by `paserJson` or `onFailure`.
     */
    private ProgressDialog progressDialog;


    /**
     * 请求的页码
     */
    private int pageNO = 1;
    /**
     * Items requested per page; it stays fixed, while `pageNO` moves.
     */
    private int pageSize = 20;

    /**
     * The sale period from the previous screen; `null` means no header is shown and no request is
     * made from `getDataFromLastActivity`.
     */
    AdvertItem advertItem;

    /**
     * Scroll threshold in pixels for revealing the second countdown container, computed in `init`.
     */
    int flagxp;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with `addActivity` in `onCreate`, so `AppManager` stops tracking this screen when
        // it is destroyed.
        AppManager.getAppManager().finishActivity(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goodsarray);
        AppManager.getAppManager().addActivity(this);
        init();
    }

    /**
     * 对控件的初始化
     */
    private void init() {

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float flagdp = 220;
        float flagPix = metric.density;
        // Converts 220dp to pixels, e.g. density 3.0 gives 660 px, matching the 220dp header image
        // height used in `Async2GetImage`.
        flagxp = (int) (flagdp * flagPix);


        timerContainer = (TimerContainerLinearLayout2) findViewById(R.id.id_dcphGoodsArray_tiemrContainer);
        timerContainer02 = (TimerContainerLinearLayout2) findViewById(R.id.id_dcphGoodsArray_tiemrContainer02);
        relaTimerContainer02 = (RelativeLayout) findViewById(R.id.id_dcphGoodsArray_timerContainer_rela02);
        //头部
        imgShow = (ImageView) findViewById(R.id.id_dcphGoodsArray_imgHead);
        txtTitle = (TextView) findViewById(R.id.id_dcphGoodsArray_title);
        txtTime = (TextView) findViewById(R.id.id_dcphGoodsArray_time);
        txtDetail = (TextView) findViewById(R.id.id_dcphGoodsArray_detail);
        // 货物列表
        gridView = (MyGridView) findViewById(R.id.id_dcphGoodsArray_gridview);
        // The adapter holds the same `arrayList` instance, so later appends only need
        // `notifyDataSetChanged`.
        myAdapter = new MyAdapter(arrayList);
        gridView.setAdapter(myAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setFocusable(false);
        // 滚动视图
        myScrollViewForLoading = (MyScrollViewForLoading) findViewById(R.id.id_dcphGoodsArray_scrollview);
        myScrollViewForLoading.setMyScrollViewForLoadingListener(this);
        footerLayout = (TextView) findViewById(R.id.id_dcphGoodsArray_footerTxt);
        myScrollViewForLoading.setFooterTxt(footerLayout);
        // 下拉刷新
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_dcphGoodsArray_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);
        progressDialog = new ProgressDialog(this);
        // Must run before `initTitleBar`, which reads `advertItem` to set the bar title.
        getDataFromLastActivity();
        initTitleBar();
    }


    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        //返回按键
        ImageView imgBack = (ImageView) findViewById(R.id.back_img);
        imgBack.setOnClickListener(this);
        imgBack.setImageResource(R.drawable.icon_back);
        imgBack.setVisibility(View.VISIBLE);
        //标题
        TextView txtBack = (TextView) findViewById(R.id.back_txt);
        if (advertItem != null) {
            txtBack.setText(advertItem.getTitle());
        }
        txtBack.setVisibility(View.VISIBLE);
        //购物车
        ImageView imgRight = (ImageView) findViewById(R.id.right_img);
        imgRight.setImageResource(R.drawable.icon_shop_cart);
        imgRight.setVisibility(View.VISIBLE);
        imgRight.setOnClickListener(this);
    }


    /**
     * 获取从上个页面传递过来的数据
     */
    private void getDataFromLastActivity() {
        advertItem = (AdvertItem) getIntent().getExtras().getSerializable("advertItem");
        if (advertItem != null) {
            txtTitle.setText(advertItem.getTitle());//活动标题
            txtTime.setText("活动时间：" + advertItem.getStartTime() + "~" + advertItem.getEndTime());
            txtDetail.setText("活动详情：" + advertItem.getDetail());

            // The header image loads on a background task; until it finishes the view keeps
            // whatever the layout gives it.
            new Async2GetImage(imgShow, advertItem.getImg()).execute();

            long[] times = advertItem.getTime();
            // Both containers receive the same times array and both start running; the second
            // starts hidden, and `getDisplacement` toggles it.
            timerContainer.setTimes(times);
            timerContainer.beginRun();
            timerContainer02.setTimes(times);
            timerContainer02.beginRun();
            relaTimerContainer02.setVisibility(View.GONE);

            //加载数据
            initData();
        } else {
            Toast.makeText(this, "获取档期数据失败", Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * 点击事件监听器
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.back_img:
                this.finish();
                break;
            case R.id.right_img://购物车
                Intent intent = new Intent(this, ShoppingCart.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 下拉刷新监听器
     */
    @Override
    public void onRefresh() {
        if (advertItem != null) {
            // Resets the page counter before requesting, so the refresh asks for page 1. The old
            // items stay visible until the response arrives and `onSuccess` clears them.
            pageNO = 1;
            request2GetGoodsArray(1);
        } else {
            Toast.makeText(this, "档期数据加载错误", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取更多
     */
    @Override
    public void onLoading() {
        // Requests whatever page `pageNO` now points to; `paserJson` already advanced it after the
        // last successful page.
        request2GetGoodsArray(2);
    }

    /**
     * 滑动的距离监听器
     */
    @Override
    public void getDisplacement(int y) {
        Log.i("getDisplacement", "滑动到了" + y + "|||||200dp的位置像素距离为" + flagxp);
        // Shows the second countdown container once the scroll offset passes `flagxp`, e.g. past
        // 660 px at density 3.0, and hides it again when scrolled back.
        if (y > flagxp) {
            relaTimerContainer02.setVisibility(View.VISIBLE);

        } else {
            relaTimerContainer02.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, GoodsDetail.class);
        Bundle bundle = new Bundle();
        // `position` indexes straight into `arrayList`, the same list the grid renders.
        bundle.putString("goodsId", arrayList.get(position).getFid());
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * 初始化数据
     */
    private void initData() {
        progressDialog.setMessage("数据加载中...");
        progressDialog.show();
        // Flag 0 marks the first load: no list clearing, and the progress dialog shown just above
        // covers it.
        request2GetGoodsArray(0);
    }

    /**
     * 发送网络请求
     *
     * @param flag 0：首次加载，1：下拉刷新，2：加载更多
     */
    private void request2GetGoodsArray(final int flag) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        // Each request carries the period id, the current page and page size, and a fixed
        // `fstatus` of "2".
        params.addBodyParameter("fadvertId", advertItem.getId());

        Log.i("fadvert's Id", advertItem.getId());
        params.addBodyParameter("pageNO", String.valueOf(pageNO));
        params.addBodyParameter("pageSize", String.valueOf(pageSize));
        params.addBodyParameter("fstatus", "2");
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/getGoodsList", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                // The clear happens only when a refresh response arrives, and it resets the
                // loading state in case a load-more began while refreshing.
                if (flag == 1) {
                    //清除旧的数据，更新到最新的数据
                    //但是如果位于列表底部，则可能已经进入了加载状态
                    swipeRefreshLayout.setRefreshing(false);
                    arrayList.clear();
                    myScrollViewForLoading.setLoadingState(MyScrollViewForLoading.LOADNORMAL);
                }
                paserJson(responseInfo.result, flag);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                LogUtils.i("responseInfo", "访问服务器失败");
                progressDialog.dismiss();
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(GoodsArray.this, "访问服务器失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Parses one page and appends each item to `arrayList`. The image URL is built as server +
     * "/uploadImg/goods/" + the file name. `pageNO` then advances.
     */
    private void paserJson(String responseInfo, int flag) {

        try {
            JSONObject root = new JSONObject(responseInfo);
            String pagerCount = root.getString("pageCount");
            JSONArray list = root.getJSONArray("list");

            for (int i = 0; i < list.length(); i++) {
                JSONObject good = list.getJSONObject(i);
                String fid = good.getString("fid");
                String fimg = good.getString("goodsMainImg");
                String fname = good.getString("fname");
                String finfo = good.getString("finfo");
                double fgoodsPrice = good.getDouble("fgoodsPrice");

                String fpnum = good.getString("fpnum");
                String fsales = good.getString("fsales");

                ArrayGoodsItemForBuy theGood = new ArrayGoodsItemForBuy(fid, MyApp.SERVER + "/uploadImg/goods/" + fimg, fname, finfo, fgoodsPrice, fpnum, fsales);
                arrayList.add(theGood);
            }
            // Marks the end of data once the next page number exceeds `pageCount`. With a
            // `pageCount` of "3", loading page 3 moves `pageNO` to 4, and 4 > 3 sets `LOADEND`.
            pageNO++;
            if (pageNO > Integer.parseInt(pagerCount)) {
                footerLayout.setText("无更多可加载数据");
                myScrollViewForLoading.setLoadingState(MyScrollViewForLoading.LOADEND);
            } else {
                myScrollViewForLoading.setLoadingState(MyScrollViewForLoading.LOADNORMAL);
            }

            progressDialog.dismiss();

            myAdapter.notifyDataSetChanged();


        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "解析数据失败", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }


    }


    /**
     * 通过异步任务加载图片
     */
    private class Async2GetImage extends AsyncTask {

        ImageView imageView;
        String url;
        Bitmap bitmap;

        public Async2GetImage(ImageView imageView, String url) {
            this.imageView = imageView;
            this.url = url;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Picasso's synchronous `get()` runs here on the background thread; an
                // `IOException` leaves `bitmap` null.
                bitmap = Picasso.with(GoodsArray.this).load(url).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (bitmap != null) {
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                float screenWidth = metric.widthPixels;
                float dp = 220;
                float flagPix = metric.density;
                float screenHeight = dp * flagPix;
                float imgWidth = bitmap.getWidth();
                float imgHeight = bitmap.getHeight();
                /**
                 * 按较大的比例缩放图片，使其铺满屏幕宽度与220dp的高度
                 */
                float scalyNum;
                // Takes the larger of the two ratios so the image covers both the full screen
                // width and the 220dp height. Example: a 1080 px wide screen at density 3 gives a
                // 660 px target height; a 540×540 image has ratios 2.0 and about 1.22, so it
                // scales by 2.0 to 1080×1080.
                if ((screenWidth / imgWidth) > (screenHeight / imgHeight)) {
                    scalyNum = screenWidth / imgWidth;
                } else {
                    scalyNum = screenHeight / imgHeight;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(scalyNum, scalyNum);
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(newBitmap);
            } else {
                // Shown when the download failed and no bitmap was produced.
                imageView.setImageResource(R.drawable.test_loadingfail);
            }

        }
    }

    /**
     * 自定义适配器
     */
    private class MyAdapter extends BaseAdapter {
        ArrayList<ArrayGoodsItemForBuy> objects;

        public MyAdapter(ArrayList<ArrayGoodsItemForBuy> objects) {
            this.objects = objects;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a cell and caches its views in a `ViewHolder` tag only when no recycled
            // view is supplied; recycled cells reuse their holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(GoodsArray.this).inflate(R.layout.item_goodsarray_gridview, null);
                holder = new ViewHolder();
                holder.progressBar = (PHProgressBar) convertView.findViewById(R.id.item_dcphGoodsArray_progressBar);
                holder.title = (TextView) convertView.findViewById(R.id.item_dcphGoodsArray_title);
                holder.phResult = (TextView) convertView.findViewById(R.id.item_dcphGoodsArray_phResult);
                holder.price = (TextView) convertView.findViewById(R.id.item_dcphGoodsArray_price);
                holder.img = (ImageView) convertView.findViewById(R.id.item_dcphGoodsArray_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Picasso fills the cell asynchronously and shows the placeholder while the image
            // loads.
            Picasso.with(GoodsArray.this).load(objects.get(position).getImg()).placeholder(R.drawable.test_loading02).into(holder.img);
            holder.title.setText(objects.get(position).getFname());
            holder.price.setText("￥" + MathUtil.changeDouble(objects.get(position).getFgoodsPrice()));

            String salseStr = objects.get(position).getFsales();
            String pnumStr = objects.get(position).getFpnum();
            // `fsales` must parse as an int for any cell to render.
            int salse = Integer.parseInt(salseStr);
            // The target count is treated as missing when it is null, the text "null" or empty. In
            // that case the bar gets 0 and 1, and the result text is cleared so a recycled cell
            // shows no stale message.
            if (pnumStr != null && !pnumStr.equals("null") && pnumStr.length() != 0) {
                int pnum = Integer.parseInt(pnumStr);
                holder.progressBar.setParameter(salse, pnum);
                String pResult;
                // Example: 7 sold of a target of 10 gives "已拼7件，还差3件！". Reaching or passing the
                // target switches to the success message.
                if (salse < pnum) {
                    pResult = "已拼" + salse + "件，还差" + (pnum - salse) + "件！";
                } else {
                    pResult = "已拼" + salse + "件，拼货成功啦！";
                }
                holder.phResult.setText(pResult);
            } else {
                holder.progressBar.setParameter(0, 1);
                holder.phResult.setText("");
            }

            return convertView;
        }

        class ViewHolder {
            /**
             * 货物拼货进度条
             */
            PHProgressBar progressBar;
            /**
             * 货物标题
             */
            TextView title;
            /**
             * 拼货结果
             */
            TextView phResult;
            /**
             * 价格
             */
            TextView price;
            /**
             * 货物图片
             */
            ImageView img;
        }
    }

}
