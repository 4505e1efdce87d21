/*
 * Shows one product fetched by id from the server, lets the user pick colors, sizes and a quantity
 * for each color-size pair in a popup, then posts that choice to the cart; it also toggles the
 * product in the user's favorites and shares a link to WeChat. onCreate reads goodsId, wires the
 * views, builds the selection popup and posts the detail request. That request's callback fills
 * the text views, image pager and image list, splits the color and size strings into ColorAndSize
 * lists, and builds the GoodsDetailItem used for sharing. The color and size lists, the quantity
 * rows and one ProgressDialog are fields shared by the popup listeners and the network callbacks.
 * Each tap in a grid toggles one entry and rebuilds the quantity rows from the current selection,
 * so typed quantities last only until the selection changes.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.CircleIndicator;
import com.ph.gzdc.dcph.view.MyGridView;
import com.ph.gzdc.dcph.view.MyListView;
import com.ph.gzdc.dcph.view.PHProgressBar;
import com.ph.gzdc.dcph.wxUtil.Utils;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the share, favorite, add-to-cart, back and cart-icon
 * views registered in init; buttons inside the selection popup use MyOnClickListener instead.
 */
public class GoodsDetail extends Activity implements View.OnClickListener {

    /**
     * Application object that supplies the user id and the admin flag.
     */
    private MyApp myApp;
    /**
     * goodsId comes from the launching intent and userId from MyApp.getFid(). supplierId stays
     * null until the detail response is parsed, and adding to the cart is refused while it is null
     * or empty.
     */
    private String goodsId, userId, supplierId;
    private ViewPager viewPager;
    CircleIndicator circleIndicator;
    private TextView title, detail, phResult, price, pnum, num;
    TextView txtColor, txtSize;
    /**
     * listview shows every product image one below another. listview_edtNum sits inside the
     * selection popup and holds one quantity row per selected color-size pair.
     */
    private MyListView listview, listview_edtNum;
    private RelativeLayout relaBtnCollect;
    private ImageView imgCollect;
    ImageView imgPopupwindow;
    private Button btn_add2Cart, btn_share;
    private PHProgressBar phprogressBar;
    private LinearLayout linearLayout;
    View viewPopupWindow;
    /**
     * The selection popup is built once in initPopupWindow and shown again on each add-to-cart
     * tap, so its grids keep their selections between openings unless cancel clears them.
     */
    private PopupWindow popupWindow;
    private MyGridView gridView_color, gridView_size;
    private MyGridAdapter adapter_color, adapter_size;
    private MyAdapter4EdtNum adapter_edtNum;
    /**
     * Filled from the comma-separated fcolor and fsize fields. Each entry carries its own selected
     * flag, which the grid adapters, the label text and the cart request all read.
     */
    ArrayList<ColorAndSize> colorArray = new ArrayList<>();
    ArrayList<ColorAndSize> sizeArray = new ArrayList<>();
    /**
     * Holds one row per selected color and selected size pair, in color-major order.
     * notifyEdtGoodsNum rebuilds it, and the row EditTexts edit it in place.
     */
    ArrayList<GoodsNumItem> goodsNumItemArray = new ArrayList<>();
    /**
     * Created in initData and reused for the favorite and cart requests, which change its title
     * and message before showing it again.
     */
    ProgressDialog progressDialog;
    /**
     * Mirrors the server's favorite state. It is set from isFavorites on load and flipped only
     * when an add or remove request answers res "1".
     */
    boolean isBeenCollect = false;
    /**
     * Null until the detail response is parsed; share2Weixin refuses to share while it is null.
     */
    GoodsDetailItem goods;//用于分享
    private IWXAPI api;

    /**
     * Only the "goodsId" extra is read. With no extras, goodsId stays null and a later add-to-cart
     * attempt stops at the "当前商品不存在" toast.
     */
    public void getDataFramLastActivity() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            goodsId = bundle.getString("goodsId");
        }
    }

    /**
     * The order matters here. The layout must be set before init looks up views, and goodsId must
     * be read before init, because init ends by posting the detail request that sends it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gooddetail);
        // Registering with AppManager lets the cart success dialog later close this activity
        // through finishActivity.
        AppManager.getAppManager().addActivity(this);
        getDataFramLastActivity();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The grid lookups must come after initPopupWindow, because those grids exist only inside the
     * popup view it inflates. The detail request is posted last, once every view its callback
     * writes to has been assigned.
     */
    private void init() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        myApp = (MyApp) getApplication();
        userId = myApp.getFid();
        initTitleBar();
        viewPager = (ViewPager) findViewById(R.id.id_dcphGoodsDetail_viewpager);
        circleIndicator = (CircleIndicator) findViewById(R.id.id_dcphGoodsDetail_circleIndicator);
        title = (TextView) findViewById(R.id.id_dcphGoodsDetail_title);
        detail = (TextView) findViewById(R.id.id_dcphGoodsDetail_detail);
        price = (TextView) findViewById(R.id.id_dcphGoodsDetail_price);
        pnum = (TextView) findViewById(R.id.id_dcphGoodsDetail_pnum);
        num = (TextView) findViewById(R.id.id_dcphGoodsDetail_num);
        phprogressBar = (PHProgressBar) findViewById(R.id.id_dcphGoodsDetail_progress);
        phResult = (TextView) findViewById(R.id.id_dcphGoodsDetail_phResult);
        listview = (MyListView) findViewById(R.id.id_dcphGoodsDetail_listview);
        listview.setFocusable(false);
        relaBtnCollect = (RelativeLayout) findViewById(R.id.id_dcphGoodsDetail_rela_collect);
        relaBtnCollect.setOnClickListener(this);
        imgCollect = (ImageView) findViewById(R.id.id_dcphGoodsDetail_img_collect);
        imgCollect.setTag(0);
        btn_add2Cart = (Button) findViewById(R.id.id_dcphGoodsDetail_add2cart);
        btn_add2Cart.setOnClickListener(this);
        btn_share = (Button) findViewById(R.id.id_dcphGoodsDetail_shareBtn);
        btn_share.setOnClickListener(this);
        initPopupWindow();
        gridView_color = (MyGridView) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindow_gridview_color);
        adapter_color = new MyGridAdapter(colorArray);
        gridView_color.setAdapter(adapter_color);
        // The flag passed here decides which list and adapter the listener toggles: 0 for color, 1
        // for size.
        MyItemClickListener onItemClickListener_color = new MyItemClickListener(0);
        gridView_color.setOnItemClickListener(onItemClickListener_color);
        gridView_size = (MyGridView) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindow_gridview_size);
        adapter_size = new MyGridAdapter(sizeArray);
        gridView_size.setAdapter(adapter_size);
        MyItemClickListener onItemClickListener_size = new MyItemClickListener(1);
        gridView_size.setOnItemClickListener(onItemClickListener_size);
        //控制显示内容
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        // When MyApp reports an admin user, linearLayout is set to GONE, so it takes no space in
        // the layout; otherwise it is shown.
        if (myApp.getIsadmin()) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
        }

        initData();
    }

    /**
     * The dialog shown here is dismissed by either the success or the failure callback of the
     * detail request.
     */
    private void initData() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("数据加载中...");
        progressDialog.show();

        request2GetGoodsDetail();
    }

    /**
     * The back arrow and the cart icon on the right both route to this activity's onClick.
     */
    private void initTitleBar() {
        ImageView imgBack = (ImageView) findViewById(R.id.back_img);
        imgBack.setOnClickListener(this);
        imgBack.setImageResource(R.drawable.icon_back);
        imgBack.setVisibility(View.VISIBLE);
        TextView txtBack = (TextView) findViewById(R.id.back_txt);
        txtBack.setText("商品详情");
        txtBack.setVisibility(View.VISIBLE);
        ImageView imgRight = (ImageView) findViewById(R.id.right_img);
        imgRight.setImageResource(R.drawable.icon_shop_cart);
        imgRight.setVisibility(View.VISIBLE);
        imgRight.setOnClickListener(this);
    }

    /**
     * A new full-screen share popup is built on every share tap. Each of its buttons dismisses it
     * first; the two share buttons then pass 0 (friend) or 1 (moments) to share2Weixin.
     */
    private void initPopupWindow2Share(View v) {
        View view = getLayoutInflater().inflate(R.layout.popwindow_goodsdetail_share, null, false);
        final PopupWindow sharePopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
        sharePopupWindow.setFocusable(true);
        // A background drawable is set, here fully transparent, so that touches outside the popup
        // and the back key can dismiss it.
        ColorDrawable dw = new ColorDrawable(0x00);
        sharePopupWindow.setBackgroundDrawable(dw);
        sharePopupWindow.setAnimationStyle(R.style.popup_fade_in);
        sharePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        view.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePopupWindow.dismiss();
                share2Weixin(0);
            }
        });
        view.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_pengyouquan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePopupWindow.dismiss();
                share2Weixin(1);
            }
        });
        view.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePopupWindow.dismiss();
            }
        });

        LinearLayout container = (LinearLayout) view.findViewById(R.id.id_dcphGoodsDetail_popwindow_share_container);
        // The photopicker_push_bottom_in_2 animation runs on the inner container, separately from
        // the popup window's own popup_fade_in style.
        container.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photopicker_push_bottom_in_2));
    }

    /**
     * Sends a webpage message that points at the server's shareView page for this goodsId. The
     * product title and info are the text, and a 50x50 copy of the main image is the thumbnail.
     */
    private void share2Weixin(int flag) {
        if (goods == null) {
            Toast.makeText(this, "商品参数错误", Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        // The link carries only goodsId as a query parameter.
        webpage.webpageUrl = MyApp.SERVER + "/api/shareView?goodsId=" + goodsId;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = goods.getTitle();
        msg.description = goods.getDetail();
        // Until Async2GetImage finishes, this is the test_loading02 bitmap decoded in the
        // GoodsDetailItem constructor, so an early share carries that image as its thumbnail.
        Bitmap bmp = goods.getMainGoodsImage();
        // The image is scaled to exactly 50x50 whatever its aspect ratio, with filtering on.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 50, 50, true);
        msg.thumbData = Utils.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // flag 0 targets a friend chat session and flag 1 the moments timeline; any other value
        // leaves scene unset here.
        if (flag == 0) {//微信好友
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (flag == 1) {//微信朋友圈
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        api.sendReq(req);
    }

    //生成一个请求的唯一标识码
    private String buildTransaction(final String type) {
        // For example, type "webpage" gives "webpage" followed by the current epoch milliseconds,
        // while a null type gives the milliseconds digits alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //用于商品参数选择
    private void initPopupWindow() {
        // Inflated once and kept in viewPopupWindow. init and paserJson later look up the grids,
        // price and stock views inside it.
        viewPopupWindow = getLayoutInflater().inflate(R.layout.popwindow_goodsdetail_select, null, false);
        txtColor = (TextView) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindow_color);
        txtSize = (TextView) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindow_size);
        imgPopupwindow = (ImageView) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindo_img);

        listview_edtNum = (MyListView) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindow_listview);
        // The adapter receives the goodsNumItemArray field itself, so rebuilding that list and
        // calling notifyData refreshes the rows without a new adapter.
        adapter_edtNum = new MyAdapter4EdtNum(goodsNumItemArray);
        listview_edtNum.setAdapter(adapter_edtNum);

        popupWindow = new PopupWindow(viewPopupWindow, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setAnimationStyle(R.style.popup_fade_in);
        MyOnClickListener listener = new MyOnClickListener();
        ImageView img_cancel = (ImageView) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindow_cancel);
        img_cancel.setOnClickListener(listener);
        Button btn_position = (Button) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindow_position);
        btn_position.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.id_dcphGoodsDetail_shareBtn:
                initPopupWindow2Share(v);
                break;
            case R.id.id_dcphGoodsDetail_rela_collect:
                initAddCollect();
                break;
            case R.id.id_dcphGoodsDetail_add2cart:
                // Showing reuses the popup built in initPopupWindow, so earlier selections and
                // quantities are still in place.
                popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                RelativeLayout container = (RelativeLayout) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindow_relativelayout);
                container.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photopicker_push_bottom_in_2));
                break;
            case R.id.back_img:
                finish();
                break;
            case R.id.right_img:
                // The cart icon opens ShoppingCart without finishing this activity.
                Intent intent = new Intent(this, ShoppingCart.class);
                startActivity(intent);
            default:
                break;

        }
    }

    /**
     * Handles the cancel and confirm buttons inside the selection popup.
     */
    class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            switch (vId) {
                case R.id.id_dcphGoodsDetail_popwindow_cancel:
                    // Cancel closes the popup and clears every color and size selection.
                    // setColorAndSize then resets both labels to the prompt and empties the
                    // quantity rows, because no pair is selected.
                    popupWindow.dismiss();
                    for (int i = 0; i < colorArray.size(); i++) {
                        colorArray.get(i).setIsSelect(false);
                    }
                    for (int j = 0; j < sizeArray.size(); j++) {
                        sizeArray.get(j).setIsSelect(false);
                    }
                    setColorAndSize();
                    break;
                // Confirm does not dismiss the popup here; initAddShoppingCart dismisses it only
                // after every check passes.
                case R.id.id_dcphGoodsDetail_popwindow_position:
                    initAddShoppingCart();
                    break;
                default:
                    break;
            }
        }
    }

    //根据当前颜色和尺码组合填写
    private void notifyEdtGoodsNum() {
        // Removing all of the list's elements from itself empties it. Each call therefore starts
        // from zero rows, and every new row starts at quantity "1", dropping anything typed
        // before.
        goodsNumItemArray.removeAll(goodsNumItemArray);
        //遍历所有已经选择的颜色
        for (int i = 0; i < colorArray.size(); i++) {
            ColorAndSize color = colorArray.get(i);
            if (color.getIsSelected()) {
                String colorStr = color.getName();
                //遍历所有被选择的尺码
                for (int j = 0; j < sizeArray.size(); j++) {
                    ColorAndSize size = sizeArray.get(j);
                    if (size.getIsSelected()) {
                        String sizeStr = sizeArray.get(j).getName();
                        goodsNumItemArray.add(new GoodsNumItem(colorStr, sizeStr, "1"));
                    }
                }
            }
        }
        adapter_edtNum.notifyData();
    }


    //设置已经选择了的颜色和尺码
    private void setColorAndSize() {
        // Each label lists the selected names, each followed by a space: red and blue give "颜色:red
        // blue ". With nothing chosen, a label falls back to the "请选择" prompt.
        String color = "颜色:";
        String size = "尺码:";
        boolean hasSelectedColor = false;
        boolean hasSelectedSize = false;
        for (int i = 0; i < colorArray.size(); i++) {
            if (colorArray.get(i).getIsSelected()) {
                //获取被选择的颜色
                color = color + colorArray.get(i).getName() + " ";
                hasSelectedColor = true;
            }
        }
        for (int j = 0; j < sizeArray.size(); j++) {
            if (sizeArray.get(j).getIsSelected()) {
                size = size + sizeArray.get(j).getName() + " ";
                hasSelectedSize = true;
            }
        }
        if (!hasSelectedColor) {
            color = color + "请选择";
        }
        if (!hasSelectedSize) {
            size = size + "请选择";
        }
        // Rebuilding the rows here means every selection change both refreshes the labels and
        // resets the quantities.
        notifyEdtGoodsNum();
        txtColor.setText(color);
        txtSize.setText(size);
    }


    /**
     * Posts userId and id to getGoodsById. Both callbacks dismiss the loading dialog opened by
     * initData, and the failure callback first shows the error text.
     */
    private void request2GetGoodsDetail() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", userId);
        params.addBodyParameter("id", goodsId);
        Log.i("userid_id", userId + "||" + goodsId);

        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/getGoodsById",
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.i("商品详情：", responseInfo.result);
                        // Parsing runs before the dismissal; a JSON failure is caught inside
                        // paserJson, so the dialog still closes.
                        paserJson(responseInfo.result);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(GoodsDetail.this, "访问网络失败" + s, Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
    }

    //解析json
    private void paserJson(String responseInfo) {
        // isFavorites and imgsList are read from the top level and the product fields from its
        // "obj" member. A missing key makes getInt, getString, getDouble or getJSONArray throw
        // JSONException, which the catch below reports in a toast.
        try {
            JSONObject obj = new JSONObject(responseInfo);
            int isFavorites = obj.getInt("isFavorites");
            // Only 1 marks the product as collected; any other value keeps the default flag and
            // icon.
            if (isFavorites == 1){
                isBeenCollect = true;
                imgCollect.setImageResource(R.drawable.icon_collect_select);
            }
            JSONObject good = obj.getJSONObject("obj");
            String fname = good.getString("fname");
            String fcolor = good.getString("fcolor");
            String fsize = good.getString("fsize");
            String finfo = good.getString("finfo");
            double fgoodsPrice = good.getDouble("fgoodsPrice");
            String fpnum = good.getString("fpnum");
            String fnum = good.getString("fnum");
            String fsales = good.getString("fsales");
            supplierId = good.getString("fsupplierId");
            // Each fimgUrl is a file name under the server's /uploadImg/goods/ path: "a.jpg"
            // becomes MyApp.SERVER + "/uploadImg/goods/a.jpg".
            JSONArray imgList = obj.getJSONArray("imgsList");
            ArrayList<String> imgShow = new ArrayList<>();
            for (int i = 0; i < imgList.length(); i++) {
                JSONObject imgObject = imgList.getJSONObject(i);
                String fimgUrl = imgObject.getString("fimgUrl");
                imgShow.add(MyApp.SERVER + "/uploadImg/goods/" + fimgUrl);
            }
            // The same URL list feeds the swipeable pager, the stacked image list, the popup
            // thumbnail and the share-image download.
            viewPager.setAdapter(new ViewPagerAdapter(imgShow));
            circleIndicator.setViewPager(viewPager);
            listview.setAdapter(new ListViewAdapter(imgShow));
            // With no images, both the popup thumbnail and the share-image download are skipped,
            // and sharing keeps the placeholder bitmap.
            if (imgPopupwindow != null && imgShow.size() > 0) {
                Picasso
                        .with(GoodsDetail.this)
                        .load(imgShow.get(0))
                        .placeholder(R.drawable.test_loading02)
                        .error(R.drawable.test_loadingfail)
                        .into(imgPopupwindow);

            }
            title.setText(fname);
            detail.setText(finfo);
            price.setText("￥" + MathUtil.changeDouble(fgoodsPrice));
            pnum.setText("成团数：" + fpnum);
            num.setText("库存量：" + fnum);
            // From the next line on, pnum names the local int rather than the TextView field of
            // the same name.
            int sales = Integer.parseInt(fsales);
            int pnum = Integer.parseInt(fpnum);
            phprogressBar.setParameter(sales, pnum);
            // For example, 3 sold against a group size of 10 shows "已拼3件，还差7件"; 10 or more sold
            // shows the success text.
            if (sales >= pnum) {
                phResult.setText("拼货成功啦！");
            } else {
                phResult.setText("已拼" + sales + "件，还差" + (pnum - sales) + "件");
            }
            TextView popPrice = (TextView) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindow_price);
            popPrice.setText("￥" + MathUtil.changeDouble(fgoodsPrice));
            TextView popNum = (TextView) viewPopupWindow.findViewById(R.id.id_dcphGoodsDetail_popwindow_num);
            popNum.setText("库存" + fnum + "件");
            //解析颜色字符串
            String strColor = fcolor;
            // Each piece before a comma becomes one entry, and the string is then cut just after
            // that comma. For example, "red,blue," yields red and blue; text after the last comma
            // is not added.
            while (strColor.contains(",")) {
                String color = strColor.substring(0, strColor.indexOf(","));
                colorArray.add(new ColorAndSize(color));
                strColor = strColor.substring(strColor.indexOf(",") + 1, strColor.length());
            }
            //解析尺码字符串
            String strSize = fsize;
            while (strSize.contains(",")) {
                String size = strSize.substring(0, strSize.indexOf(","));
                sizeArray.add(new ColorAndSize(size));
                strSize = strSize.substring(strSize.indexOf(",")+1,strSize.length());
            }
            // GoodsDetailItem stores references to these same lists, not copies.
            goods = new GoodsDetailItem(fname, finfo, fgoodsPrice, sales, pnum, colorArray, sizeArray,imgShow);
            // The first image is downloaded in the background to replace the placeholder share
            // thumbnail.
            if (goods!=null&&imgShow.size()>0)
                new Async2GetImage(imgShow.get(0)).execute();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(GoodsDetail.this, "数据解析失败" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Selected names are joined by prefixing each with "," and then dropping the first character:
     * red and blue give ",red,blue", then "red,blue".
     */
    private void initAddShoppingCart() {
        boolean hasSelectedColor = false;
        boolean hasSelectedSize = false;
        String color = "";
        String size = "";
        for (int i = 0; i < colorArray.size(); i++) {
            if (colorArray.get(i).getIsSelected()) {
                color = color + "," + colorArray.get(i).getName();
                hasSelectedColor = true;
            }
        }
        if (hasSelectedColor) {
            color = color.substring(1, color.length());
        }
        for (int j = 0; j < sizeArray.size(); j++) {
            if (sizeArray.get(j).getIsSelected()) {
                size = size + "," + sizeArray.get(j).getName();
                hasSelectedSize = true;
            }
        }
        if (hasSelectedSize) {
            size = size.substring(1, size.length());
        }
        // The checks run in this order, and the first failing one shows its toast and returns:
        // missing goodsId, no color, no size, then an empty supplierId.
        if (goodsId == null) {
            Toast.makeText(this, "当前商品不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasSelectedColor) {
            Toast.makeText(this, "请选择货品颜色", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasSelectedSize) {
            Toast.makeText(this, "请选择货品尺码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (supplierId == null || "".equals(supplierId)) {
            Toast.makeText(this, "供应商为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each quantity must be non-empty and must not start with '0': "12" passes, while "", "0"
        // and "05" fail. Every failing row shows its own toast, and the request is sent only when
        // all rows pass.
        boolean isLegal = true;
        String goodsNum = "";
        for (int i = 0; i < goodsNumItemArray.size(); i++) {
            if ("".equals(goodsNumItemArray.get(i).getNum())|| "0".equals(goodsNumItemArray.get(i).getNum().charAt(0)+"")) {
                Toast.makeText(this, "亲，请正确填写商品数量", Toast.LENGTH_SHORT).show();
                isLegal = false;
            } else {
                goodsNum = goodsNum + "," + goodsNumItemArray.get(i).getNum();
            }
        }
        // Valid quantities are joined like the names, so rows "2" and "10" give ",2,10" and then
        // "2,10", in the same color-major order as the rows. Since each entry is non-empty, a
        // length above 1 means at least one row was added.
        if (goodsNum.length()>1&&isLegal) {
            goodsNum = goodsNum.substring(1, goodsNum.length());
            // The popup closes only on this path, so a failed check leaves it open for correction.
            popupWindow.dismiss();
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在加入购物车...");
            progressDialog.show();
            request2AddShoppingCart(goodsId, color, size, goodsNum, supplierId);
        }
    }


    /**
     * Sends the comma-joined colors, sizes and quantities as fcolor, fsize and number_str, along
     * with the user, goods and supplier ids. Either callback dismisses the dialog shown by
     * initAddShoppingCart.
     */
    private void request2AddShoppingCart(String goodId, String color, String size, String number, String supplierId) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("fvipId", userId);
        params.addBodyParameter("fgoodsId", goodId);
        params.addBodyParameter("fcolor", color);
        params.addBodyParameter("fsize", size);
        params.addBodyParameter("number_str", number);
        params.addBodyParameter("fsupplierId", supplierId);

        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/addCar",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.i("添加购物车", responseInfo.result);
                        parseJson2AddShoppingCart(responseInfo.result);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(GoodsDetail.this, "访问网络失败", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * A "res" of "1" counts as success; any other value only shows a toast and leaves the user on
     * this page.
     */
    private void parseJson2AddShoppingCart(String responseInfo) {
        try {
            JSONObject obj = new JSONObject(responseInfo);
            String info = obj.getString("res");
            if ("1".equals(info)) {
                new AlertDialog.Builder(this)
                        .setMessage("添加购物车成功！")
                        .setPositiveButton("去购物车结账", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //跳转到购物车界面
                                Intent intent = new Intent(GoodsDetail.this,ShoppingCart.class);
                                startActivity(intent);
                                // After starting the cart, AppManager is asked to finish this
                                // activity and the GoodsArray activity.
                                AppManager.getAppManager().finishActivity(GoodsDetail.this);
                                AppManager.getAppManager().finishActivity(GoodsArray.class);
                            }
                        })
                        .setNegativeButton("继续拼货", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "继续拼货" closes only this activity.
                                finish();
                            }
                        })
                        .show();

            } else {
                Toast.makeText(GoodsDetail.this, "商品添加购物车失败", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(GoodsDetail.this, "数据解析失败:" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses between the remove and add requests based on isBeenCollect; only the response
     * parsers change that flag, not this method.
     */
    private void initAddCollect() {
        progressDialog.setTitle("提示");
        if (isBeenCollect){
            progressDialog.setMessage("正在取消收藏");
            progressDialog.show();
            request2removeCollect(goodsId);
        }else{
            progressDialog.setMessage("正在添加收藏夹");
            progressDialog.show();
            request2AddCollect(goodsId);
        }

    }

    /**
     * The add and remove requests post the same userId and goodsId fields, to different endpoints.
     */
    private void request2AddCollect(String goodId) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", userId);
        params.addBodyParameter("goodsId", goodId);

        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/addFavorites",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.i("添加收藏夹", responseInfo.result);
                        parseJson2AddCollect(responseInfo.result);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(GoodsDetail.this, "访问网络失败", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
    }

    private void parseJson2AddCollect(String responseInfo) {
        try {
            JSONObject obj = new JSONObject(responseInfo);
            String state = obj.getString("res");
            if ("1".equals(state)) {
                // The flag and the icon are updated together, so the next tap sends a remove
                // request.
                isBeenCollect = true;
                imgCollect.setImageResource(R.drawable.icon_collect_select);
            } else {
                Toast.makeText(GoodsDetail.this, "收藏商品失败", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(GoodsDetail.this, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void request2removeCollect(String goodId){
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("goodsId", goodId);
        params.addBodyParameter("userId", userId);

        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/removeFavorites",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.i("商品成功取消收藏", responseInfo.result);
                        parseJson2removerColoect(responseInfo.result);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(GoodsDetail.this, "访问网络失败", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
    }

    private void parseJson2removerColoect(String responseInfo) {
        try {
            JSONObject obj = new JSONObject(responseInfo);
            String state = obj.getString("res");
            if ("1".equals(state)) {
                // Restores the plain icon and clears the flag, so the next tap sends an add
                // request.
                imgCollect.setImageResource(R.drawable.icon_collect);
                isBeenCollect = false;
            } else {
                Toast.makeText(GoodsDetail.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(GoodsDetail.this, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One class serves both grids; flag picks which list and adapter are touched.
     */
    private class MyItemClickListener implements AdapterView.OnItemClickListener {
        //flag=0表示颜色      1表示尺码
        private int flag;

        public MyItemClickListener(int flag) {
            this.flag = flag;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (flag) {
                case 0:
                    // Each tap toggles the entry, so colors and sizes are multi-select: tapping
                    // red twice leaves it unselected.
                    if (colorArray.get(position).getIsSelected()) {
                        colorArray.get(position).setIsSelect(false);
                    } else {
                        colorArray.get(position).setIsSelect(true);
                    }
                    adapter_color.notifyDataSetChanged();
                    Log.i("进入了OnItemClick方法0：", "true" + position);
                    break;
                case 1:
                    if (sizeArray.get(position).getIsSelected()) {
                        sizeArray.get(position).setIsSelect(false);
                    } else {
                        sizeArray.get(position).setIsSelect(true);
                    }
                    adapter_size.notifyDataSetChanged();
                    Log.i("进入了OnItemClick方法1：", "true" + position);
                    break;
                default:
                    break;
            }
            // Runs after every tap, rebuilding the labels and the quantity rows.
            setColorAndSize();
        }
    }

    private class MyAdapter4EdtNum extends BaseAdapter {

        ArrayList<GoodsNumItem> objects;

        public MyAdapter4EdtNum(ArrayList<GoodsNumItem> objects) {
            this.objects = objects;
        }

        /**
         * Public wrapper so the activity can refresh the rows after rebuilding the shared list.
         */
        public void notifyData() {
            this.notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so each EditText
            // gets exactly one watcher, bound to this position.
            View view = LayoutInflater.from(GoodsDetail.this).inflate(R.layout.item_goodsdetail_editnum_listview, null);
            TextView color = (TextView) view.findViewById(R.id.item_dcphGoodsNum_color0);
            TextView size = (TextView) view.findViewById(R.id.item_dcphGoodsNum_size0);
            EditText edtNum = (EditText) view.findViewById(R.id.item_dcphGoodsNum_edtNum0);
            edtNum.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typed text goes straight into the shared row list, which initAddShoppingCart
                    // later reads.
                    goodsNumItemArray.get(position).setNum(s.toString());
                }
            });
            color.setText(objects.get(position).getColor());
            size.setText(objects.get(position).getSize());
            // Setting the text after the watcher is attached fires afterTextChanged once, which
            // stores the same value back.
            edtNum.setText(objects.get(position).getNum()+"");
            return view;
        }
    }

    /**
     * Used by both the color grid and the size grid.
     */
    private class MyGridAdapter extends BaseAdapter {
        private ViewHolder holder;
        private int focus;
        private ArrayList<ColorAndSize> objects;

        public MyGridAdapter(ArrayList<ColorAndSize> objects) {
            this.objects = objects;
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
            // Views are recycled: a new view gets a ViewHolder stored as its tag, and a reused
            // view gets its holder back from that tag.
            if (view == null) {
                view = LayoutInflater.from(GoodsDetail.this).inflate(R.layout.item_goodsdetail_popwindow_gridview, null);
                holder = new ViewHolder();
                holder.container = (RelativeLayout) view.findViewById(R.id.item_dcphGoodsDetail_popwindow_gridview_container);
                holder.txt = (TextView) view.findViewById(R.id.item_dcphGoodsDetail_popwindow_gridview_txt);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.txt.setText(objects.get(position).getName());
            // Selected entries use the reb_round_button background with white text and others use
            // gray_round with black text, so notifyDataSetChanged after a toggle redraws the
            // state.
            if (objects.get(position).getIsSelected()) {
                holder.container.setBackgroundResource(R.drawable.reb_round_button);
                holder.txt.setTextColor(Color.rgb(255, 255, 255));
            } else {
                holder.container.setBackgroundResource(R.drawable.gray_round);
                holder.txt.setTextColor(Color.rgb(0, 0, 0));
            }
            return view;
        }

        private class ViewHolder {
            TextView txt;
            RelativeLayout container;
        }
    }

    /**
     * Shows every image URL, one per row, inflating a new row on every call.
     */
    private class ListViewAdapter extends BaseAdapter {
        private ArrayList<String> imgShow;

        public ListViewAdapter(ArrayList<String> imgShow) {
            this.imgShow = imgShow;
        }

        @Override
        public int getCount() {
            return imgShow.size();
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
            View view = LayoutInflater.from(GoodsDetail.this).inflate(R.layout.item_goodsdetail_listview, null);
            ImageView img = (ImageView) view.findViewById(R.id.item_dcphGoodsDetail_listview_img);
            Picasso
                    .with(GoodsDetail.this)
                    .load(imgShow.get(position))
                    .placeholder(R.drawable.test_buy)
                    .error(R.drawable.test_loadingfail)
                    .into(img);
            return view;
        }
    }

    /**
     * Each page is an ImageView created for its position, and tapping any page opens
     * GoodsImageShow with the whole URL list.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        /**
         * Maps each position to the ImageView created for it, so destroyItem removes that same
         * view. Recreating a position overwrites its entry.
         */
        private SparseArray<ImageView> imageArray = new SparseArray<>();
        private ArrayList<String> imgShow;

        public ViewPagerAdapter(ArrayList<String> imgShow) {
            this.imgShow = imgShow;
        }

        @Override
        public int getCount() {
            return imgShow.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView(imageArray.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            //用Sparsearray的话需要确定一下该key值（这里的position）有没有使用过
            ImageView detailImage = new ImageView(view.getContext());
            Picasso
                    .with(GoodsDetail.this)
                    .load(imgShow.get(position))
                    .placeholder(R.drawable.test_buy)
                    .error(R.drawable.test_loadingfail)
                    .into(detailImage);
            detailImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            detailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GoodsDetail.this, GoodsImageShow.class);
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("imgShow", imgShow);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            view.addView(detailImage, ViewPager.LayoutParams.FILL_PARENT, ViewPager.LayoutParams.FILL_PARENT);
            imageArray.put(position, detailImage);

            return detailImage;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so all pages are rebuilt.
            return POSITION_NONE;
        }
    }

    /**
     * Holds the parsed product for sharing; share2Weixin reads back only the title, the detail and
     * the main image.
     */
    private class GoodsDetailItem {
        private String title;
        private String detail;
        private double price;
        private int sales;
        private int pnum;
        private ArrayList<ColorAndSize> colorArray = new ArrayList<>();
        private ArrayList<ColorAndSize> sizeArray = new ArrayList<>();
        private ArrayList<String> imgShow = new ArrayList<>();
        private Bitmap mainGoodsImage;

        public GoodsDetailItem(String title, String detail, double price, int sales, int pnum,
                               ArrayList<ColorAndSize> colorArray, ArrayList<ColorAndSize> sizeArray,
                               ArrayList<String> imgShow) {
            this.title = title;
            this.detail = detail;
            this.price = price;
            this.sales = sales;
            this.pnum = pnum;
            this.colorArray = colorArray;
            this.sizeArray = sizeArray;
            this.imgShow = imgShow;
            // Starts as the test_loading02 resource decoded into a bitmap, until Async2GetImage
            // replaces it with the first downloaded product image.
            this.mainGoodsImage = BitmapFactory.decodeResource(getResources(), R.drawable.test_loading02);
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }

        public void setMainGoodsImage(Bitmap mainGoodsImage) {
            this.mainGoodsImage = mainGoodsImage;
        }

        public Bitmap getMainGoodsImage() {
            return mainGoodsImage;
        }
    }


    /**
     * One quantity row. num is kept as text so that empty or leading-zero input can be checked
     * before sending.
     */
    private class GoodsNumItem {
        String color;
        String size;
        String num;

        public GoodsNumItem(String color, String size, String num) {
            this.color = color;
            this.size = size;
            this.num = num;
        }

        public String getColor() {
            return color;
        }

        public String getSize() {
            return size;
        }

        public String getNum() {
            return num;
        }

        public void setNum(String num) {
            this.num = num;
        }
    }

    /**
     * One color or size option with its selection flag, which is false at creation.
     */
    private class ColorAndSize {
        String name;
        boolean isSelected = false;

        public ColorAndSize(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean getIsSelected() {
            return isSelected;
        }

        public void setIsSelect(boolean isSelected) {
            this.isSelected = isSelected;
        }
    }

    /**
     * doInBackground downloads the first image with Picasso, then onPostExecute, on the main
     * thread, hands the bitmap to goods.
     */
    private class Async2GetImage extends AsyncTask {
        Bitmap bitmap;
        String url;
        public Async2GetImage(String url) {
            this.url = url;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Picasso's get() blocks until the image is loaded, which is why it runs in
                // doInBackground; an IOException leaves bitmap null.
                bitmap = Picasso.with(GoodsDetail.this).load(url).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // If the download failed, the placeholder bitmap stays in place.
            if (bitmap!=null)
                goods.setMainGoodsImage(bitmap);
        }
    }
}
