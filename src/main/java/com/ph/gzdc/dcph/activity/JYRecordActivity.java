/*
 * Shows a paged list of the signed-in user's transaction records, fetched ten at a time from the
 * server's getTransactionList endpoint with the user id held in MyApp. onCreate builds the list,
 * its loading footer and the pull-to-refresh layout, then requests page 1. loadData parses each
 * returned record into a JYBean and appends it to recordBeenList, which the adapter reads
 * directly. Pull-to-refresh resets the page to 1 and empties the list before reloading. Letting
 * the list come to rest on the footer after a full page raises the page number and fetches the
 * next one, so page and recordBeenList are the state these callbacks share.
 */
package com.ph.gzdc.dcph.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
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
import com.ph.gzdc.dcph.adapter.JYRecordAdapter;
import com.ph.gzdc.dcph.model.JYBean;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.MyApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易记录
 */
public class JYRecordActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

   SwipeRefreshLayout swipeRefreshLayout;
    private TextView  mTitleTv;
    private ListView mGrouplistview;
    private JYRecordAdapter adapter;
    /**
     * The adapter is built on this same list, so appending or clearing here and then calling
     * notifyDataSetChanged is how the visible rows change.
     */
    private List<JYBean> recordBeenList=new ArrayList<>();
    /**
     * One-based page number sent as pageNO; onScrollStateChanged also uses it to work out how many
     * rows a full load should have (page * 10).
     */
    private int page=1;
    /**
     * Index of the last visible row, updated by onScroll; the footer counts as a row.
     */
    private  int lastItem;
    //底部显示footer的文本和圆圈
    private TextView  tv_load_more;
    private ProgressBar pb_load_progress;
    private View moreView;
    private MyApp myApp;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txrecord);
        AppManager.getAppManager().addActivity(this);
        myApp = (MyApp)getApplication();
        initView();
        loadData();
    }

    private void initView() {

        mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("交易记录");
        mTitleTv.setVisibility(View.VISIBLE);
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(JYRecordActivity.this);
        mGrouplistview = (ListView) findViewById(R.id.id_record_listview);
        adapter = new JYRecordAdapter(recordBeenList,this);
        mGrouplistview.setAdapter(adapter);
        // The footer is inflated without a parent and added once; it starts in the loading state,
        // and loadData switches it to the finished text when a response arrives.
        moreView = LayoutInflater.from(this).inflate(R.layout.sell_wares_footer_more, null);
        tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
        pb_load_progress= (ProgressBar) moreView.findViewById(R.id.pb_load_progress);
        mGrouplistview.addFooterView(moreView);
        mGrouplistview.setOnScrollListener(this);
        tv_load_more.setText("正在加载");
        pb_load_progress.setVisibility(View.VISIBLE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_record_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void loadData(){
        // pageSize stays at 10, which matches the page * 10 test in onScrollStateChanged.
        String uriAPI = MyApp.SERVER + "/api/getTransactionList";
        HttpUtils http = new HttpUtils();
        final RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());
        params.addBodyParameter("pageNO", page+"");
        params.addBodyParameter("pageSize","10");
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject =new JSONObject(responseInfo.result);
                    JSONArray ja=jsonObject.getJSONArray("list");
                    String pageCount=jsonObject.getString("pageCount");
                    // pageCount arrives as a string; when the requested page is beyond it, nothing
                    // is appended and only the footer changes, e.g. page 3 with a pageCount of 2.
                    if(page>Integer.parseInt(pageCount)){
                        tv_load_more.setText("已是全部");
                        pb_load_progress.setVisibility(View.GONE);
                    }else {
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = (JSONObject) ja.get(i);
                            JYBean bean = new JYBean();
                            // Numeric fields are read through getString and then converted, so the
                            // server may send them as JSON numbers or as numeric strings.
                            bean.setFid(Integer.valueOf(jo.getString("fid")));

                            bean.setFuserId(Integer.valueOf(jo.getString("fuserId")));
                            bean.setAmount(jo.getString("amount"));
                            bean.setTransactionType(jo.getString("transactionType"));
                            bean.setFtype(jo.getString("ftype"));
                            bean.setFcreatTime(Long.valueOf(jo.getString("fcreatTime")));
                            bean.setFcontent(jo.getString("fcontent"));
                            // Records are appended rather than replacing the list, so successive
                            // pages build up one after another.
                            recordBeenList.add(bean);
                        }

                        adapter.notifyDataSetChanged();
                        tv_load_more.setText("已是全部");
                        pb_load_progress.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // On malformed JSON the list and footer are left as they were.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                // On a network failure only a toast appears, and page keeps the value it had when
                // the request was sent.
                Toast.makeText(JYRecordActivity.this, "请求失败", Toast.LENGTH_LONG).show();
            }
        });
    }
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.back_img:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Resetting page before the reload makes the request ask for page 1 again. loadData only
        // queues the request, so the notify that follows redraws an empty list, and the spinner
        // stops before the response arrives.
        page=1;
        recordBeenList.clear();
        loadData();

        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when scrolling stops with lastItem equal to page * 10, which is the
        // footer row after a full page. For example, with page 1 and 10 records, the footer sits
        // at index 10. Any other state change sets the footer to the all-loaded text.
        if (lastItem == page * 10 && scrollState == SCROLL_STATE_IDLE) {
            // page is increased before loadData so that the request asks for the next page.
            page++;
            loadData();
            adapter.notifyDataSetChanged();
        } else {
            tv_load_more.setText("已是全部");
            pb_load_progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With rows 5 through 10 on screen, firstVisibleItem is 5 and visibleItemCount is 6, so
        // lastItem is 10.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }
}
