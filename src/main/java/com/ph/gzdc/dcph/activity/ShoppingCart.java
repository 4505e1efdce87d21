/*
 * Shows the user's cart as fetched from the server and lets the user select items, change
 * quantities and delete items, then passes the selected items to ConfirmOrder. cartArray is the
 * one list shared by the adapter, the click handlers and calculateSum. Each change to it is
 * followed by notifyDataSetChanged, and where selection, quantity or membership changed, by
 * calculateSum, which recomputes the total, the settle button and the select-all icon. Each server
 * call posts from a request2X method and hands the body to a paserJson2X method, which changes
 * cartArray only when res is 1.
 */
package com.ph.gzdc.dcph.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.ph.gzdc.dcph.model.CartGoodsItem;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.utils.MyApp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCart extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    ListView listView;
    /**
     * The same list instance is given to MyAdapter in init, so changes made here show up once
     * notifyDataSetChanged is called.
     */
    ArrayList<CartGoodsItem> cartArray = new ArrayList<CartGoodsItem>();
    MyAdapter myAdapter;
    /**
     * Its tag holds the select-all state as 0 or 1; clickStateAll reads it, and both clickStateAll
     * and calculateSum rewrite it.
     */
    ImageView imgStateAll;
    /**
     * Clickable only while at least one item is selected; calculateSum sets this after every
     * change.
     */
    Button btnSettle;
    TextView sumPrice; //总价
    TextView txtRight;
    /**
     * Flipped by the title's right text and read in getView to choose between the delete button
     * and the selection icon.
     */
    private int listviewState = 0;  //0：操作模式，1：编辑模式
    /**
     * Replaced by each load or delete call; updateGoodsNum only retitles whichever instance is
     * current.
     */
    ProgressDialog progressDialog;
    private MyApp myApp;
    /**
     * Read once in init and sent as the owner of the cart when the list is loaded.
     */
    private String userId;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoppingcart);

        AppManager.getAppManager().addActivity(this);

        init();
    }

    private void init(){
        myApp = (MyApp)getApplication();
        userId = myApp.getFid();

        initTitleBar();

        listView = (ListView) findViewById(R.id.id_dcphShopCart_listview);
        myAdapter = new MyAdapter(this,R.layout.item_shoppingcart_listview,cartArray);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(this);

        imgStateAll = (ImageView) findViewById(R.id.id_dcphShopCart_stateAll);
        imgStateAll.setTag(0);
        imgStateAll.setOnClickListener(this);
        imgStateAll.setTag(0);  //0:未选中状态
        btnSettle = (Button) findViewById(R.id.id_dcphShopCart_btnSettle);
        btnSettle.setOnClickListener(this);
        btnSettle.setClickable(false);  //装载时没有商品被选中,直接将结算按钮设置为不可点击
        sumPrice = (TextView) findViewById(R.id.id_dcphShopCart_sumPrice);

        /**
         * 访问网络，获取购物车列表
         */
        initGetCarList();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar(){
        ImageView imgBack = (ImageView) findViewById(R.id.back_img);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);

        TextView txtInfo = (TextView) findViewById(R.id.back_txt);
        txtInfo.setVisibility(View.VISIBLE);
        txtInfo.setText("订货单");

        txtRight = (TextView) findViewById(R.id.title_tv_right);
        txtRight.setText("编辑");
        txtRight.setVisibility(View.VISIBLE);
        txtRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId){
            case R.id.back_img:
                finish();
                break;
            case R.id.title_tv_right:
                // Toggles between 0 and 1: (0+1)%2 = 1 enters edit mode, and (1+1)%2 = 0 returns
                // to operate mode.
                listviewState = (listviewState+1) % 2;
                if(listviewState==0){
                    txtRight.setText("编辑");
                    calculateSum(); //当编辑变为操作时，立即对结算按钮颜色等更改
                }else if(listviewState==1){
                    txtRight.setText("完成");
                }

                // Redraws the rows so that getView swaps each row between the delete button and
                // the selection icon.
                myAdapter.notifyDataSetChanged();

                break;
            case R.id.id_dcphShopCart_stateAll:
                clickStateAll();
                break;
            case R.id.id_dcphShopCart_btnSettle:
                Intent intent = new Intent(ShoppingCart.this,ConfirmOrder.class);
                ArrayList<CartGoodsItem> selectArray = new ArrayList<CartGoodsItem>();
                // Selected items are copied in list order; the cart itself is not changed here.
                for(int i=0; i<cartArray.size(); i++){
                    if(cartArray.get(i).getIsSelected()){
                        //如果该货物条目被选中
                        selectArray.add(cartArray.get(i));
                    }
                }
                Bundle bundle = new Bundle();
                // The list is put in the bundle as Serializable, so its CartGoodsItem elements
                // must be serializable as well.
                bundle.putSerializable("selectArray",selectArray);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(ShoppingCart.this,GoodsDetail.class);
        Bundle bundle = new Bundle();
        // position indexes cartArray directly, since this list view has no header rows.
        bundle.putString("goodsId",cartArray.get(position).getGoodsId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reads the same list as cartArray; getCount returns its size so that the row count follows
     * removals.
     */
    private class MyAdapter extends ArrayAdapter{

        Context context;
        int resource;
        ArrayList<CartGoodsItem> objects;

        public MyAdapter(Context context, int resource,ArrayList<CartGoodsItem> objects) {
            super(context, resource,objects);
            this.context = context;
            this.resource = resource;
            this.objects = objects;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row view is inflated only when there is none to reuse; reused rows get their
            // holder back from the tag and skip the lookups.
            if(convertView==null){
                convertView = LayoutInflater.from(context).inflate(resource,null);
                holder = new ViewHolder();
                holder.btnEditNum = (Button) convertView.findViewById(R.id.item_shoppingcart_editNum);
                holder.btnDelete = (Button) convertView.findViewById(R.id.item_shoppingcart_delete);
                holder.imgState = (ImageView) convertView.findViewById(R.id.item_shoppingcart_state);
                holder.imgShow = (ImageView) convertView.findViewById(R.id.item_shoppingcart_img);
                holder.txtTitle = (TextView) convertView.findViewById(R.id.item_shoppingcart_title);
                holder.txtCAs = (TextView) convertView.findViewById(R.id.item_shoppingcart_colorAndSize);
                holder.txtPrice = (TextView) convertView.findViewById(R.id.item_shoppingcart_price);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Listeners are attached again on every bind because a reused row would otherwise keep
            // the listener of the position it showed before.
            holder.imgState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cartArray.get(position).getIsSelected()){
                        //如果已选中，点击后设置未选中
                        cartArray.get(position).setIsSelected(false);
                    }else{
                        cartArray.get(position).setIsSelected(true);
                    }
                    myAdapter.notifyDataSetChanged();
                    calculateSum();
                }
            });

            // Picasso shows a placeholder while loading and an error image if the URL fails.
            Picasso.with(ShoppingCart.this).load(cartArray.get(position).getImgUrl())
                    .placeholder(R.drawable.test_loading02)
                    .error(R.drawable.test_loadingfail)
                    .into(holder.imgShow);

            holder.txtTitle.setText(cartArray.get(position).getTitle());

            String cAs = cartArray.get(position).getColor() + "/" + cartArray.get(position).getSize();
            holder.txtCAs.setText(cAs);
            // Shows the unit price formatted by MathUtil.changeDouble, not price times quantity.
            holder.txtPrice.setText("￥" + MathUtil.changeDouble(cartArray.get(position).getPrice()));

            if(cartArray.get(position).getIsSelected()){
                holder.imgState.setImageResource(R.drawable.icon_is_select);
            }else{
                holder.imgState.setImageResource(R.drawable.icon_isnot_select);
            }

            holder.btnEditNum.setText(objects.get(position).getNum()+"");
            holder.btnEditNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures the current count to prefill the dialog; the stored count changes
                    // only after the server confirms.
                    final int num = objects.get(position).getNum();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingCart.this);
                    View view = LayoutInflater.from(ShoppingCart.this).inflate(R.layout.dialog_shoppingcart_editnum,null);
                    final EditText editText = (EditText)view.findViewById(R.id.dialog_shoppingcart_editNum_edit);
                    editText.setText(num+"");
                    Button btnAdd = (Button) view.findViewById(R.id.dialog_shoppingcart_editNum_add);
                    Button btnReduce = (Button) view.findViewById(R.id.dialog_shoppingcart_editNum_reduce);

                    btnAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty field counts as 0, so pressing add on a cleared field gives
                            // 1.
                            int num = editText.length() == 0 ? 0 : Integer.parseInt(editText.getText().toString());
                            num++;
                            editText.setText(num+"");
                        }
                    });
                    btnReduce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int num = editText.length() == 0 ? 0 : Integer.parseInt(editText.getText().toString());
                            // Reduce stops at 1: a field showing 1, or an empty field read as 0,
                            // is left unchanged.
                            if(num>1){
                                num--;
                                editText.setText(num+"");
                            }
                        }
                    });

                    builder.setTitle("修改购买数量")
                            .setView(view)
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the field and confirming leaves the count as it was
                                    // and sends no request.
                                    String numStr = editText.getText().toString();
                                    if (numStr.length() == 0) {
                                        return;  //数量清空时不作修改
                                    }
                                    int num = Integer.parseInt(numStr);

                                    String id = cartArray.get(position).getId();
                                    // Sends the cart row id, not the goods id, together with the
                                    // new count.
                                    updateGoodsNum(id,num,position);
                                }
                            }).show();
                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion goes to the server first; the row leaves the list only if the reply
                    // says res is 1.
                    initDeleteCart(position);
                }
            });


            // Runs on every bind so that recycled rows follow the current mode.
            if(listviewState == 1){
                //如果处于编辑模式
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.imgState.setVisibility(View.GONE);

            }else{
                //如果处于操作模式
                holder.btnDelete.setVisibility(View.GONE);
                holder.imgState.setVisibility(View.VISIBLE);
            }


            return convertView;
        }

        class ViewHolder{
            ImageView imgState;
            ImageView imgShow;
            TextView txtTitle;
            TextView txtCAs;
            TextView txtPrice;
            Button btnEditNum;
            Button btnDelete;
        }
    }

    /**
     * Tag 0 selects every item and sets the tag to 1; any other tag clears every item and sets the
     * tag to 0. calculateSum then sets the tag again from the actual selection.
     */
    private void clickStateAll(){

        //全选、取消全选的点击图片事件
        if((int)imgStateAll.getTag() == 0){
            imgStateAll.setImageResource(R.drawable.icon_is_select);
            imgStateAll.setTag(1);
            for(int i=0; i<cartArray.size(); i++){
                cartArray.get(i).setIsSelected(true);
            }
        }else{
            imgStateAll.setImageResource(R.drawable.icon_isnot_select);
            imgStateAll.setTag(0);
            for(int i=0; i<cartArray.size(); i++){
                cartArray.get(i).setIsSelected(false);
            }
        }
        // Redraws every row icon before the total is recomputed.
        myAdapter.notifyDataSetChanged();  //通知adapter更新
        calculateSum();  //对总价进行重新计算
    }

    /**
     * Adds price times quantity of each selected item with MathUtil.mul and MathUtil.sum. For
     * example, items at 12.5 × 2 and 3 × 1 both selected give 25 + 3 = 28, shown through
     * changeDouble.
     */
    private void calculateSum(){
        double sum = 0.0;
        int numSelected = 0;  //记录被选中的商品数目
        for(int i=0; i<cartArray.size(); i++){
            if(cartArray.get(i).getIsSelected()){
                //如果该货物条目被选中
                double subtotal = MathUtil.mul(cartArray.get(i).getPrice(),cartArray.get(i).getNum());
                sum = MathUtil.sum(sum,subtotal);
                numSelected ++;
            }
        }
        // Any selection enables the settle button with the red background; no selection disables
        // it and greys it out.
        if(numSelected > 0){
            btnSettle.setClickable(true);
            btnSettle.setBackgroundResource(R.drawable.red_rect_statements);
        }else{
            btnSettle.setClickable(false);
            btnSettle.setBackgroundColor(Color.rgb(197,197,197));
        }

        // Compares the count of selected items with the list size, so with an empty cart 0 equals
        // 0 and the select-all icon shows as selected.
        if(numSelected == cartArray.size()){
            //如果数组中每个商品都被选中，则将全选按钮设置为选中状态
            imgStateAll.setImageResource(R.drawable.icon_is_select);
            imgStateAll.setTag(1);
        }else{
            imgStateAll.setImageResource(R.drawable.icon_isnot_select);
            imgStateAll.setTag(0);
        }

        // With nothing selected the sum stays 0.0 and is still shown through changeDouble.
        sumPrice.setText(MathUtil.changeDouble(sum));
    }

    /**
     * 访问网络，获取购物车列表
     */
    private void initGetCarList(){
        // The dialog is shown before the request, and the callback dismisses it on both success
        // and failure.
        progressDialog = new ProgressDialog(ShoppingCart.this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在加载列表数据...");
        progressDialog.show();
        request2GetCarList();
    }

    private void request2GetCarList(){
        HttpUtils http = new HttpUtils();
        final RequestParams params = new RequestParams();
        params.addBodyParameter("userId",userId);
        final String uriAPI = MyApp.SERVER + "/api/getCarList";
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("获取购物车列表",responseInfo.result);

                // The body is parsed before the dialog closes, so the list is filled by the time
                // the dialog goes away.
                paserJson2GetCarList(responseInfo.result);

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(ShoppingCart.this, "访问网络失败", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    private void paserJson2GetCarList(String responseInfo){
        try {
            JSONObject msg = new JSONObject(responseInfo);
            // A missing "list" or a missing field in any item throws JSONException and shows the
            // parse-error toast. Items parsed before the failing one stay in cartArray because
            // each is added as it is read.
            JSONArray list = msg.getJSONArray("list");
            // Items are appended without clearing cartArray first; this load runs from init.
            for(int i=0; i<list.length(); i++){
                JSONObject object = list.getJSONObject(i);
                String supplierId   = object.getString("fsupplierId");  //supplierId
                String fid          = object.getString("fid");
                String goodsId      = object.getString("fgoodsId");     //goodsId
                String imgUrl       = object.getString("goodsMainImg"); //主图url
                String title       = object.getString("goodsName");    //产品name
                String color        = object.getString("fcolor");       //货色:颜色
                String size         = object.getString("fsize");        //货色:尺寸
                double price        = object.getDouble("goodsPrice");   //价格
                int num             = object.getInt("fnumber");         //用户选择的购买数量

                // Every item starts unselected with the fixed description "无描述". Its image URL is
                // the server's goods upload path followed by goodsMainImg.
                CartGoodsItem cartObject = new CartGoodsItem(supplierId,false,fid,goodsId,
                        title,"无描述",color,size,MyApp.SERVER + "/uploadImg/goods/"+imgUrl,price,num);
                cartArray.add(cartObject);
            }

            // Only the rows are redrawn; the total stays as it is until a selection changes.
            myAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(ShoppingCart.this, "数据解析失败:"+e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void initDeleteCart(final int position){
        progressDialog = new ProgressDialog(ShoppingCart.this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在删除列表数据...");
        progressDialog.show();
        // The position goes along with the request so that the parser can remove the same index
        // once the server confirms.
        request2DeleteCart(cartArray.get(position).getId(),position);
    }

    private void request2DeleteCart(String id, final int flagPosition){
        HttpUtils http = new HttpUtils();
        final RequestParams params = new RequestParams();
        params.addBodyParameter("id",id);
        final String uriAPI = MyApp.SERVER + "/api/deleteCar";
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("删除购物车商品",responseInfo.result);

                paserJson2DeleteCart(responseInfo.result, flagPosition);

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(ShoppingCart.this, "访问网络失败:"+s, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    private void paserJson2DeleteCart(String responseInfo, int flagPosition){
        try {
            JSONObject msg = new JSONObject(responseInfo);
            // Only res 1 removes the row; any other value leaves the list unchanged and shows no
            // message.
            int res = msg.getInt("res");
            if(res == 1){
                // Removes by index, then recalculates so that the total, the settle button and the
                // select-all icon match the remaining items.
                cartArray.remove(flagPosition);
                myAdapter.notifyDataSetChanged();
                calculateSum();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(ShoppingCart.this, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateGoodsNum(String id, int num, int position){
        // progressDialog is not null here because init always creates one in initGetCarList; the
        // callback dismisses it when the request ends.
        progressDialog.setTitle("提示");
        progressDialog.setMessage("修改中...");

        request2UpdateGoodsNum(id,num,position);
    }

    private void request2UpdateGoodsNum(String id, final int num, final int flagPosition){
        HttpUtils http = new HttpUtils();
        final RequestParams params = new RequestParams();

        params.addBodyParameter("id",id);
        // The count is sent as a decimal string.
        params.addBodyParameter("goodsNum",num+"");

        final String uriAPI = MyApp.SERVER + "/api/updateGoodsNum";
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("修改购物车商品数量",responseInfo.result);

                paserJson2UpdateGoodsNum(responseInfo.result,num,flagPosition);

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(ShoppingCart.this, "访问网络失败:"+s, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    private void paserJson2UpdateGoodsNum(String responseInfo,int num,int flagPosition){
        try {
            JSONObject msg = new JSONObject(responseInfo);
            int res = msg.getInt("res");
            if(res==1){
                // The local count is updated only after the server confirms, and the total is
                // recomputed with the new quantity.
                cartArray.get(flagPosition).setNum(num);

                myAdapter.notifyDataSetChanged();
                calculateSum();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(ShoppingCart.this, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }
}
