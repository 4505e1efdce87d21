/*
 * Fetches the announcement list from the server and shows each entry's title and creation time,
 * opening a detail screen when a row is tapped. onCreate registers the screen with AppManager,
 * fills the title bar, then init binds an adapter to annoListArray and fires the POST request. The
 * success callback passes the body to paserJson, which parses into a temporary list, swaps its
 * contents into annoListArray in place and notifies the adapter. Because the adapter and
 * onItemClick both read that same ArrayList instance, the in-place swap is what makes the new rows
 * and their ids visible to both.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.ph.gzdc.dcph.utils.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

public class AnnoListActivity extends Activity implements View.OnClickListener ,AdapterView.OnItemClickListener{
    private ListView listview;
    /**
     * Shared by reference with the adapter, so it must be refilled in place and never reassigned,
     * or the adapter would keep showing the old list.
     */
    private ArrayList<AnnoListItem> annoListArray=new ArrayList<>();
    private MyAdapter4AnnoList adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annolist);
        Log.d("dcph",getClass().getSimpleName());
        // 添加Activity到堆栈(比如需要强制结束的Activity)
        AppManager.getAppManager().addActivity(this);
        initTitleBar();
        init();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 结束Activity&从堆栈中移除
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * The adapter is assigned before request2AnnoList runs, so paserJson can call
     * notifyDataSetChanged on it when the response arrives.
     */
    private void init() {
        listview=(ListView)findViewById(R.id.id_dcphAnnolist_listview);
        adapter=new MyAdapter4AnnoList(annoListArray);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        request2AnnoList();
    }

    private void initTitleBar() {
        ImageView imgBack=(ImageView)findViewById(R.id.back_img);
        imgBack.setImageResource(R.drawable.icon_back);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);
        TextView txtBack=(TextView)findViewById(R.id.back_txt);
        txtBack.setText("公告列表");
        txtBack.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int vId=v.getId();
        // Only the back image is handled; any other clicked view falls through and does nothing.
        switch (vId){
            case R.id.back_img:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent=new Intent(this,AnnoActivity.class);
        // The position indexes annoListArray directly, which matches the rows because the
        // adapter's count is that same list's size.
        intent.putExtra("annoId",annoListArray.get(position).getId());
        startActivity(intent);
    }

    private class MyAdapter4AnnoList extends BaseAdapter{
        private ArrayList<AnnoListItem> objects=new ArrayList<>();

        public MyAdapter4AnnoList(ArrayList<AnnoListItem> objects){
            this.objects=objects;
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
            View view = convertView;
            ViewHolder holder = null;
            // A row view is inflated only when none is recycled; its holder is stored as the tag
            // so recycled views skip the findViewById lookups.
            if (view == null) {
                view = LayoutInflater.from(AnnoListActivity.this).inflate(R.layout.item_annolist_listview, null);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.item_dcphAnnoList_title);
                holder.time=(TextView) view.findViewById(R.id.item_dcphAnnoList_time);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The long creatTime is formatted as epoch milliseconds in the device's default time
            // zone, so a value of 0 shows the 1970-01-01 epoch shifted to local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String date = sdf.format(objects.get(position).getCreatTime());
            holder.time.setText(date);
            holder.title.setText(objects.get(position).getTitle());
            return view;

        }
        class ViewHolder {
            TextView time;
            TextView title;
        }
    }
    private class AnnoListItem{
        String title;
        String id;
        long creatTime;
        public AnnoListItem(String id,String title,long creatTime){
            this.title=title;
            this.id=id;
            this.creatTime=creatTime;
        }
        public String getId(){
            return id;
        }
        public String getTitle(){
            return title;
        }
        public long getCreatTime(){
            return creatTime;
        }

    }
    private void request2AnnoList(){
        // The request is a POST with no body parameters.
        String uriAPI = MyApp.SERVER + "/api/getAnnouncementList";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params,new RequestCallBack<String>() {

           @Override
           public void onSuccess(ResponseInfo<String> responseInfo) {
                paserJson(responseInfo.result);
           }

            @Override
           public void onFailure(HttpException e, String s) {
                Toast.makeText(AnnoListActivity.this, "访问网络失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /*
    * 解析公告列表：读取"list"数组中每项的fid、ftitle、fcreatTime
    * */
    private void paserJson(String responseInfo) {
        try {
            // Parsing into a separate list first means a JSON error partway through leaves the
            // rows already on screen unchanged.
            ArrayList<AnnoListItem> annolist=new ArrayList<>();
            JSONObject jsonObject=new JSONObject(responseInfo);
            JSONArray list=jsonObject.getJSONArray("list");
            for(int i=0;i<list.length();i++){
                JSONObject anno=list.getJSONObject(i);
                String id=anno.getString("fid");
                String title=anno.getString("ftitle");
                // getLong accepts either a JSON number or a numeric string for fcreatTime.
                long creatTime=anno.getLong("fcreatTime");
                annolist.add(new AnnoListItem(id,title,creatTime));
            }
            // Removing the list from itself empties it, the same as clear, before the parsed items
            // are copied in.
            annoListArray.removeAll(annoListArray);
            annoListArray.addAll(annolist);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this,"数据解析失败",Toast.LENGTH_SHORT).show();
        }
    }
}
