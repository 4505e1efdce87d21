/*
 * Shows the buyer's user center: it fills in the user name, avatar and default address from the
 * shared MyApp object and the server, and sends taps on each row to another screen or action.
 * mActivity is captured in onAttach and myApp in onViewCreated, and the later methods read both,
 * so they rely on the fragment lifecycle calling those first. The avatar and address are loaded in
 * init and loaded again in onResume, so edits made in the screens opened from here appear on
 * return. The apply-seller row posts to the server, and the share row opens a popup whose buttons
 * build a WeChat webpage message and send it through api.
 */
package com.ph.gzdc.dcph.buy_client.fragment;

import android.app.Activity;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.ph.gzdc.dcph.activity.AboutusActivity;
import com.ph.gzdc.dcph.activity.AddressManage;
import com.ph.gzdc.dcph.activity.BalanceActivity;
import com.ph.gzdc.dcph.activity.MyCollectActivity;
import com.ph.gzdc.dcph.activity.OrderActivity;
import com.ph.gzdc.dcph.buy_client.activity.ApplySupplierActivity;
import com.ph.gzdc.dcph.buy_client.activity.UserinfoActivity;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.CircleImageView;
import com.ph.gzdc.dcph.wxUtil.Utils;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心fragment
 */
public class UserFragment extends Fragment implements View.OnClickListener {
    private CircleImageView civ;//头像
    private TextView txAddress;//地址
    private RelativeLayout relaAddress;//地址管理
    private RelativeLayout relaCollect;//收藏商品
    private RelativeLayout relaOrder;//订单
    private RelativeLayout relaBalance;//余额
    private RelativeLayout relaAbout;//关于我们
    private RelativeLayout relaSupplier;//申请供应商
    private RelativeLayout relaSeller;//申请推销商
    private RelativeLayout relashare;//分享好友
    /**
     * Last default address built by getaddress, as province, city, area and street joined with
     * single spaces.
     */
    private String address;
    /**
     * Host activity, set in onAttach and used for launching screens, toasts, inflating and loading
     * resources.
     */
    Activity mActivity;
    private MyApp myApp;
    /**
     * WeChat API handle, created in onAttach and used only by share2Weixin to send the share
     * request.
     */
    private IWXAPI api;//微信

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(mActivity, "YOUR_WX_APP_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buy_fragment_user, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Casts the application to MyApp, so the app must declare MyApp as its Application class
        // or this throws ClassCastException.
        myApp = (MyApp) mActivity.getApplication();
        myApp.setisuser(true);
        init(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment lifecycle runs onResume after onViewCreated, so myApp and civ are already
        // set here; the avatar is skipped when the stored value is either the string "fheadImg" or
        // "null".
        if (!myApp.getFheadImg().equals("fheadImg")&&!myApp.getFheadImg().equals("null")){
            String imageUrl = MyApp.SERVER + "/uploadImg/vip/" + myApp.getFheadImg();
            LogUtils.i("imageUrl",imageUrl);
            Picasso.with(mActivity.getBaseContext()).load(imageUrl).into(civ);
        }
        // Re-fetches the address on every resume, so a default changed in AddressManage shows up
        // when the user comes back.
        getaddress();
    }

    private void init(View view) {
        TextView title = (TextView) view.findViewById(R.id.title_tv);
        title.setVisibility(View.VISIBLE);
        title.setText("用户中心");
        TextView tvUsername = (TextView) view.findViewById(R.id.buy_id_myfragment_username);
        // The name is read once at view creation and is not refreshed in onResume.
        tvUsername.setText(myApp.getFusername());//设置用户名
        //头像
        civ = (CircleImageView) view.findViewById(R.id.buy_id_myframent_civ);
        // Same avatar check as in onResume; the URL is the server base plus "/uploadImg/vip/" plus
        // the stored file name.
        if (!myApp.getFheadImg().equals("fheadImg")&&!myApp.getFheadImg().equals("null")){
            String imageUrl = MyApp.SERVER + "/uploadImg/vip/" + myApp.getFheadImg();
            LogUtils.i("imageUrl",imageUrl);
            Picasso.with(mActivity.getBaseContext()).load(imageUrl).into(civ);
        }
        civ.setOnClickListener(this);
        //地址
        txAddress = (TextView) view.findViewById(R.id.buy_id_userinfo_address);
        getaddress();
        relaAddress = (RelativeLayout) view.findViewById(R.id.buy_id_userinfo_userlayout);
        relaAddress.setOnClickListener(this);
        //收藏商品
        relaCollect = (RelativeLayout) view.findViewById(R.id.buy_id_dcphUser_colect_layout);
        relaCollect.setOnClickListener(this);
        //订单
        relaOrder = (RelativeLayout) view.findViewById(R.id.buy_id_dcphUser_order_layout);
        relaOrder.setOnClickListener(this);
        //余额
        relaBalance = (RelativeLayout) view.findViewById(R.id.buy_id_dcphUser_balance_layout);
        relaBalance.setOnClickListener(this);
        //关于我们
        relaAbout = (RelativeLayout) view.findViewById(R.id.buy_id_dcphUser_about_layout);
        relaAbout.setOnClickListener(this);
        //申请供应商
        relaSupplier = (RelativeLayout) view.findViewById(R.id.buy_id_dcphUser_supplier_layout);
        relaSupplier.setOnClickListener(this);
        //申请推销商
        relaSeller = (RelativeLayout) view.findViewById(R.id.buy_id_dcphUser_seller_layout);
        relaSeller.setOnClickListener(this);
        //分享好友
        relashare = (RelativeLayout) view.findViewById(R.id.buy_id_dcphUser_share_layout);
        // The share row is shown only when MyApp reports the user as a seller; a GONE row receives
        // no clicks, so its listener has no effect otherwise.
        if (myApp.getIsseller()) {
            //是推销商
            relashare.setVisibility(View.VISIBLE);
        } else {
            //不是推销商
            relashare.setVisibility(View.GONE);
        }
        relashare.setOnClickListener(this);
    }

    //获取默认收货地址
    private void getaddress() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());//用户id
        HttpUtils http = new HttpUtils();
        // The POST sends only userId, and the result comes back later in one of the callbacks
        // below.
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/getMyDefaultAddress",
                params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {//请求成功
                        LogUtils.i("user_responseInfo", responseInfo.result);
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            // Takes only the first entry of "list"; an empty list makes
                            // getJSONObject(0) throw JSONException, so the catch shows "默认地址"
                            // instead.
                            JSONObject defaultAddress = jsonArray.getJSONObject(0);
                            address = defaultAddress.getString("fprovince") + " " +
                                    defaultAddress.getString("fcity") + " " +
                                    defaultAddress.getString("farea") + " " +
                                    defaultAddress.getString("faddress");
                            txAddress.setText(address);
                            LogUtils.i("address", address);
                        } catch (JSONException e) {
                            // Also reached when "list" or any of the four address fields is
                            // missing from the reply.
                            txAddress.setText("默认地址");
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg){//请求失败
                        // On a network failure txAddress keeps whatever text it had before.
                        Toast.makeText(mActivity,"获取收货地址失败", Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Dispatches on the clicked view's id; an id not listed here falls through the switch and
        // does nothing.
        switch (vId) {
            case R.id.buy_id_userinfo_userlayout://地址管理
                CommonUtils.launchActivity(mActivity, AddressManage.class);
                break;
            case R.id.buy_id_myframent_civ://头像
                CommonUtils.launchActivity(mActivity, UserinfoActivity.class);
                break;
            case R.id.buy_id_dcphUser_order_layout://订单
                CommonUtils.launchActivity(mActivity, OrderActivity.class);
                break;
            case R.id.buy_id_dcphUser_colect_layout://收藏商品
                CommonUtils.launchActivity(mActivity, MyCollectActivity.class);
                break;
            case R.id.buy_id_dcphUser_balance_layout://余额
                // Balance is opened with an explicit Intent rather than CommonUtils because it
                // must carry the extra "user" = "vip".
                Intent intent = new Intent();
                intent.setClass(mActivity, BalanceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("user","vip");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.buy_id_dcphUser_supplier_layout://申请供应商
                CommonUtils.launchActivity(mActivity, ApplySupplierActivity.class);
                break;
            case R.id.buy_id_dcphUser_seller_layout://申请推销员
                seller();
                break;
            case R.id.buy_id_dcphUser_share_layout://分享好友
                initPopupWindow2Share(v);
                break;
            case R.id.buy_id_dcphUser_about_layout://关于我们
                CommonUtils.launchActivity(mActivity, AboutusActivity.class);
                break;
        }
    }

    //申请推销员
    private void seller() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());//用户id
        HttpUtils http = new HttpUtils();
        // Posts userId to the apply-seller endpoint; the result is only shown to the user, and no
        // local seller flag is changed here.
        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/applySeller",
                params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {//请求成功
                        LogUtils.i("user_responseInfo", responseInfo.result);
                        try {
                            JSONObject object = new JSONObject(responseInfo.result);
                            // Shows the server's own "baseMsg" text, so the wording of success or
                            // refusal comes from the server.
                            String base = object.getString("baseMsg");
                            Toast.makeText(mActivity,base,Toast.LENGTH_LONG).show();
                            LogUtils.i("baseMsg", base);
                        } catch (JSONException e) {
                            // A reply without "baseMsg" or that is not JSON is only printed, and
                            // the user sees no message.
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg){//请求失败
                        Toast.makeText(mActivity,"连接服务器失败"+msg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * 弹出popwindow：分享到微信
     *
     * @param v
     */
    private void initPopupWindow2Share(View v) {
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.popwindow_goodsdetail_share, null, false);
        // Full-screen and focusable, so the popup covers the screen and takes key input until one
        // of its buttons dismisses it.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        // The colour value 0 has zero alpha, so the popup window itself paints a fully transparent
        // background.
        ColorDrawable dw = new ColorDrawable(0x00000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setAnimationStyle(R.style.popup_fade_in);
        // The anchor v only supplies the window token; the popup is placed at the bottom of that
        // window with no offset.
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        //分享到微信/朋友圈
        contentView.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each share button closes the popup first and then calls share2Weixin with 0 for
                // a friend chat or 1 for the timeline.
                popupWindow.dismiss();
                share2Weixin(0);
            }
        });
        contentView.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_pengyouquan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                share2Weixin(1);
            }
        });
        contentView.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // The container animation is started after showAtLocation so that it plays on the visible
        // popup content.
        LinearLayout container = (LinearLayout) contentView.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_container);
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.photopicker_push_bottom_in_2);
        container.startAnimation(animation);
    }

    /**
     * 分享到微信
     */
    private void share2Weixin(int flag) {
        WXWebpageObject webpage = new WXWebpageObject();
        // The shared link carries the current user's id, for example userId 66 gives SERVER +
        // "/api/sellerShare?userId=66".
        webpage.webpageUrl = MyApp.SERVER + "/api/sellerShare" + "?userId=" + myApp.getFid();
        Log.i("userId", myApp.getFid()+"");
        Log.i("userId2", MyApp.SERVER + "/api/sellerShare" + "?userId=66");
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // The title carries the user's referral code from MyApp.
        msg.title = "快来下载这个app吧,输入我的推荐码：" + myApp.getTuijianma();
        msg.description = "爱尚拼盟";
        Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);
        // The launcher icon is scaled to a 50 by 50 bitmap and converted to bytes for the message
        // thumbnail.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 50, 50, true);
        msg.thumbData = Utils.bmpToByteArray(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Only 0 and 1 set a scene; any other flag leaves req.scene at its default value.
        if (flag == 0) {
            req.scene = SendMessageToWX.Req.WXSceneSession;//发送朋友
        } else if (flag == 1) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;//发送朋友圈
        }
        // The request is handed to the WeChat client through api; its return value is not checked
        // here.
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, so "webpage" at time 12345 gives
        // "webpage12345"; a null type gives only "12345".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
