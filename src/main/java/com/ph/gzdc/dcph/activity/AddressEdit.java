/*
 * Adds or edits a saved delivery address. Province, city and district choices come from
 * province_data.xml in the assets, which XmlParserHandler parses into a tree of provinces, cities
 * and districts. flagIndex holds the chosen position at each level, and showCurrentInfo writes the
 * matching names and zip code into the buttons and the code field. The launching intent's flagKey
 * selects edit mode, which preselects the stored item's names. Submit validates the fields, posts
 * them to the addAddress API, and on res "1" returns the AddressItem with RESULT_OK.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.ph.gzdc.dcph.model.CityModel;
import com.ph.gzdc.dcph.model.DistrictModel;
import com.ph.gzdc.dcph.model.ProvinceModel;
import com.ph.gzdc.dcph.service.XmlParserHandler;
import com.ph.gzdc.dcph.utils.CommonUtils;
import com.ph.gzdc.dcph.utils.MyApp;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressEdit extends Activity implements View.OnClickListener {

    private EditText edtName, edtPhone, edtCode, edtDetailAddress;
    protected String[] mProvinceDatas;
    List<ProvinceModel> provinceList = null;
    private Button btnProvince, btnCity, btnDistrict;
    private String[] currentProvince;
    private String[] currentCity;
    private String[] currentDistrict;
    /**
     * These starting values are overwritten by showCurrentInfo as soon as the XML has been parsed.
     */
    private String[] currentInfo = {"安徽省", "安庆市", "枞阳县", "暂无"};
    /**
     * Chosen indexes into the province, city and district lists, in that order. The fourth slot is
     * not read by this class.
     */
    private int[] flagIndex = {0, 0, 0, 0};
    AddressItem addressItem;
    /**
     * Compared with AddressManage.EDITADDRESS and ADDADDRESS to pick the dialog texts, the request
     * fields and the result extras.
     */
    int flagKey;
    private Button btnSubmit;
    /**
     * The list position of the item being edited, returned to the caller so it knows which row
     * changed.
     */
    int position;
    ProgressDialog progressDialog;
    private String userId;
    private MyApp myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressedit);

        Log.d("tracer",getClass().getSimpleName());
        initTitleBar();
        // init must run before initProvinceDatas, because showCurrentInfo writes into the views
        // that init looks up.
        init();
        initProvinceDatas();
        // This runs after the XML has been parsed, because fillData searches provinceList for the
        // stored names.
        getDataFromLastActivity();
    }


    private void getDataFromLastActivity() {
        Intent intent = getIntent();
        // The launching intent must carry extras, since the bundle is read without a null check.
        Bundle bundle = intent.getExtras();
        flagKey = bundle.getInt("flagKey");
        if (flagKey == AddressManage.EDITADDRESS) {
            position = bundle.getInt("flagPosition");
            addressItem = (AddressItem) bundle.getSerializable("addressItem");
            fillData(addressItem);
        }
    }


    private void fillData(AddressItem addressItem) {
        edtName.setText(addressItem.getName());
        edtPhone.setText(addressItem.getPhone());
        edtDetailAddress.setText(addressItem.getDetailAddress());
        //省
        for (int i = 0; i < provinceList.size(); i++) {
            if (provinceList.get(i).getName().equals(addressItem.getProvince())) {
                flagIndex[0] = i;
            }
        }
        //市
        List<CityModel> cityList = provinceList.get(flagIndex[0]).getCityList();
        for (int j = 0; j < cityList.size(); j++) {
            if (cityList.get(j).getName().equals(addressItem.getCity())) {
                flagIndex[1] = j;
            }
        }

        //区
        List<DistrictModel> districtList = cityList.get(flagIndex[1]).getDistrictList();
        for (int k = 0; k < districtList.size(); k++) {
            if (districtList.get(k).getName().equals(addressItem.getArea())) {
                flagIndex[2] = k;
            }
        }
        //邮编没用

        showCurrentInfo();


    }


    private void init() {
        myApp= (MyApp) getApplication();
        userId=myApp.getFid();

        // This blank item is used in add mode. In edit mode getDataFromLastActivity replaces it
        // with the item from the intent, which carries the id sent as fid.
        addressItem = new AddressItem(null, null, null, null, null, null, null, null);

        btnProvince = (Button) findViewById(R.id.id_dcphAddressEdit_province);
        btnProvince.setOnClickListener(this);
        btnCity = (Button) findViewById(R.id.id_dcphAddressEdit_city);
        btnCity.setOnClickListener(this);
        btnDistrict = (Button) findViewById(R.id.id_dcphAddressEdit_district);
        btnDistrict.setOnClickListener(this);
        btnSubmit = (Button) findViewById(R.id.id_dcphAddressEdit_submit);
        btnSubmit.setOnClickListener(this);
        edtCode = (EditText) findViewById(R.id.id_dcphAddressEdit_code);
        edtName = (EditText) findViewById(R.id.id_dcphAddressEdit_name);
        edtPhone = (EditText) findViewById(R.id.id_dcphAddressEdit_phone);
        edtDetailAddress = (EditText) findViewById(R.id.id_dcphAddressEdit_detailAddress);

    }


    private void initTitleBar() {
        ImageView imgBack = (ImageView) findViewById(R.id.back_img);
        imgBack.setImageResource(R.drawable.icon_back);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);

        TextView txtBack = (TextView) findViewById(R.id.back_txt);
        txtBack.setText("编辑常用地址");
        txtBack.setVisibility(View.VISIBLE);
    }

    /**
     * 操作xml数据转为arraylist
     */
    protected void initProvinceDatas() {

        AssetManager asset = getAssets();
        try {
            InputStream input = asset.open("province_data.xml");
            // 创建一个解析xml的工厂对象
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // 解析xml
            SAXParser parser = spf.newSAXParser();
            XmlParserHandler handler = new XmlParserHandler();
            parser.parse(input, handler);
            input.close();
            // 获取解析出来的数据
            provinceList = handler.getDataList();
            // 初始化省份名称列表
            if (provinceList != null && !provinceList.isEmpty()) {
                currentProvince = new String[provinceList.size()];
                for (int i = 0; i < provinceList.size(); i++) {
                    currentProvince[i] = provinceList.get(i).getName();
                }


            }


            // With every index still 0, this shows the first province, its first city and that
            // city's first district. It needs each of those lists to have at least one entry.
            showCurrentInfo();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (vId) {
            case R.id.id_dcphAddressEdit_province:
                builder.setTitle("选择一个省份");
                builder.setItems(currentProvince, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        flagIndex[0] = which;
                        // Changing province resets city and district to 0, so the indexes stay
                        // inside the new province's lists.
                        flagIndex[1] = 0;
                        flagIndex[2] = 0;
                        showCurrentInfo();
                    }
                });
                builder.show();
                break;
            case R.id.id_dcphAddressEdit_city:
                // The city names are rebuilt from the current province each time the dialog opens,
                // so they always match flagIndex[0].
                List<CityModel> city = provinceList.get(flagIndex[0]).getCityList();
                String[] cityName = new String[city.size()];
                for (int i = 0; i < city.size(); i++) {
                    cityName[i] = city.get(i).getName();
                }
                currentCity = cityName;
                builder.setTitle("选择一个城市");
                builder.setItems(currentCity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        flagIndex[1] = which;
                        // A new city resets the district so that flagIndex[2] is valid in that
                        // city's district list.
                        flagIndex[2] = 0;
                        showCurrentInfo();
                    }
                });
                builder.show();
                break;
            case R.id.id_dcphAddressEdit_district:
                // The district list comes from both the chosen province and the chosen city.
                List<DistrictModel> district = provinceList.get(flagIndex[0]).getCityList().get(flagIndex[1]).getDistrictList();
                String[] districtName = new String[district.size()];
                for (int i = 0; i < district.size(); i++) {
                    districtName[i] = district.get(i).getName();
                }
                currentDistrict = districtName;
                builder.setTitle("选择一个区/县");
                builder.setItems(currentDistrict, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        flagIndex[2] = which;
                        showCurrentInfo();
                    }
                });
                builder.show();
                break;
            case R.id.id_dcphAddressEdit_submit:
                submit();
                break;
            case R.id.back_img:
                finish();
                break;
        }
    }

    /**
     * Each index must lie inside its list at that level. An empty city or district list makes
     * these lookups throw.
     */
    private void showCurrentInfo() {
        currentInfo[0] = provinceList.get(flagIndex[0]).getName();
        currentInfo[1] = provinceList.get(flagIndex[0]).getCityList().get(flagIndex[1]).getName();
        currentInfo[2] = provinceList.get(flagIndex[0]).getCityList().get(flagIndex[1]).getDistrictList().get(flagIndex[2]).getName();
        currentInfo[3] = provinceList.get(flagIndex[0]).getCityList().get(flagIndex[1]).getDistrictList().get(flagIndex[2]).getZipcode();

        btnProvince.setText(currentInfo[0]);
        btnCity.setText(currentInfo[1]);
        btnDistrict.setText(currentInfo[2]);
        edtCode.setText(currentInfo[3]);
    }

    private void submit() {

        // validate
        String name = edtName.getText().toString();
        String phone = edtPhone.getText().toString();
        String province = btnProvince.getText().toString();
        String city = btnCity.getText().toString();
        String area = btnDistrict.getText().toString();
        String code = edtCode.getText().toString();
        String detailAddress = edtDetailAddress.getText().toString();

        // Example: a one-character name such as "张" is rejected, while "张三" passes.
        if (name.length() < 2) {
            Toast.makeText(this, "名字最短为2个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isMobileNum(phone)) {
            Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // Province, city and area are read from the button texts, so these checks only fail when
        // the parsed data holds an empty name.
        if ("".equals(province) || province == null) {
            Toast.makeText(this, "请选择省份", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(city) || city == null) {
            Toast.makeText(this, "请选择城市", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(area) || area == null) {
            Toast.makeText(this, "请选择区/县", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(code) || code == null) {
            Toast.makeText(this, "邮编错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // The length is counted in chars, so "上海路1号" (5 chars) passes and "上海路1" does not.
        if (detailAddress.length() < 5) {
            Toast.makeText(this, "详细地址最短为5个字", Toast.LENGTH_SHORT).show();
            return;
        }

        // The item is updated before the request is sent, so it already holds the new values when
        // the success dialog returns it.
        addressItem.setName(name);
        addressItem.setPhone(phone);
        addressItem.setProvince(province);
        addressItem.setCity(city);
        addressItem.setArea(area);
        addressItem.setDetailAddress(detailAddress);
        addressItem.setCode(code);

        // Both request callbacks dismiss this dialog, so it closes whatever the outcome.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示");
        if (flagKey == AddressManage.EDITADDRESS) {
            progressDialog.setMessage("正在修改地址");
        } else {
            progressDialog.setMessage("正在添加地址...");
        }
        progressDialog.show();
        request2AddAddress(name, phone, province, city, area, detailAddress, code);

    }

    /**
     * Both modes use the same endpoint. Edit mode also sends fid, the stored item's id.
     */
    private void request2AddAddress(String name, String phone, String province, String city, String area, String detailAddress, String code) {

        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("faddressee", name);
        params.addBodyParameter("fphone", phone);
        params.addBodyParameter("fprovince", province);
        params.addBodyParameter("fcity", city);
        params.addBodyParameter("farea", area);
        params.addBodyParameter("fcode", code);
        params.addBodyParameter("faddress", detailAddress);
        // userId was read from MyApp.getFid in init.
        params.addBodyParameter("fvipId", userId);
        if (flagKey == AddressManage.EDITADDRESS) {

            params.addBodyParameter("fid", addressItem.getId());
        }

        http.send(HttpRequest.HttpMethod.POST, MyApp.SERVER + "/api/addAddress", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("添加地址", responseInfo.result);
                // The response is handled before the progress dialog closes, so the result dialog
                // or toast appears once the request has finished.
                paserJson(responseInfo.result);
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(AddressEdit.this, "访问网络失败", Toast.LENGTH_SHORT).show();
                new AlertDialog.Builder(AddressEdit.this)
                        .setTitle("提示")
                        .setMessage("网络连接失败！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                progressDialog.dismiss();
            }
        });
    }


    private void paserJson(String responseInfo) {
        try {
            JSONObject msg = new JSONObject(responseInfo);
            String info = msg.getString("res");
            // Only a res of "1" counts as success. Any other value, in either mode, shows the
            // add-failure toast.
            if ("1".equals(info)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                if (flagKey == AddressManage.ADDADDRESS) {
                    alertDialog.setTitle("提示").setMessage("添加常用地址成功");
                    // In add mode the new record's fid is read from obj and stored on the item, so
                    // the caller gets an id. A missing obj falls into the parse-failure toast
                    // below.
                    JSONObject mobj = msg.getJSONObject("obj");
                    String id = mobj.getString("fid");
                    addressItem.setId(id);
                } else {
                    alertDialog.setTitle("提示").setMessage("修改常用地址成功");
                }

                alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //跳回上一个Activity.
                        Bundle bundle = new Bundle();
                        // The position goes back only when editing, so the caller can tell an
                        // update from a new entry.
                        if (flagKey == AddressManage.EDITADDRESS) {
                            bundle.putInt("flagPosition", position);
                        }
                        bundle.putSerializable("addressItem", addressItem);
                        Intent mIntent = new Intent();
                        mIntent.putExtras(bundle);
                        // The result is set only when the user confirms the dialog, so backing out
                        // before that returns no data.
                        AddressEdit.this.setResult(RESULT_OK, mIntent);
                        finish();
                    }
                }).show();

            } else {

                Toast.makeText(this, "添加地址失败", Toast.LENGTH_SHORT).show();
            }


        } catch (JSONException e) {
            // Unreadable JSON or a missing res key ends here with a toast, and the activity stays
            // open.
            e.printStackTrace();
            Toast.makeText(this, "数据解析失败", Toast.LENGTH_SHORT).show();
        }


    }
}
