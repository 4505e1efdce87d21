/*
 * Shows the details of a refund order: header fields come from intent extras, and the list of
 * goods comes from a server request. onCreate reads every extra, initView writes those values into
 * text views and sets up the back button, and then getData posts the order code. On success, the
 * goods array of the first order in the response is handed to OrderlistAdapter. The adapter
 * flattens each goods object into a string map and renders its rows, coloring each row by payment
 * status.
 */
package com.ph.gzdc.dcph.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.utils.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ph.gzdc.dcph.utils.MyApp;

public class TKActivity extends AppCompatActivity implements View.OnClickListener {

	private TextView mTitleTv;
	private ListView id_order_listview_all;
	private OrderlistAdapter adapter;// 订单详情表adapter
	private TextView id_order_all_fship;
	private TextView id_order_all_faddress;
	private TextView id_order_all_fnum;
	private TextView id_order_all_ftotal;
	private TextView id_order_all_forderCode;
	private TextView id_order_all_forderTime;
	private TextView id_order_all_fremark;
	private String yunfei;
	private String bianhao;
	private String shijian;
	private String zongjia;
	private String shuliang;
	private String dizhi;
	private String beizhu;
	private String orderId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tk);
		// Registers with AppManager; onDestroy calls finishActivity on the same manager for this
		// instance.
		AppManager.getAppManager().addActivity(this);
		// 运费
		yunfei = getIntent().getExtras().getString("yunfei");
		// 编号
		bianhao = getIntent().getExtras().getString("bianhao");
		// 下单时间
		shijian = getIntent().getExtras().getString("shijian");
		// getExtras() is dereferenced for each key, so the starting intent must carry a bundle; a
		// missing key simply yields null text.
		zongjia = getIntent().getExtras().getString("zongjia");
		shuliang = getIntent().getExtras().getString("shuliang");
		dizhi = getIntent().getExtras().getString("dizhi");
		beizhu = getIntent().getExtras().getString("beizhu");
		orderId = getIntent().getExtras().getString("orderId");
		// initView must run before getData, because the success callback sets the adapter on the
		// ListView that initView looks up.
		initView();
		getData();
	}

	private void getData() {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// The server expects the orderId extra under the parameter name "orderCode".
		params.addBodyParameter("orderCode", orderId);
		String url = MyApp.SERVER + "/api/getRefundOrderDetail";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// Every order in the response is mapped, but only the first entry's goods list
					// is used below.
					List<Map<String, Object>> mOrderlist = new ArrayList<Map<String, Object>>();
					JSONArray ja = new JSONObject(responseInfo.result).getJSONArray("list");
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = (JSONObject) ja.get(i);
						JSONObject order = jo.getJSONObject("order");
						Map<String, Object> map = new HashMap<String, Object>();

						map.put("fid", order.getString("fid"));
						map.put("fremark", order.getString("fremark"));
						map.put("fnum", order.getString("fnum"));
						// The "faddressee" key holds address, addressee, phone and code joined by
						// three spaces.
						map.put("faddressee", order.getString("faddress") + "   " + order.getString("faddressee")
								+ "   " + order.getString("fphone") + "   " + order.getString("fcode"));
						map.put("ftotal", order.getString("ftotal"));
						map.put("forderTime", order.getString("forderTime"));
						map.put("forderCode", order.getString("forderCode"));
						map.put("fship", order.getString("fship"));
						map.put("status", order.getString("status"));
						map.put("fshipCode", order.getString("fshipCode"));
						map.put("fshipNumber", order.getString("fshipNumber"));

						JSONArray goodsList = jo.getJSONArray("list");
						// The goods array is stored unparsed; OrderlistAdapter parses it into
						// maps.
						map.put("list", goodsList);
						mOrderlist.add(map);
					}
					// An empty "list" sets no adapter, so the goods list stays blank while the
					// header fields from the extras remain visible.
					if (!mOrderlist.isEmpty()) {
						JSONArray listarray = (JSONArray) mOrderlist.get(0).get("list");
						adapter = new OrderlistAdapter(TKActivity.this, R.layout.item_order_list, listarray);
						id_order_listview_all.setAdapter(adapter);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException e, String s) {
				// 网络连接失败
			}
		});
	}

	private void initView() {
		id_order_all_forderCode = (TextView) findViewById(R.id.id_order_all_forderCode);
		id_order_all_forderCode.setText(bianhao);
		id_order_all_forderTime = (TextView) findViewById(R.id.id_order_all_forderTime);
		id_order_all_forderTime.setText(shijian);
		id_order_all_fnum = (TextView) findViewById(R.id.id_order_all_fnum);
		id_order_all_fnum.setText(shuliang);
		id_order_all_ftotal = (TextView) findViewById(R.id.id_order_all_ftotal);
		id_order_all_ftotal.setText(zongjia);
		id_order_all_fship = (TextView) findViewById(R.id.id_order_all_fship);
		id_order_all_fship.setText(yunfei);
		id_order_all_faddress = (TextView) findViewById(R.id.id_order_all_faddress);
		id_order_all_faddress.setText(dizhi);
		id_order_all_fremark = (TextView) findViewById(R.id.id_order_all_fremark);
		id_order_all_fremark.setText(beizhu);

		mTitleTv = (TextView) findViewById(R.id.back_txt);
		mTitleTv.setText("我的订单");
		mTitleTv.setVisibility(View.VISIBLE);

		ImageView backbtn = (ImageView) findViewById(R.id.back_img);
		backbtn.setImageResource(R.drawable.icon_back);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(this);

		id_order_listview_all = (ListView) findViewById(R.id.id_order_listview_all);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.back_img:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	private class OrderlistAdapter extends BaseAdapter {

		private int mRowLayout = -1;
		private LayoutInflater mInflater;
		private List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();

		public OrderlistAdapter(Context context, int rowLayout, JSONArray listarray) {
			this.mRowLayout = rowLayout;
			mInflater = LayoutInflater.from(context);

			// Each goods object is parsed in its own try block, so a malformed item is skipped and
			// the remaining items are still added.
			for (int i = 0; i < listarray.length(); i++) {
				try {
					JSONObject goods = (JSONObject) listarray.get(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("fid", goods.getString("fid") == null ? "" : goods.getString("fid"));
					map.put("fcolor", goods.getString("fcolor") == null ? "" : goods.getString("fcolor"));
					map.put("fstatus", goods.getString("fstatus") == null ? "0" : goods.getString("fstatus"));
					map.put("fgoodsId", goods.getString("fgoodsId") == null ? "" : goods.getString("fgoodsId"));
					map.put("forderId", goods.getString("forderId") == null ? "" : goods.getString("forderId"));
					map.put("fsize", goods.getString("fsize") == null ? "" : goods.getString("fsize"));
					// The price is stored already prefixed with the ￥ sign, ready to display.
					map.put("goodsPrice",
							goods.getString("goodsPrice") == null ? "" : "￥" + goods.getString("goodsPrice"));
					map.put("goodsName", goods.getString("goodsName") == null ? "" : goods.getString("goodsName"));
					map.put("fnum", goods.getString("fnum") == null ? "" : goods.getString("fnum"));

					map.put("goodsImg", goods.getString("goodsImg") == null ? "" : goods.getString("goodsImg"));

					mlist.add(map);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public int getCount() {
			return mlist.size();
		}

		@Override
		public Object getItem(int position) {
			return mlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Parses fgoodsId as an int, so a non-numeric or out-of-range id throws
			// NumberFormatException.
			return Integer.parseInt(mlist.get(position).get("fgoodsId").toString());
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(mRowLayout, null);
				holder = new ViewHolder();
				holder.fcolor = (TextView) convertView.findViewById(R.id.id_order_color);
				holder.fsize = (TextView) convertView.findViewById(R.id.id_order_size);
				holder.goodsPrice = (TextView) convertView.findViewById(R.id.id_order_fsupplierPrice);
				holder.goodsName = (TextView) convertView.findViewById(R.id.id_order_name);
				holder.fnum = (TextView) convertView.findViewById(R.id.id_order_fnum);
				holder.goodsImg = (ImageView) convertView.findViewById(R.id.id_order_goods);
				holder.id_order_status = (TextView) convertView.findViewById(R.id.id_order_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.fcolor.setText("颜色：" + mlist.get(position).get("fcolor").toString());
			holder.fsize.setText("尺寸" + mlist.get(position).get("fsize").toString());

			holder.goodsPrice.setText(mlist.get(position).get("goodsPrice").toString());
			holder.goodsName.setText(mlist.get(position).get("goodsName").toString());
			holder.fnum.setText(mlist.get(position).get("fnum").toString());
			// goodsImg holds a file name, which is joined to SERVER plus "/uploadImg/goods/".
			String imguri = MyApp.SERVER + "/uploadImg/goods/" + mlist.get(position).get("goodsImg");
			// Status "1" shows as paid in cyan; any other value, including the "0" default, shows
			// as refunded in red.
			if (mlist.get(position).get("fstatus").equals("1")) {
				holder.id_order_status.setTextColor(Color.CYAN);
				holder.id_order_status.setText("已支付");
			} else {
				holder.id_order_status.setTextColor(Color.RED);
				holder.id_order_status.setText("已退款");
			}
			// Picasso binds the request to the target ImageView, so when a row is reused it
			// replaces the earlier load for that view.
			com.squareup.picasso.Picasso.with(TKActivity.this).load(imguri).into(holder.goodsImg);

			return convertView;
		}

		class ViewHolder {

			TextView fcolor;// 颜色
			TextView fsize;// 尺寸
			TextView goodsPrice;// 价格
			TextView goodsName;// 名称
			TextView fnum;// 数量
			ImageView goodsImg;// 商品图片
			TextView id_order_status;
		}
	}
}
