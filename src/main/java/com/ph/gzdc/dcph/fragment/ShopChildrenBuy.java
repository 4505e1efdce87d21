/*
 * Lists the group-buy periods currently running, fetched from the server, each with an image,
 * dates, details and a live countdown to its end. onViewCreated calls init, which binds the list
 * to MyAdapter over presentAdverts and calls initData. initData shows a progress dialog and sends
 * the first request; a pull-down refresh sends the same request again. flagState tells the
 * callback which of the two indicators to stop. paserJson rebuilds presentAdverts in place,
 * computes each item's remaining time from the server's time field, and switches between the list
 * and an info message. Rows load their images through Async2GetImage and open GoodsArray with the
 * chosen AdvertItem.
 */
package com.ph.gzdc.dcph.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.ph.gzdc.dcph.activity.GoodsArray;
import com.ph.gzdc.dcph.model.AdvertItem;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.view.MyListView;
import com.ph.gzdc.dcph.view.TimerContainerLinearLayout;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

public class ShopChildrenBuy extends Fragment implements SwipeRefreshLayout.OnRefreshListener,AdapterView.OnItemClickListener {
    //Activity声明
    Activity mActivity;
    //ListView
    private MyListView listview;
    /**
     * MyAdapter holds this same list object, so paserJson clears and refills it rather than
     * assigning a new list. onItemClick and the adapter index it by row position.
     */
    ArrayList<AdvertItem> presentAdverts = new ArrayList<>();

    //适配器
    MyAdapter myAdapter;
    //数据提示
    private TextView txtInfo;
    //进度条
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created in initData and dismissed only by the callback of a request sent with flagState 0.
     */
    ProgressDialog progressDialog;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_shopchild_buy, container, false);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    /**
     * 初始化控件并加载数据
     *
     * @param view 用于获取控件的根视图
     */
    private void init(View view) {
        //获取ListView
        listview = (MyListView) view.findViewById(R.id.id_dcphShopChildBuy_listview);
        // The adapter starts empty; rows appear after the first response is parsed.
        myAdapter = new MyAdapter(mActivity, R.layout.item_shopchild_buy_listview, presentAdverts);
        listview.setAdapter(myAdapter);
        listview.setOnItemClickListener(this);

        //设置加载进度条
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_dcphShopChildBuy_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);

        //设置数据提示
        txtInfo = (TextView) view.findViewById(R.id.id_dcphShopChildBuy_txtInfo);

        //初始化数据
        initData();
    }


    @Override
    public void onRefresh() {
        // Refresh requests pass 1 so the callback stops the swipe spinner instead of the progress
        // dialog.
        request2GetAdvert(1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The AdvertItem travels in the Bundle as a Serializable. Unlike the row's join button,
        // this path does not first copy the row timer's current values into the item, so it
        // carries the time last stored on it.
        Intent intent = new Intent(mActivity, GoodsArray.class);
        Bundle bundle=new Bundle();
        bundle.putSerializable("advertItem",presentAdverts.get(position));
        intent.putExtras(bundle);
        mActivity.startActivity(intent);
    }

    private void initData() {
        //进度条显示
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("加载数据中...");
        progressDialog.show();
        // The progress dialog must exist before this call, because flagState 0 makes both
        // callbacks dismiss it.
        request2GetAdvert(0);
    }

    /**
     * 发送请求，到服务器获取当前拼货档期
     *
     * @param flagState 0为首次加载（关闭进度框），其他为下拉刷新
     */
    private void request2GetAdvert(final int flagState) {
        String uriAPI = MyApp.SERVER + "/api/getPresentAdvert";
        //创建网络请求对象
        HttpUtils http = new HttpUtils();
        //设置传输参数
        RequestParams params = new RequestParams();
        //发送请求
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("获取当前拼货档期成功", responseInfo.result);
                paserJson(responseInfo.result);
                // The indicator is stopped after paserJson, so it stays up until the list has been
                // updated; success and failure stop the same indicator for a given flagState.
                if (flagState == 0) {
                    progressDialog.dismiss();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (flagState == 0) {
                    progressDialog.dismiss();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // On failure presentAdverts is left as it was and only the message is shown.
                txtInfo.setText("访问网络失败，请刷新重试~");
                txtInfo.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 解析获取到的Json字符串
     */
    private void paserJson(String json) {
        try {
            ArrayList<AdvertItem> adverts = new ArrayList<>();

            JSONObject msg = new JSONObject(json);
            // time is the server's current time and is the reference for every countdown, so the
            // device clock plays no part in the remaining time.
            long time = msg.getLong("time");
            JSONArray list = msg.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject presentAdvert = list.getJSONObject(i);
                String fid = presentAdvert.getString("fid");
                String ftitle = presentAdvert.getString("ftitle");
                String fimg = presentAdvert.getString("fimg");
                long fstartTime = presentAdvert.getLong("fstartTime");
                long fendTime = presentAdvert.getLong("fendTime");

                String startTime = MathUtil.getDate(fstartTime);
                String endTime = MathUtil.getDate(fendTime);
                String finfo = presentAdvert.getString("finfo");

                // The image field is a file name, turned into a full URL under the server's advert
                // upload path.
                AdvertItem advert = new AdvertItem(fid, ftitle, MyApp.SERVER + "/uploadImg/advert/" + fimg, startTime, endTime, finfo);
                // The remaining seconds are split into days, hours, minutes and seconds. For
                // example, 90061 s gives 90061 % 60 = 1 s, 1501 % 60 = 1 min, 25 % 24 = 1 h and 1
                // day. For an end time already past, the difference is negative; because Java's /
                // and % keep the sign, the parts come out zero or negative.
                long timeDifference = (fendTime - time) / 1000;
                long[] mTime = new long[4];
                mTime[3] = (int) (timeDifference % 60);
                mTime[2] = (int) (timeDifference / 60 % 60);
                mTime[1] = (int) (timeDifference / 3600 % 24);
                mTime[0] = (int) timeDifference / 86400;
                Log.i("获取当前拼货档期成功", "拼团剩余时间：" + mTime[0] + "天" + mTime[1] + "时" + mTime[2] + "分" + mTime[3] + "秒");
                advert.setTime(mTime);

                adverts.add(advert);
            }
            // Clearing and refilling in place keeps MyAdapter's reference valid; a JSONException
            // earlier in the loop leaves the old list on screen.
            presentAdverts.removeAll(presentAdverts);
            presentAdverts.addAll(adverts);
            Log.i("adverts's size", "" + adverts.size());
            // With no current periods, the list is hidden and the message points the user to the
            // previews instead.
            if(presentAdverts.size()>0){
                listview.setVisibility(View.VISIBLE);
                txtInfo.setVisibility(View.GONE);
            }else {
                listview.setVisibility(View.GONE);
                txtInfo.setText("暂无可拼的团，先看看预告吧~");
                txtInfo.setVisibility(View.VISIBLE);
            }
            myAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mActivity, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 定时器
     */
    private void timer() {
        // The thread makes one pass over presentAdverts, taking one second off each item's time
        // array with borrowing and sleeping a second between items. For example, {0,1,0,0} becomes
        // seconds -1 → 59 and minutes -1 → 59, then hours 1 → 0, giving {0,0,59,59}.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < presentAdverts.size(); i++) {
                    long[] time = presentAdverts.get(i).getTime();
                    time[3]--;
                    if (time[3] < 0) {
                        time[2]--;
                        time[3] = 59;
                        if (time[2] < 0) {
                            time[2] = 59;
                            time[1]--;
                            if (time[1] < 0) {
                                time[1] = 23;
                                time[0]--;
                            }
                        }
                    }
                    // setTime is called only while every part is non-negative and the seconds stay
                    // above zero, so a count that reaches zero seconds or goes below zero is not
                    // passed to setTime.
                    if (time[0] >= 0 && time[1] >= 0 && time[2] >= 0 && time[3] > 0) {
                        presentAdverts.get(i).setTime(time);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * 适配器
     */
    private class MyAdapter extends ArrayAdapter {
        Context context;
        int resource;
        /**
         * The same list object as presentAdverts, so getCount and getView see each refill.
         */
        ArrayList<AdvertItem> objects;

        public MyAdapter(Context context, int resource, ArrayList<AdvertItem> objects) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
            this.objects = objects;
        }

        @Override
        public void notifyDataSetChanged() {

            super.notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // ArrayAdapter's getItemId returns the position, so this logs the row index.
            Log.i("id", "" + this.getItemId(position));

            View view = convertView;
            ViewHolder holder = null;

            // A row is inflated only when no recycled view is offered; ViewHolder caches its views
            // in the tag so recycled rows skip findViewById.
            if (view == null) {

                view = LayoutInflater.from(context).inflate(resource, null);

                holder = new ViewHolder();

                //控件的获取
                holder.img = (ImageView) view.findViewById(R.id.item_dcphChildBuy_img);
                holder.lastTime = (TimerContainerLinearLayout) view.findViewById(R.id.item_dcphChildBuy_timer_container);
                holder.title = (TextView) view.findViewById(R.id.item_dcphChildBuy_title);
                holder.time = (TextView) view.findViewById(R.id.item_dcphChildBuy_time);
                holder.detail = (TextView) view.findViewById(R.id.item_dcphChildBuy_detail);
                holder.enty = (Button) view.findViewById(R.id.item_dcphChildBuy_enty);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            //显示自定义项目数据
            new Async2GetImage(holder.img, objects.get(position).getImg()).execute();
            holder.title.setText(objects.get(position).getTitle());
            holder.time.setText("活动时间：" + objects.get(position).getStartTime() + "~" + objects.get(position).getEndTime());
            holder.detail.setText("活动详情：" + objects.get(position).getDetail());
            // position and the holder are captured as finals for the click listener. The listener
            // is replaced on every bind, so it refers to the row's current item.
            final ViewHolder finalHolder = holder;

            //立即参团按钮点击事件
            holder.enty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the row's countdown is running, its current values are written into
                    // the item first, so GoodsArray receives the remaining time as displayed
                    // rather than the value parsed at load.
                    if (finalHolder.lastTime.isStop()) {
                        Toast.makeText(mActivity, "亲，本期拼团已结束~", Toast.LENGTH_SHORT).show();
                    } else {
                        long[] times = finalHolder.lastTime.getTimes();
                        objects.get(position).setTime(times);
                        Intent intent = new Intent(mActivity, GoodsArray.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("advertItem", objects.get(position));
                        intent.putExtras(bundle);
                        mActivity.startActivity(intent);
                    }
                }
            });


            //显示拼团剩余时间
            long[] times = objects.get(position).getTime();
            // Every bind, including one of a recycled view, resets the row timer to the item's
            // stored time and starts it.
            holder.lastTime.setTimes(times);
            holder.lastTime.beginRun();

            return view;
        }


        /**
         * 辅助类（辅助布局控件的获取）
         */
        class ViewHolder {
            ImageView img;
            TimerContainerLinearLayout lastTime;
            TextView title, time, detail;
            Button enty;
        }
    }

    /**
     * 辅助类（获取图片）
     */
    private class Async2GetImage extends AsyncTask {

        /**
         * One task per bind: it downloads url, scales the bitmap to fill the row's width and
         * height, and shows it only if imageView is still tagged with the same url.
         */
        ImageView imageView;
        Bitmap bitmap;
        String url;


        public Async2GetImage(ImageView imageView, String url) {
            this.imageView = imageView;
            this.url = url;
            imageView.setTag(url); // 行被复用后，旧的下载结果不再显示
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                // Picasso's get() loads synchronously, which is why it runs in doInBackground. On
                // IOException, bitmap stays null and the load-failure image is shown.
                bitmap = Picasso.with(mActivity).load(url).get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            // A recycled row may have been rebound to another URL since this task started; the
            // newer task owns the view, so this result is dropped.
            if (!url.equals(imageView.getTag())) {
                return;
            }
            if (bitmap != null) {

                //获取屏幕大小
                DisplayMetrics metric = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);

                float screenWidth = metric.widthPixels;
                float targetHeight = 180 * metric.density;

                //图片大小
                float imgWidth = bitmap.getWidth();
                float imgHeight = bitmap.getHeight();

                float scalyNum;
                //决定用x方向的还是y方向的放大倍率
                if (screenWidth / imgWidth > targetHeight / imgHeight) {
                    scalyNum = (screenWidth / imgWidth);
                } else {
                    scalyNum = (targetHeight / imgHeight);
                }

                //实现图片缩放
                Matrix matrix = new Matrix();
                matrix.postScale(scalyNum, scalyNum);
                // createBitmap with the matrix returns a scaled copy, and the true flag filters
                // the scaled pixels.
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                imageView.setImageBitmap(newBitmap);
            } else {
                imageView.setImageResource(R.drawable.test_loadingfail);
            }
        }
    }

}
