/*
 * Shows a paged, pull-to-refresh list of posts fetched from the server's getBBSList endpoint, and
 * opens a post's detail screen on tap. onCreateView runs init (views, empty backing list, footer),
 * then initData (request for the current page), then initEvent (adapter, footer, listeners). The
 * request callback fills the shared list mGrouplist, and GroupAdapter reads it. pageNO and
 * lastItem, updated from scroll events, decide when the next page is requested. Pull-to-refresh
 * resets pageNO to 1 and empties the list before reloading.
 */
package com.ph.gzdc.dcph.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.activity.GroupinfoActivity;
import com.ph.gzdc.dcph.sell_client.photopicker.activity.PostsActivity;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

public class GroupFragment extends Fragment implements
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Backing rows, one map per post, keyed by the JSON field names. The same instance is handed
     * to GroupAdapter, so new rows appear by appending here and calling notifyDataSetChanged.
     */
    private List<Map<String, Object>> mGrouplist;
    private GroupAdapter mGroupadapter;
    private ListView mGrouplistview;
    private Activity mActivity;
    /**
     * Footer row shown under the posts; its text and progress bar report whether more pages are
     * loading.
     */
    private View moreView;
    private TextView tv_load_more;
    private ProgressBar pb_load_progress;
    /**
     * 1-based page number sent as pageNO; the scroll check assumes each full page holds 10 posts.
     */
    private int pageNO = 1;
    SwipeRefreshLayout swipeRefreshLayout;
    // 上下文对象
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached so later callbacks and the adapter can use the host without calling getActivity
        // again.
        mActivity = getActivity();
    }

    // 加载布局
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        // The order matters. init creates mGrouplist and the footer views. initData only starts
        // the request, whose callback appends rows. initEvent builds the adapter over that same
        // list.
        init(view);
        initData();
        initEvent();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Index of the last visible row, counting the footer, as updated by onScroll.
     */
    private int lastItem;

    // 适配器滚动状态改变
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page when scrolling stops with the footer as the last visible row.
        // Example: after page 1 the list has 10 posts at indexes 0 to 9 and the footer at 10.
        // onScroll with firstVisibleItem 3 and visibleItemCount 8 gives lastItem 10, which equals
        // 1 * 10, so pageNO becomes 2. Any other scroll-state change marks the footer as finished.
        if (lastItem == pageNO * 10
                && scrollState == SCROLL_STATE_IDLE) {
            pageNO++;
            initData();
            // The new rows arrive later through the request callback, which calls
            // notifyDataSetChanged again itself.
            mGroupadapter.notifyDataSetChanged();
        } else {
            tv_load_more.setText("已是全部");
            pb_load_progress.setVisibility(View.GONE);
        }
    }


    // 适配器滚动监听
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Because the footer counts as a row, this reaches pageNO * 10 exactly when the footer is
        // on screen after full pages.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    private void initEvent() {
        // 加载约拼列表适配器
        mGroupadapter = new GroupAdapter(mActivity, mGrouplist);
        mGrouplistview.setAdapter(mGroupadapter);
        // 加载布局
        mGrouplistview.addFooterView(moreView);
        mGrouplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == mGroupadapter.getCount()) {

                } else {
                    LogUtils.i("aaaaaaaaaa", id + "");
                    Intent intent = new Intent();
                    intent.setClass(mActivity, GroupinfoActivity.class);
                    Bundle bundle = new Bundle();
                    // With the footer added, id comes from GroupAdapter.getItemId, so it is the
                    // post's numeric fid, passed as a string under bbsId.
                    bundle.putString("bbsId", id + "");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        mGrouplistview.setOnScrollListener(this);
    }

    // 初始化对象
    private void init(View view) {
        TextView title = (TextView) view.findViewById(R.id.title_tv);
        title.setVisibility(View.VISIBLE);
        title.setText("约拼帖子");
        TextView post = (TextView) view.findViewById(R.id.title_tv_right);
        post.setText("发帖");
        post.setVisibility(View.VISIBLE);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.launchActivity(mActivity, PostsActivity.class);
            }
        });
        mGrouplistview = (ListView) view.findViewById(R.id.id_group_listview);
        // 约拼List
        mGrouplist = new ArrayList<>();
        // 追加布局
        moreView = LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.sell_wares_footer_more, null);
        tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
        pb_load_progress = (ProgressBar) moreView.findViewById(R.id.pb_load_progress);
        // Initial footer state while the first page is being fetched.
        tv_load_more.setText("正在加载");
        pb_load_progress.setVisibility(View.VISIBLE);
        //设置下拉刷新
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_group_swipeRefreshLayout);
        // 设置下拉进度的颜色
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);
    }


    // 获取网络数据
    private void initData() {
        String uriAPI = MyApp.SERVER + "/api/getBBSList";
        RequestParams params = new RequestParams();    //创建封装参数的对象
        // Only the page number is sent; the reply carries that page's posts in list and the total
        // number of pages in pageCount.
        params.addBodyParameter("pageNO", String.valueOf(pageNO));
        HttpUtils http = new HttpUtils();
        //发送网络请求
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("group_responseInfo", responseInfo.result);
                //取出服务器返回结果
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    JSONArray ja = jsonObject.getJSONArray("list");
                    String pageCount = jsonObject.getString("pageCount");
                    // A page past pageCount adds nothing and only marks the footer finished. For
                    // example, with pageCount 3, a request for page 4 ends here.
                    if (pageNO > Integer.parseInt(pageCount)) {
                        tv_load_more.setText("已是全部");
                        pb_load_progress.setVisibility(View.GONE);
                    } else {
                        //解析json数据
                        for (int i = 0; i < ja.length(); i++) {
                            // Every field is read with getString, so a missing key throws
                            // JSONException. Rows added before the failing entry stay in the list,
                            // but the adapter is not notified.
                            JSONObject jo = (JSONObject) ja.get(i);
                            Map<String, Object> map = new HashMap<>();
                            map.put("fid", jo.getString("fid"));
                            map.put("ftitle", jo.getString("ftitle"));
                            map.put("fcontent", jo.getString("fcontent"));
                            map.put("fcreateTime", jo.getString("fcreateTime"));
                            map.put("fclickCount", jo.getString("fclickCount"));
                            map.put("freplyCount", jo.getString("freplyCount"));
                            map.put("userHI", jo.getString("userHI"));
                            map.put("userNN", jo.getString("userNN"));
                            mGrouplist.add(map);
                        }
                        mGroupadapter.notifyDataSetChanged();
                        // The footer is set to the finished state after every page that adds rows.
                        tv_load_more.setText("已是全部");
                        pb_load_progress.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Failures are only logged; the list and footer keep their current state.
                LogUtils.i("responseInfo", "访问服务器失败");
            }
        });
    }

    //下拉刷新
    @Override
    public void onRefresh() {
        // Restarts at page 1 with an empty list. notifyDataSetChanged shows the empty list at
        // once, and the refreshed rows arrive later through initData's callback.
        pageNO = 1;
        mGrouplist.clear();
        initData();
        mGroupadapter.notifyDataSetChanged();
        // The spinner is stopped right away rather than when the response arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

    // 约拼列表适配器
    private class GroupAdapter extends BaseAdapter {
        /**
         * Same list instance as the fragment's mGrouplist, so rows appended by the fragment are
         * seen here.
         */
        private final List<Map<String, Object>> mGrouplist;
        private TextView fname;
        private TextView fcreateTime;
        private CircleImageView mciv;
        private TextView ftitle;
        private TextView fcontent;
        private TextView freplyCount;
        private TextView fclickCount;
        private final Context mContext;

        public GroupAdapter(Context context, List<Map<String, Object>> mGrouplist) {
            mContext = context;
            this.mGrouplist = mGrouplist;
        }

        @Override
        public int getCount() {
            return mGrouplist.size();
        }

        @Override
        public Object getItem(int position) {
            return mGrouplist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the post's fid parsed as an int; a non-numeric fid throws
            // NumberFormatException.
            return Integer.parseInt(mGrouplist.get(position).get("fid").toString());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row view is inflated on every call, and the view fields below are reassigned
            // to it.
            View view = View.inflate(mContext, R.layout.item_group_list, null);
            fname = (TextView) view.findViewById(R.id.id_group_name);
            mciv = (CircleImageView) view.findViewById(R.id.id_group_civ);
            freplyCount = (TextView) view.findViewById(R.id.id_group_comment);
            fclickCount = (TextView) view.findViewById(R.id.id_group_read);
            ftitle = (TextView) view.findViewById(R.id.id_group_title);
            fcontent = (TextView) view.findViewById(R.id.id_group_content);
            fcreateTime = (TextView) view.findViewById(R.id.id_group_time);
            fname.setText(mGrouplist.get(position).get("userNN").toString());
            // The avatar path is the server base plus /uploadImg/vip/ plus the userHI file name.
            // The touxiang drawable shows while loading and if loading fails.
            String imageUrl = MyApp.SERVER + "/uploadImg/vip/" + mGrouplist.get(position).get("userHI").toString();
            LogUtils.i("userHI", imageUrl);

            Picasso.with(mActivity).load(imageUrl)
                    .placeholder(R.drawable.touxiang)
                    .error(R.drawable.touxiang)
                    .into(mciv);
            freplyCount.setText(mGrouplist.get(position).get("freplyCount").toString());
            fclickCount.setText(mGrouplist.get(position).get("fclickCount").toString());
            ftitle.setText(mGrouplist.get(position).get("ftitle").toString());
            fcontent.setText(mGrouplist.get(position).get("fcontent").toString());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // fcreateTime is read as epoch milliseconds and formatted in the device's default time
            // zone. For example, 86400000 prints as 1970-01-02 00:00 in a UTC zone.
            Long time = Long.parseLong(mGrouplist.get(position).get("fcreateTime").toString());
            String date = sdf.format(new Date(time));
            fcreateTime.setText(date);
            return view;
        }
    }


}
