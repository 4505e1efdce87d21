/*
 * Drives an order-confirmation screen: the cart lines passed in by the previous screen are listed
 * and summed, then several asynchronous POST requests fill in the user's balance, default address,
 * delivery options and delivery fee, and each new delivery choice requests its fee again to update
 * the fare and grand total. Shared fields carry state between these callbacks, with sentinels
 * marking what has not loaded yet: a placeholder option with id "-1", allFare at -1 and
 * addressItem at null. The payment and delivery dialogs only change selection indices. Submitting
 * checks that state, posts the order, and on success opens ConfirmPay with the new order's id and
 * code.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.model.AddressItem;
import com.ph.gzdc.dcph.model.CartGoodsItem;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.MyListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrder extends Activity implements View.OnClickListener {

    /**
     * Sent to AddressManage as the "classFlag" extra when the address row is tapped.
     */
    static long FLAG_CONFIRMORDER = 111414121L;
    /**
     * Request code for the address picker; onActivityResult accepts a result only when it comes
     * back with this code and RESULT_OK.
     */
    static int FLAG_ADRESS_POSITION = 3266963;

    /**
     * One dialog shared by the address, fee-list and fee requests, created in initDataUserInfo.
     * Whichever of their callbacks finishes first dismisses it, even while other requests are
     * still running.
     */
    ProgressDialog progressDialog;

    private LinearLayout linearBtnOrderInfo;
    private Button btnSubmit;
    private TextView txtName, txtPhone, txtCode, txtAddress, txtSendWay,
            payTxt;
    private TextView txtAllNum, txtAllGoodsTotal, txtFare, txtAllTotal;
    private MyListView myListView;
    private MyAdapter myAdapter;
    private ScrollView scrollView;
    private EditText edtRemark;
    private String userId;
    /**
     * Fee of the current delivery option; -1 means no fee has been received yet, and
     * initSavaOrderform refuses to submit while it is negative.
     */
    private double allFare = -1;
    private RelativeLayout relaBtnPayWay, relaBtnSendWay;
    /**
     * Null until the default address loads or the picker returns one; submit is blocked while it
     * is null.
     */
    private AddressItem addressItem;
    /**
     * Balance string from getBalance, parsed with Double.valueOf when paying from balance; it
     * stays "0.00" if that request fails or has not answered, so any positive order then fails the
     * balance check.
     */
    private String total = "0.00";
    private MyApp myApp;
    /**
     * Delivery options for the chooser; starts with one placeholder whose id "-1" marks the real
     * list as not loaded, and is refilled in place so the field keeps the same list object.
     */
    private ArrayList<FareListItem> fareListArray = new ArrayList<>();
    /**
     * Index into fareListArray of the chosen delivery option; the fee reply handler compares
     * against it to drop stale results.
     */
    private int flagFareList = 0;
    /**
     * Labels for the payment choices, indexed by flagPayWay; index 2 is the balance option that
     * gets a funds check on submit.
     */
    private String[] payway = {"微信支付", "支付宝支付", "零钱支付"};
    /**
     * Chosen payment index, 0 by default; passed on to ConfirmPay as "flagPayWay".
     */
    private int flagPayWay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmroder);
        AppManager.getAppManager().addActivity(this);

        initTitleBar();

        // Cart data must be read before init, because init builds the adapter and the totals from
        // cartArray.
        getDataFramLastActivity();

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // request2SaveOrderform disables submit while posting and a successful order leaves it
        // disabled when ConfirmPay opens, so coming back to this screen allows submitting again.
        btnSubmit.setClickable(true);
        scrollView.smoothScrollTo(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate.
        AppManager.getAppManager().finishActivity(this);
    }


    /**
     * Selected cart lines from the previous screen; the adapter holds this same list, and every
     * total and the submitted id list are built from it.
     */
    private ArrayList<CartGoodsItem> cartArray = new ArrayList<>();

    private void getDataFramLastActivity() {

        // Requires the launching intent to carry extras with a serializable list under
        // "selectArray"; with no extras, getExtras returns null and this line throws.
        cartArray = (ArrayList<CartGoodsItem>) getIntent().getExtras().getSerializable("selectArray");
    }

    /**
     * Reads the user id before any request uses it, then wires the views and starts the balance,
     * fee-list, address and first fee requests.
     */
    private void init() {

        myApp = (MyApp) getApplication();
        userId = myApp.getFid();

        // Starts the balance request that the balance-payment check on submit depends on.
        getTotalMoney();

        //init element
        linearBtnOrderInfo = (LinearLayout) findViewById(R.id.id_dcphConfirmOrder_orderInfo);
        linearBtnOrderInfo.setOnClickListener(this);

        txtName = (TextView) findViewById(R.id.id_dcphConfirmOrder_name);
        txtPhone = (TextView) findViewById(R.id.id_dcphConfirmOrder_phone);
        txtCode = (TextView) findViewById(R.id.id_dcphConfirmOrder_code);
        txtAddress = (TextView) findViewById(R.id.id_dcphConfirmOrder_adress);

        //bottom layout
        btnSubmit = (Button) findViewById(R.id.id_dcphConfirmOrder_submit);
        btnSubmit.setOnClickListener(this);

        relaBtnPayWay = (RelativeLayout) findViewById(R.id.id_dcphConfirmOrder_payWay);
        relaBtnSendWay = (RelativeLayout) findViewById(R.id.id_dcphConfirmOrder_sendWay);
        relaBtnPayWay.setOnClickListener(this);
        relaBtnSendWay.setOnClickListener(this);

        // Placeholder option until getFareList answers; its empty title shows at once and its id
        // "-1" goes out in the first fee request at the end of init.
        fareListArray.add(new FareListItem("-1", "", ""));
        txtSendWay = (TextView) findViewById(R.id.id_dcphConfirmOrder_txtSendWay);
        txtSendWay.setText(fareListArray.get(flagFareList).getTitle());

        payTxt = (TextView) findViewById(R.id.id_dcphConfirmOrder_payTxt);

        // Asynchronous; when it answers, paserJson2GetFareList swaps out the placeholder and asks
        // for the fee again with a real option.
        request2GetFareList();

        //init List View
        myAdapter = new MyAdapter(cartArray);

        myListView = (MyListView) findViewById(R.id.id_dcphConfirmOrder_listview);
        myListView.setAdapter(myAdapter);

        scrollView = (ScrollView) findViewById(R.id.id_dcphConfirmOrder_scrollview);

        edtRemark = (EditText) findViewById(R.id.id_dcphConfirmOrder_remark);

        // Creates and shows progressDialog and requests the default address; it must stay ahead of
        // initData4Fare below, which reuses that dialog.
        initDataUserInfo();

        txtAllNum = (TextView) findViewById(R.id.id_dcphConfirmOrder_allNum);
        txtAllGoodsTotal = (TextView) findViewById(R.id.id_dcphConfirmOrder_allGoodsTotal);
        txtFare = (TextView) findViewById(R.id.id_dcphConfirmOrder_fare);
        txtAllTotal = (TextView) findViewById(R.id.id_dcphConfirmOrder_allTotal);

        // Totals are computed before they are shown; allNum is also the item count sent in the fee
        // and order requests.
        setData2BottomInfo();
        txtAllNum.setText(allNum + "");
        txtAllGoodsTotal.setText("￥" + MathUtil.changeDouble(allPrice));

        // First fee request, for the placeholder id; its answer is dropped if the real option list
        // has replaced the placeholder by then.
        initData4Fare(fareListArray.get(flagFareList).getId(), allNum);

    }

    /**
     * Sum of quantities over cartArray; zero blocks submission.
     */
    private int allNum = 0;
    /**
     * Goods total without the fee.
     */
    private double allPrice = 0;

    /**
     * Walks cartArray once, adding each line's quantity and its price times quantity through
     * MathUtil; e.g. lines of 2 at 10.5 and 1 at 30 give allNum 3 and allPrice 51.0.
     */
    private void setData2BottomInfo() {

        int Num = 0;
        double total = 0;
        for (int i = 0; i < cartArray.size(); i++) {

            Num += cartArray.get(i).getNum();
            double sum = MathUtil.mul(cartArray.get(i).getPrice(), cartArray.get(i).getNum());
            total = MathUtil.sum(total, sum);
        }
        allNum = Num;
        allPrice = total;
    }

    /**
     * Sets up the shared title bar: shows the back icon, whose click finishes the screen in
     * onClick, and sets the title text.
     */
    private void initTitleBar() {

        ImageView imgBack = (ImageView) findViewById(R.id.back_img);
        imgBack.setImageResource(R.drawable.icon_back);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);

        TextView txtBack = (TextView) findViewById(R.id.back_txt);
        txtBack.setText("确认订单");
        txtBack.setVisibility(View.VISIBLE);
    }

    private void initDataUserInfo() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("数据加载中...");
        progressDialog.show();

        request2GetDefaultAdress();
    }

    @Override
    public void onClick(View v) {

        int vId = v.getId();

        // Routes every click this activity registers: back, address row, payment row, delivery row
        // and submit.
        switch (vId) {

            case R.id.back_img:
                finish();
                break;
            case R.id.id_dcphConfirmOrder_orderInfo:

                // Opens the address picker for a result; the chosen address comes back through
                // onActivityResult.
                Intent intent = new Intent(this, AddressManage.class);
                intent.putExtra("classFlag", FLAG_CONFIRMORDER);
                startActivityForResult(intent, FLAG_ADRESS_POSITION);
                break;
            case R.id.id_dcphConfirmOrder_payWay:
                CreatDialog();
                break;

            case R.id.id_dcphConfirmOrder_sendWay:

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                // The chooser lists each option's detail text (fremark), while the row shows the
                // option's title (fname) once chosen.
                String[] data = new String[fareListArray.size()];
                for (int i = 0; i < fareListArray.size(); i++) {
                    data[i] = fareListArray.get(i).getDetail();
                }

                alertDialog.setItems(data, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Stores the chosen index, updates the label and requests that option's
                        // fee; allFare keeps the previous fee until the new answer arrives.
                        flagFareList = which;
                        txtSendWay.setText(fareListArray.get(flagFareList).getTitle());
                        initData4Fare(fareListArray.get(flagFareList).getId(), allNum);
                    }
                }).setTitle("配送方式").show();

                break;
            case R.id.id_dcphConfirmOrder_submit:

                if (addressItem == null) {
                    Toast.makeText(this, "请先编辑收货信息", Toast.LENGTH_SHORT).show();
                } else {
                    // Only the balance option checks funds here: e.g. balance "50.00", goods 45
                    // and fee 8 leave -3, so the order is refused; the other options go straight
                    // to validation.
                    if (flagPayWay == 2) {
                        double balance = Double.valueOf(total);
                        double remaining = balance - MathUtil.sum(allPrice, allFare);
                        if (remaining < 0) {
                            Toast.makeText(this, "零钱余额不足", Toast.LENGTH_LONG).show();
                        } else {
                            initSavaOrderform();
                        }

                    } else {
                        initSavaOrderform();
                    }
                }

                break;
            default:
                break;
        }

    }

    /**
     * 获取零钱总额
     */

    private String getTotalMoney() {
        // Posts the user id to getBalance; on a reply whose "res" is "1", "obj" becomes the new
        // balance string, while other replies and failures leave total unchanged.
        String uriAPI = MyApp.SERVER + "/api/getBalance";
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());

        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    if (jo.getString("res").equals("1")) {
                        total = jo.getString("obj");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });

        // Returns before onSuccess runs, so the caller gets the value total held at call time.
        return total;
    }

    /**
     * 支付方式选择对话框
     */
    private void CreatDialog() {
        // Inflates a fresh payment picker each time; the check boxes only mirror the current
        // flagPayWay, and the choice is made through the row click listeners below.
        View view = LayoutInflater.from(this).inflate(R.layout.popwindow_single_layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);

        LinearLayout weChatPay = (LinearLayout) view.findViewById(R.id.lin_pay_wechat);
        CheckBox cb_one = (CheckBox) view.findViewById(R.id.cb_one);
        CheckBox cb_two = (CheckBox) view.findViewById(R.id.cb_two);
        CheckBox cb_three = (CheckBox) view.findViewById(R.id.cb_three);
        // Checks exactly the box for the current choice; a value outside 0 to 2 would leave the
        // boxes as inflated.
        switch (flagPayWay) {
            case 0:
                cb_one.setChecked(true);
                cb_two.setChecked(false);
                cb_three.setChecked(false);
                break;
            case 1:
                cb_one.setChecked(false);
                cb_two.setChecked(true);
                cb_three.setChecked(false);
                break;
            case 2:
                cb_one.setChecked(false);
                cb_two.setChecked(false);
                cb_three.setChecked(true);
                break;
        }

        // Each row sets flagPayWay, shows its label from payway and closes the dialog.
        weChatPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flagPayWay = 0;
                payTxt.setText(payway[flagPayWay]);
                dialog.dismiss();
            }
        });

        LinearLayout aliPay = (LinearLayout) view.findViewById(R.id.lin_pay_alipay);
        aliPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flagPayWay = 1;
                payTxt.setText(payway[flagPayWay]);
                dialog.dismiss();
            }
        });

        LinearLayout myPau = (LinearLayout) view.findViewById(R.id.lin_pay_payfor);
        myPau.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flagPayWay = 2;
                payTxt.setText(payway[flagPayWay]);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 发送请求获取默认收货地址
     */

    private void request2GetDefaultAdress() {

        // Posts the user id to getMyDefaultAddress; both outcomes dismiss the shared progress
        // dialog.
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", userId);
        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/getMyDefaultAddress",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        Log.i("添加地址", responseInfo.result);

                        paserJson(responseInfo.result);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(ConfirmOrder.this, "访问网络失败", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });

    }

    /**
     * Reads the first entry of "list" as the default address, fills the address rows and builds
     * addressItem. An empty list leaves addressItem null, so submit keeps asking for an address; a
     * missing key throws JSONException and shows a parse-failure toast.
     */
    private void paserJson(String responseInfo) {

        try {
            JSONObject object = new JSONObject(responseInfo);
            JSONArray array = object.getJSONArray("list");
            if (array.length() > 0) {

                JSONObject address = object.getJSONArray("list").getJSONObject(0);

                String id = address.getString("fid");
                String name = address.getString("faddressee");
                String phone = address.getString("fphone");
                String province = address.getString("fprovince");
                String city = address.getString("fcity");
                String area = address.getString("farea");
                String detailAddress = address.getString("faddress");
                String code = address.getString("fcode");

                txtName.setText("收货人：" + name);
                txtPhone.setText(phone);
                txtCode.setText("邮箱：" + code);
                // The display joins the parts with spaces, whereas request2SaveOrderform joins
                // them without any separator.
                String addressStr = province + " " + city + " " + area + " " + detailAddress;
                txtAddress.setText("收货地址：" + addressStr);

                addressItem = new AddressItem(id, name, phone, province, city, area, detailAddress, code);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "数据解析失败", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful return from the picker started with FLAG_ADRESS_POSITION replaces
        // addressItem; a cancelled pick keeps the current address.
        if (resultCode == RESULT_OK && requestCode == FLAG_ADRESS_POSITION) {

            Log.i("onActivityResult", "成功更改了订单地址");

            // The picker must return a serializable AddressItem under "addressItem".
            addressItem = (AddressItem) data.getExtras().getSerializable("addressItem");

            txtName.setText("收货人：" + addressItem.getName());
            txtPhone.setText(addressItem.getPhone());
            txtCode.setText("邮箱：" + addressItem.getCode());
            String addressStr = addressItem.getProvince() + " " + addressItem.getCity() + " " + addressItem.getArea() + " " + addressItem.getDetailAddress();
            txtAddress.setText("收货地址：" + addressStr);
        }

    }

    /**
     * Shows the shared dialog and requests the fee; progressDialog must already exist, which init
     * ensures by calling initDataUserInfo first.
     */
    private void initData4Fare(String fareId, final int num) {
        progressDialog.setTitle("提示");
        progressDialog.setMessage("加载数据中...");
        progressDialog.show();
        request2GetFareMoney(fareId, num + "");
    }

    /**
     * 根据类型编号和数量获取运费金额
     */
    private void request2GetFareMoney(String id, String num) {

        // Posts the option id and item count to getFareMoney; the reply body is read as a bare
        // number, not JSON.
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", id);
        params.addBodyParameter("num", num);
        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/getFareMoney",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        Log.i("获取订单总运费", responseInfo.result);
                        // e.g. a reply for placeholder "-1" that arrives after the real options
                        // loaded is dropped here; the dialog stays up because the newer request's
                        // reply dismisses it.
                        if (!id.equals(fareListArray.get(flagFareList).getId())) {
                            return;  //已换了配送方式（或运费模板刚到），此结果作废
                        }

                        String fareMoney = responseInfo.result;
                        double fare;
                        try {
                            // An unparsable body leaves allFare at its previous value.
                            fare = Double.parseDouble(fareMoney);
                        } catch (NumberFormatException e) {
                            Toast.makeText(ConfirmOrder.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            return;
                        }
                        allFare = fare;
                        txtFare.setText("￥" + MathUtil.changeDouble(fare));
                        // Grand total is goods plus fee, e.g. 51 + 8 gives 59, formatted through
                        // MathUtil.changeDouble.
                        txtAllTotal.setText("￥" + MathUtil.changeDouble(MathUtil.sum(allPrice, fare)));
                        progressDialog.dismiss();

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(ConfirmOrder.this, "访问网络失败", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * 发送请求获取运费模板
     */
    private void request2GetFareList() {

        // Posts with no parameters to getFareList; on success the body goes to
        // paserJson2GetFareList.
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/getFareList",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        Log.i("获取订单运费模板", responseInfo.result);

                        paserJson2GetFareList(responseInfo.result);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(ConfirmOrder.this, "访问网络失败", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });

    }

    /**
     * Expects the options nested as list.list, each with fid, fname and fremark. Parsing into a
     * new list first means a JSONException leaves the placeholder in place, which keeps submission
     * blocked.
     */
    private void paserJson2GetFareList(String responseInfo) {

        try {
            JSONObject object = new JSONObject(responseInfo);
            JSONArray array = object.getJSONObject("list").getJSONArray("list");
            ArrayList<FareListItem> fareListItems = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject farelist = array.getJSONObject(i);
                String fid = farelist.getString("fid");
                String fname = farelist.getString("fname");
                String fremark = farelist.getString("fremark");
                fareListItems.add(new FareListItem(fid, fname, fremark));
            }

            // Removing the list from itself clears it, so the same fareListArray object now holds
            // only server options.
            fareListArray.removeAll(fareListArray);
            fareListArray.addAll(fareListItems);

            txtSendWay.setText(fareListArray.get(0).getTitle());
            // Requests the fee again for the selected index, which now points at a real option;
            // this is the request whose reply passes the stale check.
            initData4Fare(fareListArray.get(flagFareList).getId(), allNum);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds one delivery option: server id, name shown on the row and remark shown in the chooser.
     */
    class FareListItem {

        String fareId;
        String title;
        String detail;

        public FareListItem(String fareId, String title, String detail) {
            this.fareId = fareId;
            this.title = title;
            this.detail = detail;
        }

        public String getId() {
            return fareId;
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }
    }

    /**
     * 提交订单到服务器，获取订单Code、id
     */
    private void initSavaOrderform() {

        String cartItemIdList = "";

        // Checks in order that the options loaded, a fee arrived, there are items, the address has
        // a name and detail, and the cart is not empty; the first failed check shows a toast and
        // nothing is sent.
        if ("-1".equals(fareListArray.get(0).getId())) {
            Toast.makeText(this, "运费配送方式获取失败，请刷新重试", Toast.LENGTH_SHORT).show();
        } else {
            if (allFare < 0) {
                Toast.makeText(this, "运费获取失败，请重新获取后再提交订单", Toast.LENGTH_SHORT).show();
            } else {
                if (allNum == 0) {
                    Toast.makeText(this, "当前无有效商品", Toast.LENGTH_SHORT).show();
                } else {
                    if (addressItem.getName() == null || addressItem.getDetailAddress() == null) {
                        Toast.makeText(this, "请先添加收件人信息", Toast.LENGTH_SHORT).show();
                    } else {
                        if (cartArray.size() < 1) {
                            Toast.makeText(this, "当前无有效订单", Toast.LENGTH_SHORT).show();
                        } else {
                            // Builds a comma list of cart line ids by prefixing each id with a
                            // comma and cutting the first one, e.g. ids 3 and 8 give ",3,8" and
                            // then "3,8".
                            for (int i = 0; i < cartArray.size(); i++) {
                                cartItemIdList = cartItemIdList
                                        .concat("," + cartArray.get(i).getId());
                            }
                            if (cartArray.size() > 0) {
                                cartItemIdList = cartItemIdList.substring(1, cartItemIdList.length());
                                Log.i("cartArray's Id", cartItemIdList);
                            }
                            String remark = edtRemark.getText().toString();

                            // Total sent is fee plus goods; both amounts go out in Double's
                            // default string form, not through changeDouble.
                            request2SaveOrderform(allNum + "", userId, addressItem, MathUtil.sum(allFare, allPrice) + "", allFare + "", cartItemIdList, remark);
                        }

                    }
                }
            }
        }
    }

    /**
     * Posts the order's quantity, user, address fields, totals, remark and cart ids to
     * saveOrderform; the address goes as one string of province, city, area and detail.
     */
    private void request2SaveOrderform(String fnum,
                                       String fuserId,
                                       AddressItem addressItem,
                                       String allPay,
                                       String fShip,
                                       String cartItemIdList, String remark) {

        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("fnum", fnum);
        params.addBodyParameter("fuserId", fuserId);
        params.addBodyParameter("faddressee", addressItem.getName());
        params.addBodyParameter("fphone", addressItem.getPhone());
        params.addBodyParameter("fcode", addressItem.getCode());
        params.addBodyParameter("faddress",
                addressItem.getProvince()
                        + addressItem.getCity()
                        + addressItem.getArea()
                        + addressItem.getDetailAddress());
        params.addBodyParameter("ftotal", allPay);
        params.addBodyParameter("fship", fShip);
        params.addBodyParameter("fremark", remark);
        params.addBodyParameter("carIds", cartItemIdList);

        // Disabled before sending so repeated taps cannot post the order twice; a failure or a
        // rejected reply turns it back on, and so does onResume.
        btnSubmit.setClickable(false);
        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/saveOrderform",
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        Log.i("保存订单", responseInfo.result);

                        paserJson2SaveOrderform(responseInfo.result);

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(ConfirmOrder.this, "访问网络失败" + s, Toast.LENGTH_SHORT).show();
                        btnSubmit.setClickable(true);
                    }
                });

    }

    /**
     * A reply whose fid is JSON null reads as the string "null" through getString and counts as a
     * rejection with no toast; otherwise ConfirmPay gets the address, payment choice, order id and
     * code, fee and goods total, and this screen stays beneath it.
     */
    private void paserJson2SaveOrderform(String responseInfo) {

        try {
            JSONObject object = new JSONObject(responseInfo);
            String fid = object.getString("fid");
            String forderCode = object.getString("forderCode");

            if (!"null".equals(fid)) {
                Intent intent = new Intent(ConfirmOrder.this, ConfirmPay.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("addressItem", addressItem);
                bundle.putInt("flagPayWay", flagPayWay);
                bundle.putString("fid", fid);
                bundle.putString("forderCode", forderCode);
                bundle.putDouble("fare", allFare);
                bundle.putDouble("price", allPrice);
                intent.putExtras(bundle);
                startActivity(intent);

            } else {
                btnSubmit.setClickable(true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "数据解析失败", Toast.LENGTH_SHORT).show();
            btnSubmit.setClickable(true);
        }
    }

    /**
     * Renders one row per cart line straight from the list passed in, the same cartArray object;
     * getItem and getItemId return fixed values, so rows are looked up by position only.
     */
    private class MyAdapter extends BaseAdapter {

        ArrayList<CartGoodsItem> objects;

        public MyAdapter(ArrayList<CartGoodsItem> objects) {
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
            ViewHolder holder;

            // Inflates and caches the child views on first use; recycled rows reuse the holder
            // stored in the view's tag.
            if (view == null) {
                view = LayoutInflater.from(ConfirmOrder.this)
                        .inflate(R.layout.item_confirmorder_listview, null);
                holder = new ViewHolder();
                holder.img = (ImageView) view.findViewById(R.id.item_confirmorder_img);
                holder.title = (TextView) view.findViewById(R.id.item_confirmorder_title);
                holder.colorAndSize = (TextView) view.findViewById(R.id.item_confirmorder_colorAndSize);
                holder.price = (TextView) view.findViewById(R.id.item_confirmorder_price);
                holder.num = (TextView) view.findViewById(R.id.item_confirmorder_num);
                holder.total = (TextView) view.findViewById(R.id.item_confirmorder_total);
                holder.oneNum = (TextView) view.findViewById(R.id.item_confirmorder_oneNum);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Picasso loads the image asynchronously, showing the loading drawable meanwhile and
            // the failure drawable on error.
            Picasso.with(ConfirmOrder.this)
                    .load(objects.get(position).getImgUrl())
                    .placeholder(R.drawable.test_loading02)
                    .error(R.drawable.test_loadingfail)
                    .into(holder.img);
            holder.title.setText(objects.get(position).getTitle());
            holder.colorAndSize.setText("颜色:" +
                    objects.get(position).getColor() + "|尺码:" +
                    objects.get(position).getSize());
            holder.price.setText("￥" + MathUtil.changeDouble(objects.get(position).getPrice()));
            holder.num.setText("×" + objects.get(position).getNum());
            // Row subtotal is price times quantity, e.g. 10.5 × 2 gives 21, the same formula
            // setData2BottomInfo uses.
            String total = MathUtil.changeDouble(
                    MathUtil.mul(
                            objects.get(position).getPrice(),
                            objects.get(position).getNum()
                    ));
            holder.total.setText("￥" + total);
            holder.oneNum.setText("共" + objects.get(position).getNum() + "件商品，合计：");

            return view;
        }

        /**
         * Caches a row's child views so getView skips findViewById for recycled rows.
         */
        class ViewHolder {
            ImageView img;
            TextView title;
            TextView colorAndSize;
            TextView price;
            TextView num;
            TextView total;
            TextView oneNum;
        }

    }

}
