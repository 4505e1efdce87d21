/*
 * Shows one status tab of a seller's goods list, loaded page by page from the server, with
 * pull-to-refresh and load-more on scroll, and a per-row button for putting goods on or off the
 * shelf. The host must call setMsgName before the view is created, because initData reads the tab
 * code on the first load. onViewCreated builds the views, starts the asynchronous POST in
 * initData, then binds WaresAdapter to mWareslist. That list is shared, so the request callback
 * fills it and notifies the adapter. Scrolling, refresh and the row buttons all feed back into
 * initData or updateStatus.
 */
package com.ph.gzdc.dcph.sell_client.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表
 */
public class SellWaresTabFragment extends Fragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Page to request next, counted from 1. Load-more raises it and refresh sets it back to 1.
     */
    private int pageNO = 1;
    private int pageSize = 10;
    private ListView mWareslistview;
    /**
     * Shared by reference with WaresAdapter: the request callback appends to it and the adapter
     * reads it, so it must be cleared in place, never replaced.
     */
    private List<Map<String, Object>> mWareslist;
    private View moreView;
    /**
     * List index of the last visible row, footer included, kept up to date by onScroll for the
     * load-more check.
     */
    private int lastItem;
    private TextView tv_load_more;
    private ProgressBar pb_load_progress;
    private static final String TAG = "SellWaresTabFragment";
    private WaresAdapter mWaresadapter;
    SwipeRefreshLayout swipeRefreshLayout;
    private Activity mActivity;
    private MyApp myApp;
    /**
     * Tab code: "0" requests and keeps every status, "1" and "2" filter by that same fstatus, and
     * "3" is sent to and matched against fstatus "0". It is null until setMsgName runs.
     */
    private String mMsgName;

    public void setMsgName(String msgName) {
        mMsgName = msgName;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() is already non-null here, and onCreateView and the adapter rely on
        // mActivity being set before they run.
        mActivity = this.getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sell_fragment_wares_tab, container, false);
        // Kept for initData, which reads the supplier id from the application object.
        myApp = (MyApp) mActivity.getApplication();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first: it creates mWareslist and the footer widgets that the next
        // lines and initData use.
        initViews(view);
        tv_load_more.setText("正在加载");
        pb_load_progress.setVisibility(View.VISIBLE);
        initData();
        initevent();
    }

    /**
     * The adapter wraps mWareslist itself, not a copy, so rows added later by the request callback
     * show up after notifyDataSetChanged.
     */
    private void initevent() {
        mWaresadapter = new WaresAdapter(mActivity, mWareslist);
        mWareslistview.setAdapter(mWaresadapter);
        mWareslistview.setOnScrollListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so this binds a fresh adapter over the same list and replaces
        // the scroll listener with the same one.
        initevent();
    }

    /*
    控件初始化
     */
    private void initViews(View view) {
        // The footer holds the "loading" text and spinner. Because it is added as a footer view,
        // it takes the list index just after the last goods row.
        moreView = LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.sell_wares_footer_more, null);
        tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
        pb_load_progress = (ProgressBar) moreView.findViewById(R.id.pb_load_progress);
        //注册刷新事件
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_wares_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);
        mWareslistview = (ListView) view.findViewById(R.id.sell_id_wares_listview);
        mWareslistview.addFooterView(moreView);
        mWareslist = new ArrayList<>();
        mWareslistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /*
    请求当前标签状态的商品列表数据，加入列表
     */
    private void initData() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("fsupplierId", myApp.getFsupplierid());
        params.addBodyParameter("pageNO", String.valueOf(pageNO));
        params.addBodyParameter("pageSize", String.valueOf(pageSize));
        // For tab "0" the fstatus parameter is left out, so the server is not asked to filter by
        // status.
        if (!mMsgName.equals("0")) {
            // Tab "3" is sent as fstatus "0". Any other tab code is sent unchanged.
            params.addBodyParameter("fstatus", mMsgName.equals("3") ? "0" : mMsgName);
        }
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/getGoodsList",
                params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("fsupplierId", responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    String pageCount = jsonObject.getString("pageCount");
                    // pageCount comes back as a string. When the requested page is past it,
                    // nothing is added and the footer shows that everything is loaded, e.g. asking
                    // for page 3 when pageCount is "2".
                    if (pageNO > Integer.parseInt(pageCount)) {
                        tv_load_more.setText("已是全部");
                        pb_load_progress.setVisibility(View.GONE);
                    } else {
                        JSONArray ja = jsonObject.getJSONArray("list");
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jo = (JSONObject) ja.get(i);
                                Map<String, Object> map = new HashMap<>();
                                map.put("fid", jo.getString("fid"));
                                map.put("fcolor", jo.getString("fcolor"));
                                map.put("fsize", jo.getString("fsize"));
                                map.put("fname", jo.getString("fname"));
                                map.put("fsupplierPrice", jo.getString("fsupplierPrice"));
                                map.put("fpnum", jo.getString("fpnum"));
                                map.put("fnum", jo.getString("fnum"));
                                map.put("fsales", jo.getString("fsales"));
                                map.put("fstatus", jo.getString("fstatus"));
                                map.put("goodsMainImg", jo.getString("goodsMainImg"));
                                LogUtils.i("fid+fname", jo.getString("fid") + jo.getString("fname"));
                                // Rows are filtered again on the client with the same mapping used
                                // for the request: for tab "3", only rows with fstatus "0" are
                                // kept. A row that fails every branch is dropped, so a page can
                                // add fewer than pageSize rows.
                                if (mMsgName.equals("1") && jo.getString("fstatus").equals("1")) {
                                    mWareslist.add(map);
                                } else if (mMsgName.equals("2") && jo.getString("fstatus").equals("2")) {
                                    mWareslist.add(map);
                                } else if (mMsgName.equals("3") && jo.getString("fstatus").equals("0")) {
                                    mWareslist.add(map);
                                } else if (mMsgName.equals("0")) {
                                    mWareslist.add(map);
                                }
                        }
                        // The adapter is null only when this callback runs before initevent has
                        // bound one.
                        if (mWaresadapter != null) {
                            mWaresadapter.notifyDataSetChanged();
                        }
                        // After any page that parses, the footer shows the "all loaded" text and
                        // the spinner is hidden, even when more pages exist.
                        tv_load_more.setText("已是全部");
                        pb_load_progress.setVisibility(View.GONE);
                        LogUtils.i("listsize", String.valueOf(mWareslist.size()));
                    }
                } catch (JSONException e) {
                    // On a parse error the list and the footer stay as they were, so the footer
                    // keeps whatever text it last had.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                LogUtils.i("responseInfo", "访问服务器失败");
            }
        });
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The check fires only when the last visible index equals pageNO*pageSize and scrolling
        // has stopped. For example, on page 1 with 10 rows the footer sits at index 10, and 1*10 =
        // 10, so pageNO becomes 2. This needs exactly pageNO*pageSize goods rows above the footer.
        if (lastItem == pageNO * pageSize && scrollState == this.SCROLL_STATE_IDLE) {
            Log.e(TAG, "load more");
            pageNO++;
            initData();
            // initData only starts the request, so this redraws the current rows; the new page
            // appears when the callback notifies the adapter.
            mWaresadapter.notifyDataSetChanged();
        } else {
            tv_load_more.setText("已是全部");
            pb_load_progress.setVisibility(View.GONE);
        }
    }

    /*
    计算当前条目
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With firstVisibleItem 5 and visibleItemCount 6, lastItem is 10, the footer index when 10
        // goods rows are loaded.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    /*
    商品列表适配器，处理上下架按钮
     */
    private class WaresAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Context used for row inflation and for the Picasso image loads.
         */
        private Context mContext;
        private TextView mname;
        private TextView msizecolor;
        private TextView mpnumnum;
        private TextView msupplierPrice;
        private TextView mfsales;
        private Button mStatusbtn;
        /**
         * Replaced in the constructor by the fragment's list, so the adapter and the fragment
         * share one list.
         */
        private List<Map<String, Object>> mWareslist = new ArrayList<>();
        /**
         * Set on every getView call to the id of the row just bound. onClick then overwrites it
         * from the tapped button's keyed tag when that tag is present.
         */
        private int id;
        public WaresAdapter(Context context, List<Map<String, Object>> mWareslist) {
            mContext = context;
            this.mWareslist = mWareslist;
        }

        @Override
        public int getCount() {
            return mWareslist.size();
        }

        @Override
        public Object getItem(int position) {
            return mWareslist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Parses fid as an int; a non-numeric fid throws NumberFormatException.
            return Integer.parseInt(mWareslist.get(position).get("fid").toString());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated for every position and convertView is not reused, so each
            // button gets its own tags and listener.
            View view = View.inflate(mContext, R.layout.sell_wares_list_item, null);

            mname = (TextView) view.findViewById(R.id.sell_id_mywares_name);
            msizecolor = (TextView) view.findViewById(R.id.sell_id_mywares_size_color);
            mpnumnum = (TextView) view.findViewById(R.id.sell_id_mywares_pnum_num);
            msupplierPrice = (TextView) view.findViewById(R.id.sell_id_mywares_fsupplierPrice);
            mfsales = (TextView) view.findViewById(R.id.sell_id_mywares_fsales);
            mname.setText(mWareslist.get(position).get("fname").toString());

            String color = mWareslist.get(position).get("fcolor").toString();
            String size = mWareslist.get(position).get("fsize").toString();
            // The substring calls drop the last character of each value, e.g. a 4-character color
            // shows its first 3. Both values must be non-empty, which this check ensures;
            // otherwise the default color and size text is shown.
            if (color.length() != 0 && size.length() != 0) {
                msizecolor.setText("颜色：" + color.substring(0, color.length() - 1) + " 尺寸：" + size.substring(0, size.length() - 1));
            } else {
                msizecolor.setText("颜色：如图 尺寸：均码");
            }

            // org.json's getString returns the text "null" for a JSON null, so that text marks an
            // unset group-buy count.
            if (mWareslist.get(position).get("fpnum").toString().equals("null")) {
                mpnumnum.setText("拼团数：未设置");
            } else {
                mpnumnum.setText("拼团数：" + mWareslist.get(position).get("fpnum").toString());
            }

            msupplierPrice.setText("￥" + mWareslist.get(position).get("fsupplierPrice").toString());
            mfsales.setText(mWareslist.get(position).get("fsales").toString());
            final ImageView goodsImage = (ImageView) view.findViewById(R.id.sell_id_mywares_goods);
            // The image URL is built from the server root plus the goodsMainImg file name stored
            // in the row map.
            String imguri = MyApp.SERVER + "/uploadImg/goods/" + mWareslist.get(position).get("goodsMainImg");
            Picasso.with(mContext).load(imguri).error(R.drawable.test_loadingfail).placeholder(R.drawable.test_loading02).into(goodsImage);

            mStatusbtn = (Button) view.findViewById(R.id.sell_id_wares_Statusbtn);
            // fstatus "2" offers the off-shelf action, "0" offers the on-shelf action, and any
            // other value shows the "under review" label. The plain tag carries the action code
            // that onClick switches on.
            if (mWareslist.get(position).get("fstatus").equals("2")) {
                mStatusbtn.setVisibility(View.VISIBLE);
                mStatusbtn.setText("点击下架");
                mStatusbtn.setTag(SellWaresTabFragment.STATUE_SOLD);
                id = Integer.parseInt(mWareslist.get(position).get("fid").toString());
            } else if (mWareslist.get(position).get("fstatus").equals("0")) {
                mStatusbtn.setVisibility(View.VISIBLE);
                mStatusbtn.setText("点击上架");
                mStatusbtn.setTag(SellWaresTabFragment.STATUE_ADDED);
                id = Integer.parseInt(mWareslist.get(position).get("fid").toString());
            } else {
                mStatusbtn.setVisibility(View.VISIBLE);
                mStatusbtn.setText("正在审核");
                mStatusbtn.setTag(SellWaresTabFragment.STATUE_AUDIT);
                id = Integer.parseInt(mWareslist.get(position).get("fid").toString());
            }
            // 记住该按钮所属商品的 id
            mStatusbtn.setTag(R.id.sell_id_wares_Statusbtn, id);
            // One adapter instance listens for every button, so it tells them apart only by each
            // button's tags.
            mStatusbtn.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            // Reads the plain tag set in getView as the action code. A button without that tag
            // would fail to unbox here.
            int flag = (Integer) v.getTag();
            Object fid = v.getTag(R.id.sell_id_wares_Statusbtn);
            if (fid != null) {
                id = (Integer) fid;
            }
            // 对话框确认时用点击时的 id，列表重绘会改写 id 字段
            final int goodsId = id;
            // Each dialog confirmation sends the new status: "2" to put goods on the shelf, "0" to
            // take them off. Review state only shows a toast.
            switch (flag) {
                case STATUE_ADDED:
                    AlertDialog.Builder onShelfDialog = new AlertDialog.Builder(mActivity);
                    onShelfDialog.setTitle("提示").setMessage("确认上架商品吗？");
                    onShelfDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    onShelfDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // goodsId is captured when the button is tapped, so the request sends
                            // the tapped row's id even if rows are redrawn before the dialog is
                            // confirmed.
                            updateStatus(goodsId, "2");
                        }
                    }).show();
                    break;

                case STATUE_AUDIT:
                    Toast.makeText(mActivity, "商品正在审核", Toast.LENGTH_LONG).show();
                    break;

                case STATUE_SOLD:
                    AlertDialog.Builder offShelfDialog = new AlertDialog.Builder(mActivity);
                    offShelfDialog.setTitle("提示").setMessage("确认下架商品吗？");
                    offShelfDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    offShelfDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateStatus(goodsId, "0");
                        }
                    }).show();
                    break;
            }
            LogUtils.i("flag", String.valueOf(flag));
        }

        /*
        商品状态更新
         */
        private void updateStatus(int id, String Status) {
            // Posts the id and new status on each call. The local list is not updated, so the row
            // keeps its old status until the list is reloaded.
            HttpUtils http = new HttpUtils();
            RequestParams params = new RequestParams();
            LogUtils.i("id", String.valueOf(id));
            params.addBodyParameter("id", String.valueOf(id));
            params.addBodyParameter("status", Status);
            http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/updateStatus",
                    params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    LogUtils.i("Status", responseInfo.result);
                    // Only the exact bodies "0" and "1" show a toast; any other response is logged
                    // and nothing else happens.
                    if (responseInfo.result.equals("0")) {
                        Toast.makeText(mActivity, "失败:", Toast.LENGTH_LONG).show();
                    } else if (responseInfo.result.equals("1")) {
                        Toast.makeText(mActivity, "成功:", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    Toast.makeText(mActivity, "连接服务器失败:" + s, Toast.LENGTH_LONG).show();
                }

            });
        }

    }

    /*
    下拉刷新
     */
    @Override
    public void onRefresh() {
        // The list is cleared in place, so the adapter keeps reading the same list object and rows
        // from page 1 replace the old ones when the callback runs.
        mWareslist.clear();//清除已有数据
        pageNO = 1;
        initData();
        mWaresadapter.notifyDataSetChanged();
        // The spinner is stopped right away and does not wait for the request started above.
        swipeRefreshLayout.setRefreshing(false);//刷新完毕，旋转效果消失
    }

    /*
    状态按钮的标记
     */
    private static final int STATUE_ADDED = 15423117;
    /**
     * These three tag values are compared only in onClick's switch, so they must stay distinct
     * from one another.
     */
    private static final int STATUE_AUDIT = 5416117;
    private static final int STATUE_SOLD = 1561651;
}
