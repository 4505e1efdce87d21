/*
 * Shows a customer-service screen: a title bar with a button that opens a bottom contact dialog,
 * and a list whose first two rows are fixed entries followed by announcements fetched from the
 * server. onViewCreated calls init, which binds the list to an adapter over annoListArray and
 * starts the request. The POST response goes to paserJson, which rebuilds annoListArray in place
 * and notifies the adapter. Row clicks route by position: the two fixed rows open their own list
 * screens, and later rows open one announcement by its id. The host activity kept from onAttach is
 * used for inflation, toasts and intents.
 */
package com.ph.gzdc.dcph.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.ph.gzdc.dcph.activity.AnnoActivity;
import com.ph.gzdc.dcph.activity.AnnoListActivity;
import com.ph.gzdc.dcph.activity.NewsListActivity;
import com.ph.gzdc.dcph.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

public class NotifyFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView listview;
    //私有字段
    private ArrayList<AnnoListItem> annoListArray = new ArrayList<AnnoListItem>();
    private MyAdapter4AnnoList adapter;
    //声明Activity对象
    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for init, the adapter and the network callbacks; it is set here, before
        // onCreateView and onViewCreated run.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_notify,container,false);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Holds the most recently built contact dialog so the cancel row's listener can dismiss it;
     * each tap on the title button builds a new one.
     */
    private Dialog dialog;
    private void init(View view){

        TextView tv = (TextView)view.findViewById(R.id.title_tv);
        tv.setText("客服中心");
        tv.setVisibility(View.VISIBLE);
        TextView add = (TextView)view.findViewById(R.id.title_tv_right);
        add.setText("客服");
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               select();

            }
        });

        // Looked up through the host activity rather than the inflated view passed in. The adapter
        // is attached while the list is still empty, and rows appear once request2AnnoList's
        // response is parsed.
        listview = (ListView) mActivity.findViewById(R.id.id_dcphAnnolist_listview);
        adapter = new MyAdapter4AnnoList(annoListArray);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        request2AnnoList();
    }

    /**
     * Builds and shows a bottom-anchored dialog with four rows: two place a phone call, one opens
     * a chat link and one dismisses the dialog.
     */
    private void select() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_select, null);
        TextView qqTv = (TextView) view.findViewById(R.id.zb1);
        TextView phoneTv = (TextView) view.findViewById(R.id.zb3);
        TextView callTv = (TextView) view.findViewById(R.id.zb4);
        TextView cancelTv = (TextView) view.findViewById(R.id.zb5);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setWindowAnimations(R.style.mystyle);

        cancelTv.setAlpha(0.85f);
        qqTv.setAlpha(0.85f);
        phoneTv.setAlpha(0.85f);
        callTv.setAlpha(0.85f);


        // The window width is changed after show(). lp.width is the screen width divided by 1.05,
        // so a 1080 px wide screen gives (int) 1028.57 = 1028 px.
        dialog.show();
        DisplayMetrics dm = getActivity().getApplicationContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (dm.widthPixels / 1.05);
        dialog.getWindow().setAttributes(lp);


        // The inflated rows become the dialog's content only after it has been shown and resized.
        dialog.setContentView(view);
        qqTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no installed app handles this URI scheme, startActivity throws
                // ActivityNotFoundException.
                String url = "mqqwpa://im/chat?chat_type=wpa&uin=10000001";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        phoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials at once with no confirmation screen and needs the CALL_PHONE
                // permission at run time; without it startActivity throws SecurityException.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-55501234"));
                startActivity(intent);
            }
        });


        callTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the same ACTION_CALL intent, to the same number, as the phone row above.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-55501234"));
                startActivity(intent);
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 and 1 are the fixed entries paserJson puts first, and their placeholder ids
        // are never read here. From position 2 on, the list row index matches annoListArray
        // because the adapter shows that same list in order.
        if(position==0){
            Intent intent0 = new Intent(mActivity, AnnoListActivity.class);
            startActivity(intent0);
        }else if(position==1){
            CommonUtils.launchActivity(mActivity, NewsListActivity.class);
        }else {
            Intent intent = new Intent(this.mActivity, AnnoActivity.class);
            intent.putExtra("annoId", annoListArray.get(position).getId());
            startActivity(intent);
        }
    }

    /**
     * 发送请求获取平台公告
     */
    private void request2AnnoList() {
        // Sends a POST with an empty parameter set. The callback either hands the raw body to
        // paserJson or shows a network-failure toast and leaves the current list as it is.
        String uriAPI = MyApp.SERVER + "/api/getAnnouncementList";
        //创建网络请求对象
        HttpUtils http = new HttpUtils();
        //设置传输参数
        RequestParams params = new RequestParams();
        //发送请求
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("获取平台公告", responseInfo.result);
                paserJson(responseInfo.result);
            }
            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(mActivity, "访问网络失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 解析获取到的Json字符串
     */
    private void paserJson(String json) {
        try {
            // Rows are collected in a local list first, so a JSONException partway through leaves
            // annoListArray and the screen untouched.
            ArrayList<AnnoListItem> annolist = new ArrayList<>();

            JSONObject msg = new JSONObject(json);
            JSONArray list = msg.getJSONArray("list");
            // The two fixed entries go first, with a placeholder id and time 0; getView hides the
            // time for these two positions.
            annolist.add(new AnnoListItem("-99999","常见问题",0));
            annolist.add(new AnnoListItem("-99999","消息提醒",0));
            // Each element must have fid, ftitle and fcreatTime, or getString/getLong throw and
            // the whole response is dropped. Three announcements give five rows in total.
            for(int i=0;i<list.length();i++){
                JSONObject anno = list.getJSONObject(i);
                String id = anno.getString("fid");
                String title=anno.getString("ftitle");
                long creatTime =anno.getLong("fcreatTime");
                annolist.add(new AnnoListItem(id,title,creatTime));
            }
            Log.i("sizePaserJson", "" + annolist.size());
            // removeAll with the list itself empties it while keeping the object the adapter
            // holds; notifyDataSetChanged then redraws from the refilled list.
            annoListArray.removeAll(annoListArray);
            annoListArray.addAll(annolist);
            Log.i("sizeList", "" + annoListArray.size());
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mActivity, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 列表项
     */
    private class AnnoListItem {
        /**
         * id is what onItemClick passes to AnnoActivity as "annoId"; creatTime is read from
         * fcreatTime and shown by getView for positions 2 and later.
         */
        String id;
        String title;
        long creatTime;

        public AnnoListItem(String id, String title, long creatTime) {
            this.title = title;
            this.id = id;
            this.creatTime = creatTime;
        }

        public String getId() {
            return id;
        }
        public String getTitle() {
            return title;
        }
        public long getCreatTime() {

            return creatTime;
        }
    }

    /**
     * Adapter类
     */
    private class MyAdapter4AnnoList extends BaseAdapter {

        /**
         * The constructor replaces this with the fragment's annoListArray, so the row count and
         * contents follow that list.
         */
        private ArrayList<AnnoListItem> objects = new ArrayList<>();

        public MyAdapter4AnnoList(ArrayList<AnnoListItem> objects) {
            this.objects = objects;
        }

        /**
         * The row count comes straight from the shared list, so it changes as soon as paserJson
         * refills it.
         */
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

            View view = convertView;
            ViewHolder holder = null;

            // A row is inflated only when no recycled view is offered. Its TextViews are cached in
            // a ViewHolder tag so recycled rows skip findViewById.
            if (view == null) {

                view = LayoutInflater.from(mActivity).inflate(R.layout.item_annolist_listview, null);

                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.item_dcphAnnoList_title);
                holder.time = (TextView) view.findViewById(R.id.item_dcphAnnoList_time);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            //前两项为固定入口，不显示时间
            if(position==0||position==1){
                holder.title.setText(objects.get(position).getTitle());
                holder.time.setVisibility(View.GONE);
            }else{
                //显示自定义项目数据
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // format takes the long as epoch milliseconds, so fcreatTime must be in
                // milliseconds. "HH" is the 24-hour hour, 00 to 23.
                String date=sdf.format(objects.get(position).getCreatTime());
                holder.time.setText(date);
                // Visibility is set back to VISIBLE because a recycled view may come from row 0 or
                // 1, where the time was hidden.
                holder.time.setVisibility(View.VISIBLE);
                holder.title.setText(objects.get(position).getTitle());
            }
            return view;
        }

        class ViewHolder {
            TextView title, time;
        }
    }
}
