/*
 * Edits one product listing and sends it to the server: a title, details, a supply price, colour
 * and size, a category and up to nine photos. Photos live in the static mDataList; the text fields
 * are saved to the "SharedPreferencesinfo" preferences file on every pause and read back in
 * onCreate, so the draft survives leaving for the camera, the picker or the choose screens.
 * Colour/size and category come back through onActivityResult with request codes 1 and 2, and
 * camera shots with TAKE_PICTURE. Pressing publish checks the fields, then the upload AsyncTask
 * compresses each photo and posts everything as one multipart request. A success reply, or backing
 * out, empties both the list and the preferences file.
 */
package com.ph.gzdc.dcph.sell_client.photopicker.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.sell_client.photopicker.adapter.ImagePublishAdapter;
import com.ph.gzdc.dcph.sell_client.photopicker.model.ImageItem;
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MathUtil;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.MenuGridView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends Activity implements OnClickListener {
	/**
	 * Request code for the camera; onActivityResult tells it apart from 1 (colour/size screen) and
	 * 2 (category screen).
	 */
	private static final int TAKE_PICTURE = 0;
	private static final String TAG = "PublishActivity";
	/**
	 * Static, so the picked images outlive this instance. A new instance (not one recreated from a
	 * saved state) appends to it in initData, and only removeSharedPreferencesinfo empties it.
	 */
	public static List<ImageItem> mDataList = new ArrayList<>();
	private EditText mnameEt, mcontentEt, msupplierPriceEt;
	private TextView madvertId, sendTv, msizelytv, mtypetv;
	private RelativeLayout mSizelayout, mClassifylayout, id_pinhuo;
	private int fsupplierId;
	/**
	 * Category id sent as ftypeId; 0 stands for the default category, both here and when the
	 * category screen returns no data.
	 */
	private int ftypeId = 0;
	private ImagePublishAdapter mAdapter;
	/**
	 * fcolor and fsize are set only by the colour/size screen result or by the saved draft, and
	 * publishing needs both. fcolorsize and ftypename are the labels shown for them.
	 */
	private String fname, fadvertId, fcolor, fsize, fcolorsize, ftypename = "默认分类", mcontent, fsupplierPrice;

	private MenuGridView mGridView;

	private MyApp myApp;

	private ProgressDialog progressDialog;

	/**
	 * Set by takePhoto to the file the camera writes into, and read back in onActivityResult when
	 * the shot comes back.
	 */
	private String path = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sell_photopicker_activity_publish);
		AppManager.getAppManager().addActivity(this);

		myApp = (MyApp) getApplication();
		Intent intent = getIntent();
		// fadvertId is taken from the launching intent only when it is present and non-empty.
		// initData runs after this, and a non-empty saved value there replaces it.
		if (intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			if (bundle.getString("fadvertId") != null && bundle.getString("fadvertId").length() != 0) {
				fadvertId = bundle.getString("fadvertId");
			}
		}
		LogUtils.i("fadvertId", fadvertId);
		// Order matters. initData fills the fields that initView copies into the widgets, and
		// initevent needs the views and the grid that initView looks up.
		initData(savedInstanceState);
		initView();
		initevent();
	}

	@Override
	public void onBackPressed() {
		// Leaving with back ends this screen and the three photo-picking screens, then discards
		// the draft.
		super.onBackPressed();

		AppManager.getAppManager().finishActivity(this);
		AppManager.getAppManager().finishActivity(ImageBucketChooseActivity.class);
		AppManager.getAppManager().finishActivity(ImageChooseActivity.class);
		AppManager.getAppManager().finishActivity(ImageZoomActivity.class);
		removeSharedPreferencesinfo();

	}

	public void initView() {
		// 顶部
		TextView titleTv = (TextView) findViewById(R.id.back_txt);
		titleTv.setVisibility(View.VISIBLE);
		titleTv.setText("添加商品");
		ImageView backbtn = (ImageView) findViewById(R.id.back_img);
		backbtn.setImageResource(R.drawable.icon_back);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title-bar back arrow also discards the draft, but it only finishes this
				// activity.
				removeSharedPreferencesinfo();
				finish();
			}
		});

		id_pinhuo = (RelativeLayout) findViewById(R.id.id_pinhuo);
		id_pinhuo.setVisibility(View.GONE);
		mGridView = (MenuGridView) findViewById(R.id.gridview);
		mnameEt = (EditText) findViewById(R.id.sell_id_publish_et_name);
		mcontentEt = (EditText) findViewById(R.id.sell_id_publish_et_info);
		msupplierPriceEt = (EditText) findViewById(R.id.sell_id_publish_et_supplierPrice);
		madvertId = (TextView) findViewById(R.id.sell_id_publish_et_fadvertId);
		sendTv = (TextView) findViewById(R.id.title_tv_right);
		mSizelayout = (RelativeLayout) findViewById(R.id.sell_id_publish_ly_size);
		msizelytv = (TextView) findViewById(R.id.sell_id_publish_tv_sizeinventory2);
		mClassifylayout = (RelativeLayout) findViewById(R.id.sell_id_publish_ly_classify);
		mtypetv = (TextView) findViewById(R.id.sell_id_publish_tv_size_typeId);
		if (fname != null && fname.length() != 0) {
			mnameEt.setText(fname);
		}
		if (mcontent != null && mcontent.length() != 0) {
			mcontentEt.setText(mcontent);
		}
		if (fsupplierPrice != null && fsupplierPrice.length() != 0) {
			msupplierPriceEt.setText(fsupplierPrice);
		}
		// fcolorsize is never null here, because getSharedPreferencesinfo defaults it to "". The
		// layout's label is kept only when the stored text equals the placeholder; any other value
		// replaces it, including an empty string when nothing was saved.
		if (!fcolorsize.equals("如图/均码")) {
			msizelytv.setText(fcolorsize);
		}
		if (ftypename.length() != 0) {
			mtypetv.setText(ftypename);
		}

		// Created once per activity. It is shown in onPreExecute and dismissed in onPostExecute of
		// the upload task.
		progressDialog = new ProgressDialog(this); // 進度條
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在上传...");
		progressDialog.setCanceledOnTouchOutside(false);

	}

	private void initevent() {
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The adapter is handed the static list itself, so adding to or clearing mDataList
		// anywhere shows up after notifyDataSetChanged.
		mAdapter = new ImagePublishAdapter(this, mDataList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CommonUtils.hideSoftKeybord(PublishActivity.this);
				// A click at index equal to the image count, one past the last photo, opens the
				// add-photo popup. For example, with 3 photos, position 3 opens the popup and
				// positions 0 to 2 open the zoom view on that photo with the whole list.
				if (position == getDataSize()) {
					new PopupWindows(PublishActivity.this, mGridView);
				} else {
					Intent intent = new Intent(PublishActivity.this, ImageZoomActivity.class);
					intent.putExtra("image_list", (Serializable) mDataList);
					intent.putExtra("current_img_position", position);
					startActivity(intent);

				}
			}
		});
		sendTv.setText("发布 ");
		sendTv.setVisibility(View.VISIBLE);
		sendTv.setOnClickListener(this);
		mSizelayout.setOnClickListener(this);
		mClassifylayout.setOnClickListener(this);
	}

	// 保存到共享参数
	public void setSharedPreferencesinfo() {
		SharedPreferences SharedPreferencesinfo = getSharedPreferences("SharedPreferencesinfo", Context.MODE_PRIVATE);
		Editor editor = SharedPreferencesinfo.edit();
		fname = mnameEt.getText().toString();
		mcontent = mcontentEt.getText().toString();
		fsupplierPrice = msupplierPriceEt.getText().toString();

		editor.putString("title", fname);
		editor.putString("content", mcontent);
		editor.putString("fsupplierPrice", fsupplierPrice);

		editor.putString("size", fsize);

		editor.putString("color", fcolor);
		editor.putString("fadvertId", fadvertId);
		editor.putString("msizelytv", msizelytv.getText().toString());
		editor.putString("mtypetv", mtypetv.getText().toString());
		editor.putInt("ftypeId", ftypeId);

		editor.commit();

	}
	// 从共享参数
	public void getSharedPreferencesinfo() {
		SharedPreferences SharedPreferencesinfo = getSharedPreferences("SharedPreferencesinfo", Context.MODE_PRIVATE);
		fname = SharedPreferencesinfo.getString("title", "");
		mcontent = SharedPreferencesinfo.getString("content", "");
		fsupplierPrice = SharedPreferencesinfo.getString("fsupplierPrice", "");
		fcolor = SharedPreferencesinfo.getString("color", "");
		fsize = SharedPreferencesinfo.getString("size", "");
		fcolorsize = SharedPreferencesinfo.getString("msizelytv", "");
		ftypename = SharedPreferencesinfo.getString("mtypetv", "");
		ftypeId = SharedPreferencesinfo.getInt("ftypeId", 0);

		// A stored fadvertId replaces the one from the intent only when it is non-empty; otherwise
		// the intent's value, or null, is kept.
		if (SharedPreferencesinfo.getString("fadvertId", "") != null
				&& SharedPreferencesinfo.getString("fadvertId", "").length() != 0) {
			fadvertId = SharedPreferencesinfo.getString("fadvertId", "");
		}

	}
	//清除共享参数
	public void removeSharedPreferencesinfo() {
		mnameEt.setText("");
		mcontentEt.setText("");
		msupplierPriceEt.setText("");
		madvertId.setText("");
		msizelytv.setText("如图/均码");
		mtypetv.setText("默认分类");
		mDataList.clear();
		fsize = null;
		fcolor = null;
		fadvertId = null;
		ftypeId = 0;
		SharedPreferences SharedPreferencesinfo = getSharedPreferences("SharedPreferencesinfo", Context.MODE_PRIVATE);
		Editor editor = SharedPreferencesinfo.edit();
		editor.clear();
		editor.commit();
	}

	// 保存为SharedPreferences
	@Override
	protected void onPause() {
		super.onPause();
		setSharedPreferencesinfo();
	}

	public void onSaveInstanceState(Bundle outState) { // 保存到共享参数
		super.onSaveInstanceState(outState);
		setSharedPreferencesinfo();
	}

	/**
	 * The intent's image_list is appended only on a fresh start. A recreation with a saved state
	 * would otherwise add the same photos to the static list a second time.
	 */
	private void initData(Bundle savedInstanceState) {
		getSharedPreferencesinfo();
		List<ImageItem> incomingDataList = (List<ImageItem>) getIntent()
				.getSerializableExtra("image_list");
		if (incomingDataList != null && savedInstanceState == null) {
			mDataList.addAll(incomingDataList);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Photos may have been added to the static list while this screen was hidden, for example
		// by a camera result that arrives before onResume, so the grid is redrawn each time.
		notifyDataChanged();

	}

	private void upload() {
		RequestParams params = new RequestParams();
		params.put("ftypeId", String.valueOf(ftypeId));
		String fsupplierId = myApp.getFsupplierid().toString();
		params.put("fsupplierId", fsupplierId);

		params.put("fname", fname);
		params.put("finfo", mcontent);
		params.put("fsize", fsize);
		params.put("fcolor", fcolor);
		params.put("fsupplierPrice", fsupplierPrice);
		params.put("fadvertId", fadvertId);

		File vFile = null;
		vFile = new File(Environment.getExternalStorageDirectory() + "/myimage/", "1.jpg");
		if (!vFile.exists()) {
			File vDirPath = vFile.getParentFile();
			vDirPath.mkdirs();
		} else {
			if (vFile.exists()) {
				vFile.delete();
			}
		}

		int maxsize = 1024;
		String src;
		for (int i = 0; i < mDataList.size(); i++) {
			src = mDataList.get(i).sourcePath;
			final String compressedPath = android.os.Environment.getExternalStorageDirectory().toString() + "/myimage/" + i
					+ ".jpg";

			try {
				Bitmap mbitmap = CommonUtils.getBitmap(src);
				CommonUtils.compressAndGenImage(mbitmap, compressedPath, maxsize);
				params.put("imgDatas" + i, new File(compressedPath), "application/octet-stream");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		LogUtils.i(TAG, "ftypeId:" + String.valueOf(ftypeId));
		LogUtils.i(TAG, "fname:" + fname);
		LogUtils.i(TAG, "finfo:" + mcontent);
		LogUtils.i(TAG, "fsize:" + fsize);
		LogUtils.i(TAG, "fcolor:" + fcolor);
		LogUtils.i(TAG, "fsupplierPrice:" + fsupplierPrice);
		LogUtils.i(TAG, "fsupplierId:" + fsupplierId);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setResponseTimeout(300000);
		client.post(MyApp.SERVER + "/api/saveNewGoods", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// 开始上传
				super.onStart();
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				progressDialog.setMessage("正在上传..." + MathUtil.changeDouble((((double) bytesWritten / (double) totalSize)) * 100)
						+ "%");

			}

			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				// 成功返回
				progressDialog.dismiss();
				try {
					String response = new String(bytes, 0, bytes.length, "UTF-8");
					try {
						JSONObject jo = new JSONObject(response);
						if (jo.getString("res").equals("1")) {
							// 上传成功，清空数据
							Toast.makeText(PublishActivity.this, "上传成功", Toast.LENGTH_LONG).show();
							removeSharedPreferencesinfo();
							mAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(PublishActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				// 上传失败
				progressDialog.dismiss();
				// 输出错误信息
				try {
					String response = new String(bytes, 0, bytes.length, "UTF-8");
					Log.i(TAG, "onFailure: " + response);
					Toast.makeText(PublishActivity.this, "无法连接服务器", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Treats a null list as empty; the grid click handler compares against this count.
	 */
	private int getDataSize() {
		return mDataList == null ? 0 : mDataList.size();
	}

	/**
	 * Free photo slots out of nine, never below zero. For example, 7 photos give 2 and 11 give 0.
	 * It is passed to the gallery picker as can_add_image_size.
	 */
	private int getAvailableSize() {
		int availSize = 9 - mDataList.size();
		if (availSize < 0) {
			availSize = 0;
		}
		return availSize;
	}

	public String getString(String s) {
		String path = null;
		if (s == null) {
			path = "";
		} else {
			for (int i = s.length() - 1; i > 0; i++) {
				s.charAt(i);
			}
		}
		return path;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_tv_right : // 发布商品,点击传图片和数据去服务器
				fname = mnameEt.getText().toString();
				mcontent = mcontentEt.getText().toString();
				fsupplierPrice = msupplierPriceEt.getText().toString();

				if (fname == null || fname.length() == 0) {
					Toast.makeText(this, "商品标题不能为空", Toast.LENGTH_SHORT).show();
				} else if (mcontent == null || mcontent.length() == 0) {
					Toast.makeText(this, "商品详情不能为空", Toast.LENGTH_SHORT).show();
				} else if (fsupplierPrice == null || fsupplierPrice.length() == 0) {
					Toast.makeText(this, "供货价格不能为空", Toast.LENGTH_SHORT).show();
				} else if (fsize == null || fsize.length() == 0) {
					Toast.makeText(this, "商品尺寸不能为空", Toast.LENGTH_SHORT).show();
				} else if (fcolor == null || fcolor.length() == 0) {
					Toast.makeText(this, "商品颜色不能为空", Toast.LENGTH_SHORT).show();
				} else {
					String fsupplierId = myApp.getFsupplierid().toString();
					boolean isNum = fsupplierId.matches("[0-9]+");
					if (isNum) { // 判斷是否是正整數

						new upload().execute();
					} else {
						Toast.makeText(this, "登录信息过期，请重新登录", Toast.LENGTH_SHORT).show();
					}
				}

				break;
			// The colour/size screen's reply arrives in onActivityResult under request code 1.
			case R.id.sell_id_publish_ly_size : // 商品颜色尺寸
				Intent intent = new Intent();
				intent.setClass(this, SizeinventoryActivity.class);
				startActivityForResult(intent, 1);
				break;
			// The category screen's reply arrives under request code 2.
			case R.id.sell_id_publish_ly_classify : // 商品分类
				Intent intent2 = new Intent();
				intent2.setClass(this, TypeActivity.class);
				startActivityForResult(intent2, 2);
				break;

			default :
				break;
		}
	}

	/**
	 * 拍照获取图片
	 */
	public void takePhoto() {

		// Each shot gets its own file named by the current time in milliseconds under /myimage/.
		// EXTRA_OUTPUT makes the camera write the full image there, so the result handler uses the
		// saved path rather than the returned intent.
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File vFile = new File(Environment.getExternalStorageDirectory() + "/myimage/",
				String.valueOf(System.currentTimeMillis()) + ".jpg");
		if (!vFile.exists()) {
			File vDirPath = vFile.getParentFile(); 
			vDirPath.mkdirs();
		} else {
			if (vFile.exists()) {
				vFile.delete();
			}
		}
		// Saved before the camera starts because the result callback receives no file path.
		path = vFile.getPath();
		Uri cameraUri = Uri.fromFile(vFile);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case TAKE_PICTURE :// 拍照得到返回值
				LogUtils.i("resultCode", resultCode + "");
				// A shot is added only when the camera reports RESULT_OK and fewer than nine
				// photos are held. For example, with 9 photos, a new shot is not added to the
				// list.
				if (mDataList.size() < 9 && resultCode == RESULT_OK) {
					if (!TextUtils.isEmpty(path)) {
						ImageItem mPhoto = new ImageItem();
						mPhoto.sourcePath = path;
						mDataList.add(mPhoto);
					}
				}

				break;

			case 1 : // 商品尺寸
				// No reply data, as when the user backs out of the choose screen, falls back to
				// "如图" and "均码". The label then becomes "如图/均码".
				if (data == null) { // 颜色未选择
					fcolor = "如图";
					fsize = "均码";
				} else {
					fcolor = data.getStringExtra("color");
					fsize = data.getStringExtra("size");
				}
				if (fcolor != null && fsize != null) {

					// 去掉字符串末尾的逗号
					fcolorsize = fcolor.replaceAll(",$", "") + "/" + fsize.replaceAll(",$", "");
					msizelytv.setText(fcolorsize);
				}

				LogUtils.i("color_size:", fcolor + fsize);

				break;
			case 2 : // 商品分类
				if (data == null) { // 分类未选择
					ftypename = "默认分类";
					ftypeId = 0; // 自增0者为默认分类
				} else {
					ftypename = data.getStringExtra("fname");
					// fid must be a decimal integer string; Integer.parseInt throws
					// NumberFormatException otherwise.
					ftypeId = Integer.parseInt(data.getStringExtra("fid"));
				}
				if (ftypename != null && ftypename.length() != 0) {
					mtypetv.setText(ftypename);
				}

				LogUtils.i("ftypename:", ftypename);
				break;

			default :
				break;
		}
	}

	private void notifyDataChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Bottom sheet with camera, gallery and cancel buttons. The constructor shows itself at once,
	 * so creating an instance is enough to open it.
	 */
	public class PopupWindows extends PopupWindow {

		public PopupWindows(Context mContext, View parent) {

			View view = View.inflate(mContext, R.layout.sell_photopicker_item_popupwindow, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.photopicker_fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.photopicker_push_bottom_in_2));

			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			setFocusable(true);
			ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
			setBackgroundDrawable(dw);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button cameraBtn = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button photoBtn = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button cancelBtn = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			cameraBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					takePhoto();
					dismiss();
				}
			});
			photoBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The gallery path finishes this screen. The draft text is already saved by
					// onPause, and the static photo list is kept, so a later PublishActivity
					// started with image_list appends the new picks to them.
					Intent intent = new Intent(PublishActivity.this, ImageBucketChooseActivity.class);
					intent.putExtra("can_add_image_size", getAvailableSize());
					startActivity(intent);
					dismiss();
					finish();
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	// 上传图片和数据
	class upload extends AsyncTask<Object[], String, JSONObject> {
		/**
		 * Stays null when the request fails or the reply is not valid JSON; onPostExecute then
		 * shows the cannot-connect toast.
		 */
		JSONObject jo = null;

		@Override
		protected JSONObject doInBackground(Object[]... param) {

			RequestParams params = new RequestParams();
			params.put("ftypeId", String.valueOf(ftypeId));
			String fsupplierId = myApp.getFsupplierid().toString();
			params.put("fsupplierId", fsupplierId);

			params.put("fname", fname);
			params.put("finfo", mcontent);
			params.put("fsize", fsize);
			params.put("fcolor", fcolor);
			params.put("fsupplierPrice", fsupplierPrice);
			params.put("fadvertId", fadvertId);

			File vFile = null;
			vFile = new File(Environment.getExternalStorageDirectory() + "/myimage/", "1.jpg");
			if (!vFile.exists()) {
				File vDirPath = vFile.getParentFile();
				vDirPath.mkdirs();
			} else {
				if (vFile.exists()) {
					vFile.delete();
				}
			}

			int maxsize = 1024;
			String src;
			// Each photo is decoded, recompressed with 1024 as the size limit into a time-named
			// file and attached as imgDatas0, imgDatas1 and so on. When one photo throws
			// IOException it is left out, but its index is still used, so a failure on photo 1
			// sends imgDatas0 and imgDatas2.
			for (int i = 0; i < mDataList.size(); i++) {
				src = mDataList.get(i).sourcePath;
				final String compressedPath = android.os.Environment.getExternalStorageDirectory().toString()
						+ "/myimage/" + System.currentTimeMillis() + ".jpg";

				try {
					Bitmap mbitmap = CommonUtils.getBitmap(src);
					CommonUtils.compressAndGenImage(mbitmap, compressedPath, maxsize);
					params.put("imgDatas" + i, new File(compressedPath), "application/octet-stream");

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			LogUtils.i(TAG, "ftypeId:" + String.valueOf(ftypeId));
			LogUtils.i(TAG, "fname:" + fname);
			LogUtils.i(TAG, "finfo:" + mcontent);
			LogUtils.i(TAG, "fsize:" + fsize);
			LogUtils.i(TAG, "fcolor:" + fcolor);
			LogUtils.i(TAG, "fsupplierPrice:" + fsupplierPrice);
			LogUtils.i(TAG, "fsupplierId:" + fsupplierId);

			SyncHttpClient client = new SyncHttpClient();
			client.setResponseTimeout(300000);
			client.post(MyApp.SERVER + "/api/saveNewGoods", params, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					// 开始上传
					super.onStart();
				}

				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					super.onProgress(bytesWritten, totalSize);
					// Turns bytes sent into a percentage for the dialog. For example, 512 of 2048
					// bytes gives 25.0 before formatting. publishProgress hands it to
					// onProgressUpdate on the UI thread.
					publishProgress(MathUtil.changeDouble((((double) bytesWritten / (double) totalSize)) * 100));

				}

				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					// 成功返回

					try {
						String response = new String(bytes, 0, bytes.length, "UTF-8");
						try {
							jo = new JSONObject(response);
							Log.i(TAG, "onSuccess: " + response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					// 上传失败，输出错误信息
					try {
						String response = new String(bytes, 0, bytes.length, "UTF-8");
						Log.i(TAG, "onFailure: " + response);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return jo;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
			// Sets a starting percentage so the dialog shows a number before the first progress
			// callback.
			progressDialog.setMessage("正在上传...1.00%");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			progressDialog.setMessage("正在上传..." + progress[0] + "%");
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			// Back on the UI thread. res "1" means success: it clears the draft and redraws the
			// now-empty grid. Any other res shows the server's baseMsg. A reply missing these keys
			// throws JSONException, which is only printed, after the dialog is already gone.
			progressDialog.dismiss();
			try {
				if (jo != null) {
					if (jo.getString("res").equals("1")) {
						// 上传成功，清空数据
						Toast.makeText(PublishActivity.this, "上传成功", Toast.LENGTH_LONG).show();
						removeSharedPreferencesinfo();
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(PublishActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
					}

				} else {
					// 输出错误信息
					Toast.makeText(PublishActivity.this, "无法连接服务器", Toast.LENGTH_LONG).show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(jo);
		}

	}
}
