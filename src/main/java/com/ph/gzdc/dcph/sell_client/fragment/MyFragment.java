/*
 * Supplier-side profile and menu screen that shows the user's name, avatar and default address,
 * and sends each menu tap to another screen. It also posts a distributor application and shares a
 * referral link to WeChat through a bottom popup. Every step reads user data (id, name, logo,
 * seller flag, referral code) from the shared application object. onAttach must run first: it
 * stores the activity and creates the WeChat handle. onViewCreated then gets the application
 * object before initViews reads from it. initViews must finish before initEvents, because
 * initEvents uses the fields it fills in.
 */
package com.ph.gzdc.dcph.sell_client.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.activity.AboutusActivity;
import com.ph.gzdc.dcph.activity.AddressManage;
import com.ph.gzdc.dcph.activity.BalanceActivity;
import com.ph.gzdc.dcph.activity.MyCollectActivity;
import com.ph.gzdc.dcph.activity.OrderActivity;
import com.ph.gzdc.dcph.sell_client.activity.AnalyzeActivity;
import com.ph.gzdc.dcph.activity.BackOrderListActivity;
import com.ph.gzdc.dcph.sell_client.activity.OrderReceivingActivity;
import com.ph.gzdc.dcph.sell_client.activity.SupplierinfoActivity;
import com.ph.gzdc.dcph.sell_client.activity.WaresActivity;
import com.ph.gzdc.dcph.sell_client.photopicker.activity.PublishActivity;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.CircleImageView;
import com.ph.gzdc.dcph.wxUtil.Utils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener, this fragment, serves every clickable row and the avatar, and onClick tells them
 * apart by view id.
 */
public class MyFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout mAddressLayout;
    private RelativeLayout mOrderlayout;
    private RelativeLayout mWareslayout;
    private RelativeLayout mCommitlayout;
    private RelativeLayout mCollectlayout;
    private RelativeLayout mBalanceLayout;
    private RelativeLayout mOrderReceivingLayout;
    private RelativeLayout mAnalyzeLayout;
    private RelativeLayout sell_id_BackOrder_list;
    private RelativeLayout mShareLayout;
    private RelativeLayout mAboutusLayout;
    private CircleImageView mPhoto;
    TextView mTitleTv;
    /**
     * Stored in onAttach and used as the Context for inflation, toasts, Glide, resources and every
     * activity launch.
     */
    private Activity mActivity;
    private TextView mlogintextview;
    private TextView txAddress;
    /**
     * Set in onViewCreated and read by initViews, the network calls, onResume and sharing, so none
     * of those may run before it is assigned.
     */
    private MyApp myApp;
    //获取用户地址
    private String address;

    //微信接口

    private IWXAPI api;

    //新增分销商
    private RelativeLayout relaSeller;

    public MyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        // The WeChat API handle is created once per attach, and share2Weixin sends its requests
        // through it.
        api = WXAPIFactory.createWXAPI(mActivity,"YOUR_WX_APP_ID");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sell_fragment_my, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before initViews, which reads the user name and seller flag from this object.
        myApp = (MyApp) mActivity.getApplication();
        // Each time the view is created, the app's isuser flag is set to false.
        myApp.setisuser(false);
        initViews(view);
        initEvents();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First address load; onResume calls getaddress again, so the address also refreshes
        // whenever the fragment comes back to the foreground.
        getaddress();
    }

    private void initViews(View view){
        mTitleTv = (TextView)view.findViewById(R.id.title_tv);
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleTv.setText("供应商中心");
        mPhoto = (CircleImageView) view.findViewById(R.id.sell_id_myframent_civ);//头像
        mlogintextview = (TextView) view.findViewById(R.id.sell_id_myfragment_username);



            // The user name is read once, when the view is created; onResume does not refresh it.
            mlogintextview.setText(myApp.getFusername());


        txAddress = (TextView) view.findViewById(R.id.sell_id_myfragment_location);//收货地址
        mAddressLayout = (RelativeLayout) view.findViewById(R.id.sell_id_myframent_layout);//收货地址
        mOrderlayout = (RelativeLayout) view.findViewById(R.id.sell_id_order_layout);//订单
        mWareslayout = (RelativeLayout) view.findViewById(R.id.sell_id_wares_layout);//商品管理
        mCommitlayout = (RelativeLayout) view.findViewById(R.id.sell_id_commit_layout);//发布
        mCollectlayout = (RelativeLayout) view.findViewById(R.id.sell_id_mycollect_layout);//收藏
        mBalanceLayout = (RelativeLayout) view.findViewById(R.id.sell_id_balance_layout);//余额管理
        mOrderReceivingLayout = (RelativeLayout) view.findViewById(R.id.sell_id_OrderReceiving_layout);//接单
        mAnalyzeLayout = (RelativeLayout) view.findViewById(R.id.sell_id_analyze_layout);//分析
        sell_id_BackOrder_list = (RelativeLayout) view.findViewById(R.id.sell_id_BackOrder_list);//退单列表
        mShareLayout = (RelativeLayout) view.findViewById(R.id.sell_id_share_layout);//分享
        // The share row appears only when the app's seller flag is true; initEvents still gives it
        // a listener, but a GONE view can't be tapped.
        if (myApp.getIsseller()){
            mShareLayout.setVisibility(View.VISIBLE);
        }else {
            mShareLayout.setVisibility(View.GONE);
        }
        mAboutusLayout = (RelativeLayout)view.findViewById(R.id.about_us_layout);

        //新增分销商
        relaSeller = (RelativeLayout) view.findViewById(R.id.buy_id_dcphUser_seller_layout);
        // This row's listener is attached here rather than in initEvents.
        relaSeller.setOnClickListener(this);



    }

    /**
     * Needs initViews to have run first, since every field used here is filled in there.
     */
    private void initEvents() {
        mPhoto.setOnClickListener(this);
        mlogintextview.setOnClickListener(this);
        mAddressLayout.setOnClickListener(this);
        mOrderlayout.setOnClickListener(this);
        mWareslayout.setOnClickListener(this);
        mCommitlayout.setOnClickListener(this);
        mCollectlayout.setOnClickListener(this);
        mBalanceLayout.setOnClickListener(this);
        mOrderReceivingLayout.setOnClickListener(this);
        mAnalyzeLayout.setOnClickListener(this);
        mShareLayout.setOnClickListener(this);
        mAboutusLayout.setOnClickListener(this);
        sell_id_BackOrder_list.setOnClickListener(this);
    }



    public void onDestroy() {
        super.onDestroy();
    }



    //获取用户地址
    private void getaddress(){
        // The only parameter is the stored user id; the server is expected to return the default
        // address under "list".
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId",myApp.getFid());
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/getMyDefaultAddress",
                params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("user_responseInfo", responseInfo.result);
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            JSONArray jsonArray = json.getJSONArray("list");
                            // Only the first element of "list" is used; an empty list makes
                            // getJSONObject(0) throw JSONException, which the catch turns into
                            // fallback text, as it does for any missing field.
                            JSONObject jsonobj = jsonArray.getJSONObject(0);
                            // Fields are joined with single spaces, so province "P", city "C",
                            // area "A" and street "S" become "P C A S".
                            address = jsonobj.getString("fprovince")+" "+jsonobj.getString("fcity")+
                                    " "+jsonobj.getString("farea")+" "+jsonobj.getString("faddress");
                            txAddress.setText(address);
                            LogUtils.i("address",address);
                        } catch (JSONException e) {
                            // A malformed or empty reply replaces the label with a placeholder
                            // rather than leaving stale text.
                            txAddress.setText("默认地址");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // On a network failure the address label keeps its previous text and only
                        // a toast is shown.
                        Toast.makeText(mActivity, "获取收货地址失败", Toast.LENGTH_LONG).show();
                    }
                });



    }

    @Override
    public void onResume() {
        String imageUrl;
       // A logo loads only when the stored value is neither the literal "flogo" nor the literal
       // "null"; otherwise the avatar keeps the layout's default image.
       if(!myApp.getSflogo().equals("flogo")&&!myApp.getSflogo().equals("null")){
            // For example, a logo value "a.jpg" gives SERVER + "/uploadImg/vip/a.jpg".
            imageUrl = MyApp.SERVER + "/uploadImg/vip/"+myApp.getSflogo();
           LogUtils.i("logoUrl",imageUrl);
            // The touxiang drawable shows while the image downloads, or stays if loading fails.
            Glide.with(mActivity.getBaseContext()).load(imageUrl).placeholder(R.drawable.touxiang).into(mPhoto);
       }
        getaddress();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onClick(View v) {

        // Ids without a case fall through and do nothing.
        switch (v.getId()) {
            case R.id.buy_id_dcphUser_seller_layout://分销商申请
                seller();
                break;
            case R.id.sell_id_myframent_layout:
                CommonUtils.launchActivity(mActivity, AddressManage.class);
               break;
            case R.id.sell_id_myframent_civ:
                CommonUtils.launchActivity(mActivity, SupplierinfoActivity.class);
                break;
            case R.id.sell_id_order_layout:
                CommonUtils.launchActivity(mActivity, OrderActivity.class);
                break;
            case R.id.sell_id_wares_layout:
                CommonUtils.launchActivity(mActivity, WaresActivity.class);
                break;
            case R.id.sell_id_commit_layout:
                CommonUtils.launchActivity(mActivity, PublishActivity.class);
                break;
            case R.id.sell_id_mycollect_layout:
                CommonUtils.launchActivity(mActivity, MyCollectActivity.class);
                break;
            case R.id.sell_id_balance_layout:
                // Unlike the other rows, the balance screen is started with an extra "user" =
                // "supplier", so the shared BalanceActivity knows which kind of account opened it.
                Intent intent = new Intent();
                intent.setClass(mActivity, BalanceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("user","supplier");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.sell_id_OrderReceiving_layout:
                CommonUtils.launchActivity(mActivity, OrderReceivingActivity.class);//接单
                break;
            case R.id.sell_id_BackOrder_list:
                CommonUtils.launchActivity(mActivity, BackOrderListActivity.class);//退单列表
                break;
            case R.id.sell_id_analyze_layout:
                CommonUtils.launchActivity(mActivity, AnalyzeActivity.class);
                break;
            case R.id.sell_id_share_layout:
                initPopupWindow2Share(v);//分享
                break;
            case R.id.about_us_layout:
                CommonUtils.launchActivity(mActivity, AboutusActivity.class);
                break;
        }

    }


    /**
     * 分销商申请
     */
    private void seller() {
        // Sends the user id to the applySeller endpoint and shows the server's baseMsg text as a
        // toast; nothing on screen changes apart from that toast.
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/applySeller",
                params, new RequestCallBack<String>() {


                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("user_responseInfo", responseInfo.result);
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);

                            String base= json.getString("baseMsg");
                            Toast.makeText(mActivity, base, Toast.LENGTH_LONG).show();

                            LogUtils.i("baseMsg",base);
                        } catch (JSONException e) {

                            // If the reply has no baseMsg or is not JSON, only a stack trace is
                            // printed and the user sees nothing.
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // The library's error string is appended to the message so the toast shows
                        // why the connection failed.
                        Toast.makeText(mActivity, "连接服务器失败"+s, Toast.LENGTH_LONG).show();
                    }
                });
    }




    /**
     * 分享
     * @param v 弹窗所依附的视图
     */
    private void initPopupWindow2Share(View v) {
        // 弹窗布局
        View view = LayoutInflater.from(mActivity).inflate(R.layout.popwindow_goodsdetail_share, null, false);
        // The popup fills the parent in both directions and is focusable, so it takes key events
        // such as back while it is shown.
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // 设置是否可以获得焦点，背景等
        popupWindow.setFocusable(true);

        // A fully transparent background keeps the dimming or look of the popup layout itself;
        // setting a background drawable also lets outside touches dismiss a PopupWindow on older
        // platform versions.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(dw);
        // 窗口弹出 动画
        popupWindow.setAnimationStyle(R.style.popup_fade_in);
        // 将popupWindow布局显示出来，后两个参数，可以控制选择窗口的位置
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

        // 选择分享到微信好友
        view.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before sharing so it is gone when control passes to
                // WeChat.
                popupWindow.dismiss();
                // Flag 0 sends to a single chat and flag 1 to the timeline, as mapped in
                // share2Weixin.
                share2Weixin(0);
            }
        });

        // 选择分享到微信朋友圈
        view.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_pengyouquan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                share2Weixin(1);
            }
        });


        // Cancel only closes the popup and sends nothing.
        view.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });


        LinearLayout container = (LinearLayout) view.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_container);
        // The slide-in animation plays on the inner container only, while the window itself uses
        // the fade style set above.
        container.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.photopicker_push_bottom_in_2));
    }


    /**
     * Builds a webpage message whose link carries the user id and whose title carries the referral
     * code, then sends it with a scene picked from flag: 0 is a chat, 1 is the timeline, and any
     * other value leaves the request's default scene.
     */
    private void share2Weixin(int flag) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = MyApp.SERVER + "/api/sellerShare?userId="+myApp.getFid();
        Log.i("userId",""+myApp.getFid());
        Log.i("userId22",MyApp.SERVER + "/api/sellerShare?userId="+myApp.getFid());
        WXMediaMessage msg = new WXMediaMessage(webpage);

        msg.title = "快来下载这个app吧,输入我的推荐码："+myApp.getTuijianma().toString();
        msg.description = "好物商城";
        Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);
        // The launcher icon is scaled down to 50 by 50 pixels before being turned into thumbnail
        // bytes for the message.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 50, 50, true);
        msg.thumbData = Utils.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "webpage" followed by the current milliseconds, for example
        // "webpage12345", so each request gets its own tag.
        req.transaction = buildTransaction("webpage");
        req.message = msg;

        if (flag == 0) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (flag == 1) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;

        }
        api.sendReq(req);
    }


    private String buildTransaction(final String type) {
        // A null type gives just the milliseconds as a string; a non-null type is used as a prefix
        // to them.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
