/*
 * Shows a pull-to-refresh list of upcoming advert previews fetched from the server. After the view
 * is created, init wires the list, adapter and refresh layout, then initData starts the first
 * request with flag 0; a pull-to-refresh starts the same request with flag 1. A successful
 * response is parsed into AdvertItem objects that replace the contents of previewArray in place,
 * and the adapter holds that same list. Each row downloads and scales its image on a background
 * task. Tapping a row opens EventActivity, and a row's button opens PublishActivity; both pass the
 * advert id.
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
import com.ph.gzdc.dcph.activity.EventActivity;
import com.ph.gzdc.dcph.model.AdvertItem;
import com.ph.gzdc.dcph.sell_client.photopicker.activity.PublishActivity;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.MyListView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopChildrenPreview extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener{


    /**
     * Set in onAttach, before onViewCreated runs, and used afterwards as the context for dialogs,
     * toasts, intents and display metrics.
     */
    Activity mActivity;
    private MyListView listview;
    SwipeRefreshLayout swipeRefreshLayout;
    private TextView txtInfo;
    MyAdapter myAdapter;
    /**
     * The adapter keeps a reference to this same list, so it must only be cleared and refilled,
     * never reassigned, or the list view would keep showing the old object.
     */
    ArrayList<AdvertItem>previewArray=new ArrayList<>();
    ProgressDialog progressDialog;

    private MyApp myApp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity=activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_shopchild_preview,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read later by the adapter's getView to decide whether a row shows its upload button.
        myApp=(MyApp)mActivity.getApplication();

        init(view);
    }

    private void init(View view) {

        listview = (MyListView) view.findViewById(R.id.id_dcphShopChildPreview_listview);
        // The adapter is created while previewArray is still empty, so the list starts blank until
        // the first response is parsed.
        myAdapter = new MyAdapter(mActivity, R.layout.item_shopchild_preview_listview, previewArray);
        listview.setAdapter(myAdapter);
        listview.setOnItemClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_dcphShopChildPreview_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);

        txtInfo = (TextView) view.findViewById(R.id.id_dcphShopChildPreview_txtInfo);
        progressDialog = new ProgressDialog(mActivity);

        initData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes previewArray directly, so it is valid only while the adapter and the
        // list hold the same contents.
        String idd=String.valueOf(previewArray.get(position).getId());

        Intent intent=new Intent();
        intent.setClass(mActivity, EventActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("idd",idd);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Flag 1 makes the callbacks stop the swipe spinner instead of dismissing the progress
        // dialog.
        request2GetPreViewData(1);
    }

    private void initData() {
        progressDialog.setTitle("提示");
        progressDialog.setMessage("加载数据中...");
        request2GetPreViewData(0);
    }

    /**
     * flagState only chooses which indicator to stop: 0 dismisses the progress dialog, and any
     * other value stops the swipe refresh spinner.
     */
    private void request2GetPreViewData(final int flagState) {
        HttpUtils http=new HttpUtils();
        // No body parameters are added, so the POST carries an empty form.
        RequestParams params=new RequestParams();
        String url=MyApp.SERVER + "/api/getExpectedAdvert";
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("获取预告成功", responseInfo.result);
                paserJsonGetPreViewData(responseInfo.result);
                if (flagState == 0) {
                    progressDialog.dismiss();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(mActivity, "访问网络失败", Toast.LENGTH_SHORT).show();
                if (flagState == 0) {
                    progressDialog.dismiss();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // On failure the list is hidden and the retry message is shown, even if rows from
                // an earlier load are still in previewArray.
                listview.setVisibility(View.GONE);
                txtInfo.setText("访问网络失败，请刷新重试~");
                txtInfo.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Items are collected in a local list first, so a JSONException partway through leaves
     * previewArray and the visible rows as they were, and only a toast appears.
     */
    private void paserJsonGetPreViewData(String responseInfo) {
        try {
            ArrayList<AdvertItem>adverts=new ArrayList<AdvertItem>();
            JSONObject msg=new JSONObject(responseInfo);
            // Expects {"list":[{fid, ftitle, fimg, fstartTime, fendTime, finfo}, ...]}; a missing
            // key makes the getter throw and aborts the whole parse.
            JSONArray list=msg.getJSONArray("list");
            for (int i=0;i<list.length();i++) {
                JSONObject expectedAdvert=list.getJSONObject(i);
                String fid = expectedAdvert.getString("fid");
                String ftitle = expectedAdvert.getString("ftitle");
                String fimg = expectedAdvert.getString("fimg");
                long fstartTime = expectedAdvert.getLong("fstartTime");
                long fendTime = expectedAdvert.getLong("fendTime");
                String finfo = expectedAdvert.getString("finfo");
                // The image field holds only a file name, which is joined to SERVER plus
                // "/uploadImg/advert/"; both timestamps are converted with MathUtil.getDate.
                AdvertItem object = new AdvertItem(fid, ftitle, MyApp.SERVER + "/uploadImg/advert/" + fimg, MathUtil.getDate(fstartTime), MathUtil.getDate(fendTime), finfo);
                adverts.add(object);
            }
            // Removing the list from itself empties it while keeping the same object that the
            // adapter holds.
            previewArray.removeAll(previewArray);
            previewArray.addAll(adverts);
            Log.i("adverts2' size",""+adverts.size());
            // An empty but valid response swaps the list for the "no preview" message instead of
            // showing an empty list.
            if (previewArray.size() > 0) {
                listview.setVisibility(View.VISIBLE);
                txtInfo.setVisibility(View.GONE);
            } else {
                Log.i("previewArray",""+previewArray.size());
                listview.setVisibility(View.GONE);
                txtInfo.setText("当前无拼团预告~");
                txtInfo.setVisibility(View.VISIBLE);
            }
            myAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mActivity, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches one row image off the main thread and scales it to the screen width; Picasso's get()
     * blocks, which is why it runs in doInBackground.
     */
    private class Async2GetImage extends AsyncTask{

        ImageView imageView;
        String url;
        Bitmap bitmap;

        public Async2GetImage(ImageView imageView, String url){
            this.imageView=imageView;
            this.url=url;
            imageView.setTag(url); // 行被复用后，旧的下载结果不再显示
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // On IOException the bitmap stays null, so onPostExecute shows the load-failure
                // drawable.
                bitmap= Picasso.with(mActivity).load(url).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // If the row has been rebound to another URL since this task started, the stale result
            // is dropped.
            if(!url.equals(imageView.getTag())){
                return;
            }
            if(bitmap!=null){
                DisplayMetrics metric = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
                float screenWidth  = metric.widthPixels;     // 屏幕宽度（像素）
                float imgWidth=bitmap.getWidth();
                // Scales uniformly to fill the screen width: on a 1080-pixel-wide screen a 540×300
                // image gets factor 2.0 and becomes 1080×600, so the aspect ratio is kept.
                float scalyNum=screenWidth/imgWidth;
                Matrix matrix=new Matrix();
                matrix.postScale(scalyNum,scalyNum);
                Bitmap newBitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
                imageView.setImageBitmap(newBitmap);
            }else{
                imageView.setImageResource(R.drawable.test_loadingfail);
            }
        }
    }

    private class MyAdapter extends ArrayAdapter{

        Context context;
        int resource;
        ArrayList<AdvertItem>objects;

        public MyAdapter(Context context, int resource, ArrayList<AdvertItem>objects) {
            super(context, resource,objects);

            this.context=context;
            this.resource=resource;
            this.objects=objects;
        }

        @Override
        public int getCount() {
            // Reads the live size of the shared list, so it reflects each refill after
            // notifyDataSetChanged.
            return objects.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(resource, null);
                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.item_dcphChildPreView_img);
                holder.title = (TextView) convertView.findViewById(R.id.item_dcphChildPreView_title);
                holder.time = (TextView) convertView.findViewById(R.id.item_dcphChildPreView_time);
                holder.detail = (TextView) convertView.findViewById(R.id.item_dcphChildPreView_detail);
                holder.uploading = (Button) convertView.findViewById(R.id.item_dcphChildPreView_upLoading);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A new download starts on every bind, including when a scrolled row is reused; the
            // URL tag set by the task ensures that only the newest request for a view is applied.
            new Async2GetImage(holder.img, objects.get(position).getImg()).execute();

            // The button is hidden only when the stored supplier id equals the literal string
            // "fsupplierid", and shown for any other value.
            if(myApp.getFsupplierid().equals("fsupplierid")){
                holder.uploading.setVisibility(View.GONE);
            }else{
                holder.uploading.setVisibility(View.VISIBLE);
            }

            holder.title.setText(objects.get(position).getTitle());
            holder.time.setText("活动时间：" + objects.get(position).getStartTime() + "~" + objects.get(position).getEndTime());
            holder.detail.setText("活动详情：" + objects.get(position).getDetail());

            // The listener is replaced on each bind so the captured position matches the row's
            // current item.
            holder.uploading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(mActivity, PublishActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("fadvertId",objects.get(position).getId());
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView img;
            TextView title;
            TextView time;
            TextView detail;
            Button uploading;
        }
    }
}
