/*
 * Shows a paged list of goods fetched from the server for review and lets a reviewer change each
 * item's status after confirming in a dialog. onCreate builds the views, sends the first page
 * request and then attaches the adapter. The adapter reads the same list object that the request
 * callback appends to. Scrolling to the footer at an exact page boundary requests the next page.
 * Pull-to-refresh, or a successful status change, clears the list and reloads from page 1.
 * Requests run asynchronously, so the list and footer change only when a response arrives.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

/**
 * 卖库商品审核管理
 */
public class AdminActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView mWareslistview;
    private List<Map<String, Object>> mWareslist;
    private WaresAdapter mWaresadapter;
    /**
     * Next page to request; starts at 1, goes up by one per scroll-triggered load and is reset to
     * 1 by onRefresh.
     */
    private int pageNO = 1;
    /**
     * Not sent to the server; used only by onScrollStateChanged to tell when the end of the
     * visible rows sits on a full page boundary.
     */
    private int pageSize = 10;
    private ProgressBar pb_load_progress;
    /**
     * Footer row added to the list view; its text and progress bar show the loading state.
     */
    private View moreView;
    private TextView tv_load_more;
    /**
     * Adapter position of the last visible row, footer included, updated on every scroll callback.
     */
    private int lastItem;

    //增加 减少 状态
    private static final int STATUE_ADDED = 1543117;
    /**
     * Tag values for the status button; only their distinctness matters, because the click handler
     * switches on the tag it reads back.
     */
    private static final int STATUE_SOLD = 12361651;
    private static final int STATUE_AUDIT = 5415117;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        Log.d("caowei", getClass().getSimpleName());

        // init must run first: it creates the footer views and the list that the callback in
        // initData writes to.
        init();
        tv_load_more.setText("正在加载");
        pb_load_progress.setVisibility(View.VISIBLE);
        // The request is asynchronous, so its callback runs after onCreate returns, by which time
        // initevent has created the adapter that the callback notifies.
        initData();
        initevent();
    }


    private void initevent() {
        // The adapter is given the activity's list object itself, so rows appended in initData
        // appear once notifyDataSetChanged is called.
        mWaresadapter = new WaresAdapter(AdminActivity.this, mWareslist);
        mWareslistview.setAdapter(mWaresadapter);
        mWareslistview.setOnScrollListener(this);


        //点击条目跳转
        mWareslistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到商品详情页面

                Intent intent = new Intent();
                intent.setClass(AdminActivity.this, GoodsDetail.class);
                Bundle bundle = new Bundle();
                // id comes from getItemId, which is the row's fid parsed as a number, passed on
                // here as text.
                bundle.putString("goodsId", String.valueOf(id));
                LogUtils.i("getid", "" + id);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void initData() {
        // Only the page number is posted; the server decides how many rows a page holds.
        String goodsUrl = MyApp.SERVER + "/api/getGoodsList";

        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("pageNO", String.valueOf(pageNO));
        http.send(HttpRequest.HttpMethod.POST, goodsUrl, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("fsupplierId", responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // pageCount is read as a string and parsed below. Once pageNO exceeds it, for
                    // example pageNO 4 with pageCount 3, nothing is appended and the footer shows
                    // the all-loaded text.
                    String pageCount = jsonObject.getString("pageCount");

                    //如果当前页面大于总共数据
                    if (pageNO > Integer.parseInt(pageCount)) {
                        tv_load_more.setText("已是全部");
                        pb_load_progress.setVisibility(View.GONE);
                    } else {

                        // Each entry is copied into a map of strings keyed by the JSON field names
                        // that the adapter reads. A missing field throws JSONException, which ends
                        // the parse at that entry.
                        JSONArray ja = jsonObject.getJSONArray("list");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = (JSONObject) ja.get(i);

                            Map<String, Object> map = new HashMap<String, Object>();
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
                            mWareslist.add(map);
                        }
                        // Both branches leave the footer showing the all-loaded text with the
                        // progress bar hidden.
                        mWaresadapter.notifyDataSetChanged();
                        tv_load_more.setText("已是全部");
                        pb_load_progress.setVisibility(View.GONE);
                        LogUtils.i("listsize", String.valueOf(mWareslist.size()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // On a network failure only a log line is written; the footer keeps its current
                // text, such as the loading text set in onCreate.
                LogUtils.i("responseInfo", "访问服务器失败");
            }
        });
    }

    private void init() {
        TextView title = (TextView) findViewById(R.id.title_tv);
        title.setVisibility(View.VISIBLE);
        title.setText("审核商品");


        // The footer's text and progress views are looked up inside the inflated footer, not in
        // the activity layout.
        moreView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.sell_wares_footer_more, null);
        tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
        pb_load_progress = (ProgressBar) moreView.findViewById(R.id.pb_load_progress);


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.id_admin_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.appColor);
        swipeRefreshLayout.setOnRefreshListener(this);

        mWareslistview = (ListView) findViewById(R.id.id_admin_listview);

        //加入加载更多的页脚
        mWareslistview.addFooterView(moreView);
        // The list is created before any request is sent, so the first callback and the adapter
        // share it.
        mWareslist = new ArrayList<>();

    }


    /**
     * Binds each map in the shared list to a row layout and wires the row's status button to a
     * confirm dialog and a server update.
     */
    private class WaresAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * This empty list is replaced by the constructor argument.
         */
        private List<Map<String, Object>> mWareslist = new ArrayList<>();
        /**
         * These fields hold only the views of the most recently built row; each getView call
         * overwrites them.
         */
        private TextView mname, msizecolor, mpnumnum, msupplierPrice, mfsales, mstatus;
        private Button mStatusbtn;


        public WaresAdapter(Context context, List<Map<String, Object>> list) {
            mContext = context;
            mWareslist = list;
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
            // Parses fid as an int, so a non-numeric fid throws NumberFormatException. The result
            // becomes the id passed to the item click listener.
            return Integer.parseInt(mWareslist.get(position).get("fid").toString());
        }

        /**
         * A new row view is inflated on every call and convertView is not reused, so each row owns
         * its own views and button listener.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            //转载布局
            View view = View.inflate(mContext, R.layout.sell_wares_list_item, null);
            //初始化组件
            mname = (TextView) view.findViewById(R.id.sell_id_mywares_name);
            msizecolor = (TextView) view.findViewById(R.id.sell_id_mywares_size_color);
            mpnumnum = (TextView) view.findViewById(R.id.sell_id_mywares_pnum_num);
            msupplierPrice = (TextView) view.findViewById(R.id.sell_id_mywares_fsupplierPrice);
            mfsales = (TextView) view.findViewById(R.id.sell_id_mywares_fsales);

            mname.setText(mWareslist.get(position).get("fname").toString());
            mstatus = (TextView) view.findViewById(R.id.status_tx);

            // If either color or size is empty, a fixed default text is shown instead of both
            // values.
            String color = mWareslist.get(position).get("fcolor").toString();
            String size = mWareslist.get(position).get("fsize").toString();

            //如果没有颜色尺寸信息
            if (color.length() == 0 || size.length() == 0) {
                msizecolor.setText("颜色：如图 尺寸：均码");
            } else {
                // Drops the last character of each string; for example, a value of "ab" displays
                // as "a".
                msizecolor.setText("颜色：" + color.substring(0, color.length() - 1) + " 尺寸：" + size.substring(0, size.length() - 1));
            }

            // org.json's getString returns the text "null" for a JSON null, which is why the check
            // compares against that string.
            if (mWareslist.get(position).get("fpnum").toString().equals("null")) {
                mpnumnum.setText("拼团数：未设置");
            } else {
                mpnumnum.setText("拼团数：" + mWareslist.get(position).get("fpnum").toString());
            }
            msupplierPrice.setText("￥" + mWareslist.get(position).get("fsupplierPrice").toString());
            mfsales.setText(mWareslist.get(position).get("fsales").toString());

            //加载图片
            ImageView goodsImage = (ImageView) view.findViewById(R.id.sell_id_mywares_goods);

            // The image path is the server base followed by the stored file name. Picasso shows
            // the placeholder while loading and the error drawable on failure.
            String imguri = MyApp.SERVER + "/uploadImg/goods/" + mWareslist.get(position).get("goodsMainImg");
            Picasso.with(mContext).load(imguri)
                    .error(R.drawable.test_loadingfail)//设置图片加载失败后显示的图片
                    .placeholder(R.drawable.test_loading02)//占位，设置图片加载等待时的图片
                    .into(goodsImage);

            //商品状态判断
            mStatusbtn = (Button) view.findViewById(R.id.sell_id_wares_Statusbtn);
            // fstatus values "2", "0" and "1" choose the label, the button text and the tag. For
            // any other value, the button keeps the text, tag and visibility it has in the layout.
            if (mWareslist.get(position).get("fstatus").equals("2")) {
                mstatus.setText("已上架");
                mStatusbtn.setVisibility(View.VISIBLE);
                mStatusbtn.setText("点击下架");
                mStatusbtn.setTag(STATUE_SOLD);
            } else if (mWareslist.get(position).get("fstatus").equals("0")) {
                mstatus.setText("已下架");
                mStatusbtn.setVisibility(View.VISIBLE);
                mStatusbtn.setText("点击上架");
                mStatusbtn.setTag(STATUE_ADDED);
            } else if (mWareslist.get(position).get("fstatus").equals("1")) {
                mstatus.setText("正在审核");
                mStatusbtn.setVisibility(View.VISIBLE);
                mStatusbtn.setText("点击通过审核");
                mStatusbtn.setTag(STATUE_AUDIT);
            }


            // The tag read back from the clicked button picks the dialog. position is captured per
            // row, so the confirm action updates the item this row was built for.
            mStatusbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int flag = (int) v.getTag();

                    switch (flag) {
                        //增加
                        case STATUE_ADDED:
                            // The negative button does nothing beyond closing the dialog.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdminActivity.this);
                            alertDialog.setTitle("提示").setMessage("确认上架商品吗？");
                            alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // Listing a delisted item sends status "2".
                            alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //需要传入参数 ID和2
                                    updateStatus(Integer.parseInt(mWareslist.get(position).get("fid").toString()), "2");
                                    LogUtils.i("fasfafa", "" + Integer.parseInt(mWareslist.get(position).get("fid").toString()));
                                }
                            }).show();
                            break;
                        //减少
                        case STATUE_SOLD:
                            AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(AdminActivity.this);
                            alertDialog2.setTitle("提示").setMessage("确认下架商品吗？");
                            alertDialog2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // Delisting sends status "0".
                            alertDialog2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //需要传入参数ID和0
                                    updateStatus(Integer.parseInt(mWareslist.get(position).get("fid").toString()), "0");
                                    LogUtils.i("fasfafa", "" + Integer.parseInt(mWareslist.get(position).get("fid").toString()));
                                }
                            }).show();
                            break;
                        //审核状态
                        case STATUE_AUDIT:
                            AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(AdminActivity.this);
                            alertDialog1.setTitle("提示").setMessage("确认通过该商品审核吗？");
                            alertDialog1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // Approving also sends status "2", the same value as listing, so an
                            // approved item shows as listed after the reload.
                            alertDialog1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //需要传入参数 ID和2
                                    updateStatus(Integer.parseInt(mWareslist.get(position).get("fid").toString()), "2");
                                    LogUtils.i("fasfafa", "" + Integer.parseInt(mWareslist.get(position).get("fid").toString()));
                                }
                            }).show();
                            break;
                    }
                    LogUtils.i("flag", "" + flag);
                }
            });

            return view;
        }


        //根据点击事件点击后通过服务器修改状态
        private void updateStatus(int id, final String Status) {

            // Posts the item id and the new status. A plain-text reply of "1" means success and
            // reloads the list, "0" shows a failure toast, and any other reply shows nothing.
            HttpUtils http = new HttpUtils();
            RequestParams params = new RequestParams();

            //是哪个条目
            LogUtils.i("id", String.valueOf(id));
            params.addBodyParameter("id", String.valueOf(id));
            params.addBodyParameter("status", Status);
            //参数上传服务器
            http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/updateStatus", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    LogUtils.i("Status", responseInfo.result);
                    if (responseInfo.result.equals("0")) {
                        Toast.makeText(AdminActivity.this, "失败", Toast.LENGTH_LONG).show();
                    } else if (responseInfo.result.equals("1")) {
                        Toast.makeText(AdminActivity.this, "成功", Toast.LENGTH_LONG).show();
                        // onRefresh clears the shared list and requests page 1 again, so the
                        // changed status comes from fresh server data.
                        onRefresh();
                    }

                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // s is the failure message supplied by the HTTP library.
                    Toast.makeText(AdminActivity.this, "连接服务器失败:" + s, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * Loads the next page only when scrolling stops with lastItem exactly equal to pageNO times
     * pageSize. On page 1, ten rows sit at positions 0 to 9 and the footer at 10. Stopping with
     * the footer as the last visible row gives lastItem 10 = 1 × 10, so page 2 is requested; on
     * page 2 the footer sits at 20. Any other scroll state change sets the footer to the
     * all-loaded text.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        //当滑动到listview的页脚，并且在滑动状态结束时
        if (lastItem == pageNO * pageSize && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            //页码加1再进行加载数据
            pageNO++;
            initData();
            // Runs before the new page arrives; the callback in initData notifies again once rows
            // are appended.
            mWaresadapter.notifyDataSetChanged();
        } else {
            tv_load_more.setText("已是全部");
            pb_load_progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer counts as a visible row, so reaching it gives the position that the
        // page-boundary check compares against.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    //下拉刷新
    @Override
    public void onRefresh() {
        //清空数据并从第一页重新获取
        mWareslist.clear();
        // Resetting pageNO keeps the page-boundary check in onScrollStateChanged aligned with the
        // refilled list.
        pageNO = 1;
        initData();
        mWaresadapter.notifyDataSetChanged();

        // The spinner stops as soon as the request is sent, since initData returns before its
        // response arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

}
