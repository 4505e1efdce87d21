/*
 * Shows the user's saved delivery addresses, fetched from the server as JSON into addressArray and
 * drawn by an inner BaseAdapter over that same list. Row buttons delete an address or make it the
 * default through further POST requests. Edit and add launch AddressEdit for a result, and
 * onActivityResult writes the returned item back into addressArray. Tapping a row returns that
 * AddressItem as this activity's result and closes the screen. defaultAddress holds the index of
 * the default row and is shared by the adapter, the click handlers and the server callbacks, while
 * the classFlag extra switches the rows into a marker-only mode.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.ph.gzdc.dcph.model.AddressItem;
import com.ph.gzdc.dcph.utils.MyApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the title bar and as the item listener for the list; both are
 * registered during onCreate.
 */
public class AddressManage extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listview;
	/**
	 * The single backing list: the adapter holds this same reference, so every add, remove or
	 * replace here shows once notifyDataSetChanged is called.
	 */
	private ArrayList<AddressItem> addressArray = new ArrayList<AddressItem>();
	private MyAdapter adapter;
	private MyApp myApp;
	private String userId;
	ProgressDialog progressDialog;
	/**
	 * Used both as the startActivityForResult request codes and as the flagKey value sent to
	 * AddressEdit, so onActivityResult can tell an edit result from an add result.
	 */
	static int ADDADDRESS = 64564;
	static int EDITADDRESS = 56963;
	/**
	 * Cleared when opened from ConfirmOrder; rows then only show the default marker, and the
	 * marker cannot be tapped.
	 */
	private boolean isShow2SetDefault = true;
	
	/**
	 * Index into addressArray of the default row; getView sets it from the data, a deletion of
	 * that row sets -1, and a successful set-default reply moves it.
	 */
	private int defaultAddress = 0;  //默认的收货地址索引

	private void getDataFromLastActivity(){
		long flag = getIntent().getLongExtra("classFlag", 0);
		if(flag == ConfirmOrder.FLAG_CONFIRMORDER){
			isShow2SetDefault = false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addressmanage);
		Log.d("caowei", this.getClass().getSimpleName());
		
		// Must run before init, because getView reads isShow2SetDefault as soon as rows are drawn.
		getDataFromLastActivity();
		initTitleBar();
		init();
	}

	/**
	 * 初始化数据
	 */
	private void init() {
		// userId comes from the application object and is sent with the list and set-default
		// requests.
		myApp = (MyApp) getApplication();
		userId = myApp.getFid();

		listview = (ListView) findViewById(R.id.id_dcphAddressManage_listview);
		adapter = new MyAdapter(addressArray);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		// The list starts empty; rows appear only after the server reply is parsed.
		initData();
	}



	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		ImageView imgBack = (ImageView) findViewById(R.id.back_img);
		imgBack.setImageResource(R.drawable.icon_back);
		imgBack.setVisibility(View.VISIBLE);
		imgBack.setOnClickListener(this);

		TextView txtBack = (TextView) findViewById(R.id.back_txt);
		txtBack.setText("收货地址管理");
		txtBack.setVisibility(View.VISIBLE);

		TextView txtRight = (TextView) findViewById(R.id.title_tv_right);
		txtRight.setText("添加");
		txtRight.setVisibility(View.VISIBLE);
		txtRight.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
		case R.id.back_img: // 返回键
			finish();
			break;

		case R.id.title_tv_right: // 添加地址 requestCode = ADDADDRESS
			Intent intent = new Intent(AddressManage.this, AddressEdit.class);
			Bundle bundle = new Bundle();
			// AddressEdit receives the same code as flagKey, so it knows it is adding rather than
			// editing.
			bundle.putInt("flagKey", ADDADDRESS);
			intent.putExtras(bundle);
			startActivityForResult(intent, ADDADDRESS);
			break;
		default:
			break;
		}
	}

	/**
	 * 传入ListView当前的数据进入确定订单页面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The position maps directly into addressArray because the adapter counts rows from that
		// list; the item travels serialized under addressItem.
		bundle.putSerializable("addressItem", addressArray.get(position));
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 初始化加载数据
	 */
	private void initData() {
		// Created once here and reused by the delete and set-default flows, which only change its
		// title and message.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在加载地址列表...");
		request2GetAddressLists();
	}

	/**
	 * 请求获取常用地址列表
	 */
	private void request2GetAddressLists() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		// The request is asynchronous; the list fills only in onSuccess, and the dialog is
		// dismissed on either outcome.
		http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/getAddressByUserId", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("加载常用地址列表成功：", responseInfo.result);
						// paserJson catches its own parse errors, so the dialog is still dismissed
						// after a bad reply.
						paserJson(responseInfo.result);
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(AddressManage.this, "访问网络失败",
								Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
					}
				});
	}

	/**
	 * 解析服务器返回的数据
	 * 
	 * @param responseInfo
	 */
	private void paserJson(String responseInfo) {
		try {
			// Expects an object with a list array whose entries carry every key read below;
			// getString and getInt throw when a key is absent, which jumps to the catch and skips
			// notifyDataSetChanged.
			JSONObject response = new JSONObject(responseInfo);
			JSONArray list = response.getJSONArray("list");

			for (int i = 0; i < list.length(); i++) {
				JSONObject address = list.getJSONObject(i);
				String id = address.getString("fid");
				String name = address.getString("faddressee");
				String phone = address.getString("fphone");
				String province = address.getString("fprovince");
				String city = address.getString("fcity");
				String area = address.getString("farea");
				String detailAddress = address.getString("faddress");
				String code = address.getString("fcode");
				int isDefault = address.getInt("fisDefault");

				AddressItem item = new AddressItem(id, name, phone, province,
						city, area, detailAddress, code);
				// Only the value 1 marks the item default; any other value leaves it as
				// constructed.
				if (isDefault == 1) {
					item.setIsDefault(true);
				}
				// Items are appended to whatever the list already holds.
				addressArray.add(item);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(AddressManage.this, "数据解析失败：" + e.toString(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * ListView Item 删除按键点击事件处理
	 * 
	 * @param position
	 */
	private void deleteAddress(int position) {
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在删除地址...");
		// The server id identifies the address to delete; the position is kept for the local
		// removal afterwards.
		request2DeleteAddress(position, addressArray.get(position).getId());
	}

	/**
	 * 请求删除常用地址
	 */
	private void request2DeleteAddress(final int position, String addressId) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", addressId);

		http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/deleteAddress", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Toast.makeText(AddressManage.this, "删除地址成功",
								Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
						// The row is removed locally only after the HTTP call succeeds; the
						// response body is not inspected.
						addressArray.remove(position);
						// -1 records that no row is default, so a later set-default has no old row
						// to clear.
						if (defaultAddress == position) {
							defaultAddress = -1;
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(AddressManage.this, "访问网络失败",
								Toast.LENGTH_SHORT).show();
						Log.i("请求删除常用地址是失败", s);
						progressDialog.dismiss();
					}
				});
	}

	/**
	 * ListView Item图片 设置默认地址点击事件处理
	 * 
	 * @param position
	 */
	private void setDefaultAddress(int position) {
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在设置默认地址...");
		request2SetDefaultAddress(position, addressArray.get(position).getId());
	}

	private void request2SetDefaultAddress(final int position, String newAddressId) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("newAddressId", newAddressId);

		http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/updateDefaultAddress", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						progressDialog.dismiss();
						// Local state changes depend on the res field in the body, not only on the
						// HTTP call succeeding.
						paserJson2SetDefaultAddress(responseInfo.result, position);
					}

					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(AddressManage.this, "访问网络失败",
								Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
					}
				});
	}

	private void paserJson2SetDefaultAddress(String responseInfo, int position) {
		try {
			JSONObject response = new JSONObject(responseInfo);
			int info = response.getInt("res");
			// Only res == 1 updates the list; any other value leaves it unchanged without a
			// message.
			if (info == 1) {
				Toast.makeText(AddressManage.this, "设置默认地址成功",
						Toast.LENGTH_SHORT).show();
				// Skipped when no row is default (-1). Example: default at 2, user picks 0, so row
				// 2 is cleared, row 0 is set, and defaultAddress becomes 0.
				if (defaultAddress >= 0) {
					addressArray.get(defaultAddress).setIsDefault(false);
				}
				addressArray.get(position).setIsDefault(true);
				defaultAddress = position;
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			Toast.makeText(AddressManage.this, "解析失败",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * getCount uses its own reference while getView reads the outer addressArray; both point to
	 * the same list, so they stay in step.
	 */
	private class MyAdapter extends BaseAdapter {
		private ArrayList<AddressItem> objects;

		public MyAdapter(ArrayList<AddressItem> objects) {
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a view is inflated and its children looked up once, then reused
			// through the tag.
			if (view == null) {
				view = LayoutInflater.from(AddressManage.this).inflate(
						R.layout.item_addressmanage_listview, null);
				holder = new ViewHolder();
				holder.txtName = (TextView) view
						.findViewById(R.id.item_dcphAddressManage_name);
				holder.txtPhone = (TextView) view
						.findViewById(R.id.item_dcphAddressManage_phone);
				holder.txtCode = (TextView) view
						.findViewById(R.id.item_dcphAddressManage_code);
				holder.txtAddress = (TextView) view
						.findViewById(R.id.item_dcphAddressManage_address);
				holder.imgSetDefault = (ImageView) view
						.findViewById(R.id.item_dcphAddressManage_setDefault);
				holder.txtSetDefault = (TextView) view
						.findViewById(R.id.item_dcphAddressManage_txtSetDefault);
				holder.btnEdit = (Button) view
						.findViewById(R.id.item_dcphAddressManage_edit);
				holder.btnDelete = (Button) view
						.findViewById(R.id.item_dcphAddressManage_delete);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// In management mode each default row also updates defaultAddress as it is drawn, so
			// the index follows whatever the server data marked default.
			if (isShow2SetDefault) {
				if(addressArray.get(position).getIsDefault()){
					holder.imgSetDefault.setImageResource(R.drawable.icon_is_select);
					defaultAddress = position;
				}else{
					holder.imgSetDefault.setImageResource(R.drawable.icon_isnot_select);
				}
			} else {
				// In ConfirmOrder mode only the default row shows the marker with a label; other
				// rows hide both views.
				if(addressArray.get(position).getIsDefault()){
					holder.imgSetDefault.setImageResource(R.drawable.icon_is_select);
					holder.txtSetDefault.setText("默认收货地址");
				}else{
					holder.imgSetDefault.setVisibility(View.GONE);
					holder.txtSetDefault.setVisibility(View.GONE);
				}
			}
			// A new listener per bind captures the current position, so a recycled view dispatches
			// clicks for the row it now shows.
			MyOnClickListener onclicklistener = new MyOnClickListener(position);
			
			// Marker clicks are wired only in management mode.
			if (isShow2SetDefault) {
				holder.imgSetDefault.setOnClickListener(onclicklistener);
			}
			holder.btnDelete.setOnClickListener(onclicklistener);
			holder.btnEdit.setOnClickListener(onclicklistener);
			
			holder.txtName.setText(addressArray.get(position).getName());
			holder.txtPhone.setText(addressArray.get(position).getPhone());
			holder.txtCode.setText(addressArray.get(position).getCode());

			// Example: province A, city B, area C and detail D give "A B C D".
			String addressStr = addressArray.get(position).getProvince() + " "
					+ addressArray.get(position).getCity() + " "
					+ addressArray.get(position).getArea() + " "
					+ addressArray.get(position).getDetailAddress();
			holder.txtAddress.setText(addressStr);

			return view;
		}

		private class ViewHolder {
			TextView txtName;
			TextView txtPhone;
			TextView txtCode;
			TextView txtAddress;
			TextView txtSetDefault;
			ImageView imgSetDefault;
			Button btnEdit;
			Button btnDelete;
		}

		/**
		 * One listener serves set-default, edit and delete, telling them apart by the clicked
		 * view's id.
		 */
		private class MyOnClickListener implements View.OnClickListener {
			int position;

			public MyOnClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.item_dcphAddressManage_setDefault:
					// Tapping the row that is already default sends no request.
					if (defaultAddress != position) {
						setDefaultAddress(position);
					}

					break;

				case R.id.item_dcphAddressManage_edit:
					Toast.makeText(AddressManage.this, "编辑第" + position + "个地址",
							Toast.LENGTH_SHORT).show();
					Bundle bundle = new Bundle();
					bundle.putInt("flagKey", EDITADDRESS);
					// The position goes out with the item and comes back in the result, so
					// onActivityResult can replace the same row.
					bundle.putInt("flagPosition", position);
					bundle.putSerializable("addressItem", addressArray.get(position));
					Intent intent = new Intent(AddressManage.this,AddressEdit.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, EDITADDRESS);
											
					break;

				case R.id.item_dcphAddressManage_delete:
					Toast.makeText(AddressManage.this, "删除第" + position + "个地址",
							Toast.LENGTH_SHORT).show();
					// Deletion waits for the dialog: only the positive button calls deleteAddress,
					// and cancel does nothing.
					new AlertDialog.Builder(AddressManage.this)
							.setTitle("提示")
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											// button取消
										}
									})
							.setMessage("你确定要删除该地址吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											deleteAddress(position);
										}
									}).show();
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		}
	}
	
	
	/**
	 * 地址编辑Activity传来的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Canceled results and unknown request codes are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == EDITADDRESS) {
				int position = data.getExtras().getInt("flagPosition");
				AddressItem addressItem = (AddressItem) data
						.getExtras().getSerializable("addressItem");
				// Removing then inserting at the same index keeps row order, with the returned
				// item taking the old one's slot.
				addressArray.remove(position);
				addressArray.add(position, addressItem);
				adapter.notifyDataSetChanged();
			} else if (requestCode == ADDADDRESS) {
				AddressItem addressItem = (AddressItem) data
						.getExtras().getSerializable("addressItem");
				// New addresses go to the end of the list.
				addressArray.add(addressArray.size(), addressItem);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
