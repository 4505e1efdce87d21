/*
 * Lets a signed-in user ask to withdraw money from their account balance. onCreate binds the
 * views, builds two withdrawal types as radio buttons and wires the type listener, and onResume
 * fetches the balance from the server into total each time the screen shows. Tapping the picture
 * offers camera or gallery; onActivityResult decodes the chosen image, and upLoad posts the file
 * and keeps the returned address in imgUrl. Submit checks the fields in a fixed order, compares
 * the amount with total and calls sumit, which posts the request and, on success, stores the
 * reduced balance in MyApp and closes the screen.
 */
package com.ph.gzdc.dcph.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ph.gzdc.dcph.R;
import com.ph.gzdc.dcph.activity.AboutPicture.BaseActivity;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MD5Util;
import com.ph.gzdc.dcph.utils.MyApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends BaseActivity {
    private ImageView img_add_picture;
    private EditText maccount, mmoney, mtPassword;
    /**
     * The order of this array fixes the type ids: initdate gives index 0 the fid "11" and index 1
     * the fid "12".
     */
    private String[] typeName = {"支付宝", "自定义"};
    private RadioGroup group;
    private TextInputLayout TextInputLayout_bankName;//开户银行的名称
    private Button msumit;
    /**
     * Each map has the keys fid and fname; initdate fills the list before initradio reads it.
     */
    private List<Map<String, Object>> type;
    private MyApp myApp;
    /**
     * Holds the tag of the checked radio button; it stays null until the user picks a type, and
     * submit rejects a null or empty value.
     */
    private String mtype;
    private String[] choosePicture = {"拍照", "相册"};
    private static final int TAKE_CARMERA = 1001;
    private static final int TAKE_GALLERY = 1002;
    private Bitmap bitmap;
    private EditText id_withdraw_bankName;//开户银行名称
    private EditText ed_withdraw_name;//开户人姓名
    /**
     * Balance kept as decimal text; it starts at "0.00", so the balance check fails for any
     * submission made before getBalance answers with res "1".
     */
    private String total = "0.00";
    /**
     * Built when the activity object is constructed, so its name carries that moment's timestamp;
     * the camera writes here, and the gallery branch and saveMyBitmap replace it.
     */
    private File file = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());//身份证照片
    /**
     * Stays null until an upload response has res "1"; sumit sends whatever value it holds at
     * submit time.
     */
    private String imgUrl;//上传的身份证照片地址返回值

    /**
     * Gives a name of the form yyyyMMdd_HHmmss plus ".png", so two calls within the same second
     * return the same name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sdf.format(date) + ".png";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        myApp = (MyApp) getApplication();
        type = new ArrayList<>();
        init();
        // init must run first, because initradio adds buttons to group and initevent sets a
        // listener on group, and group is only bound inside init.
        initdate();
        initevent();
    }

    @Override
    protected void onResume() {
        // Runs on each return to the screen, including after the camera or gallery activity
        // finishes.
        getTotalMoney();
        super.onResume();
    }

    /**
     * 添加提现方式
     */
    private void initdate() {
        for (int i = 0; i < 2; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Yields "11" and "12"; "11" is the type that submit sends without a bank name.
            map.put("fid", "" + (i + 11));
            map.put("fname", typeName[i]);
            type.add(map);
        }
        initradio();
    }

    /**
     * 创建单选按钮
     */
    private void initradio() {
        for (int i = 0; i < type.size(); i++) {
            RadioButton tempButton = new RadioButton(this);
            tempButton.setButtonDrawable(R.drawable.radio);
            // The 80 of left padding is in raw pixels, not density-independent units.
            tempButton.setPadding(80, 0, 0, 0);
            tempButton.setText(type.get(i).get("fname").toString());
            // The tag carries the fid so the listener reads the type id from the checked button
            // rather than from its position.
            tempButton.setTag(type.get(i).get("fid").toString());
            group.addView(tempButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 提现方式的选择
     */
    private void initevent() {
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the id the group gave the dynamically added button, which
                // findViewById resolves within the activity layout.
                RadioButton tempButton = (RadioButton) findViewById(checkedId);
                mtype = tempButton.getTag().toString();
                // Any type other than "11" shows the bank name field and "11" hides it; this only
                // changes visibility, while submit decides separately whether a bank name is
                // required.
                if (!mtype.equals("11")) {
                    TextInputLayout_bankName.setVisibility(View.VISIBLE);
                } else {
                    TextInputLayout_bankName.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 配置页面信息
     */
    private void init() {
        TextView mTitleTv = (TextView) findViewById(R.id.back_txt);
        mTitleTv.setText("提现");
        mTitleTv.setVisibility(View.VISIBLE);
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        img_add_picture = (ImageView) findViewById(R.id.img_add_picture);
        img_add_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(WithdrawActivity.this);
                alertDialog.setItems(choosePicture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dia, int which) {
                        // which is the index into choosePicture: 0 starts the camera and 1 the
                        // gallery.
                        switch (which) {
                            case 0:
                                pho();
                                break;
                            case 1:
                                local();
                                break;
                        }
                    }
                }).show();
            }
        });
        //支付方式
        group = (RadioGroup) findViewById(R.id.id_withdraw_radiogroup);
        //开户银行的名称
        TextInputLayout_bankName = (TextInputLayout) findViewById(R.id.TextInputLayout_bankName);
        id_withdraw_bankName = (EditText) findViewById(R.id.id_withdraw_bankName);
        ed_withdraw_name = (EditText) findViewById(R.id.ed_withdraw_name);
        //提现账户
        maccount = (EditText) findViewById(R.id.id_withdraw_account);
        mmoney = (EditText) findViewById(R.id.id_withdraw_num);
        mtPassword = (EditText) findViewById(R.id.id_withdraw_password);
        msumit = (Button) findViewById(R.id.id_withdraw_button);
        msumit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String money = mmoney.getText().toString().trim();
                String account = maccount.getText().toString().trim();
                String password = mtPassword.getText().toString().trim();
                String name = ed_withdraw_name.getText().toString().trim();
                // Integer.valueOf accepts only whole-number text, so "12.5" or "abc" throws
                // NumberFormatException out of this handler; "0" or "-5" fails the
                // greater-than-zero test and shows the toast.
                if ((money == null) || (money.length() == 0) || !(Integer.valueOf(money) > 0)) {
                    Toast.makeText(WithdrawActivity.this, "提现金额不正确", Toast.LENGTH_LONG).show();
                } else {
                    if ((account == null) || (account.length() == 0)) {
                        Toast.makeText(WithdrawActivity.this, "提现账户不能为空", Toast.LENGTH_LONG).show();
                    } else {
                        if ((password == null) || (password.length() == 0)) {
                            Toast.makeText(WithdrawActivity.this, "提现密码不能为空", Toast.LENGTH_LONG).show();
                        } else {
                            // Checks run in order (amount, account, password, type, name), so only
                            // the first problem is reported.
                            if ((mtype == null) || (mtype.length() == 0)) {
                                Toast.makeText(WithdrawActivity.this, "请选择提现类型", Toast.LENGTH_LONG).show();
                            } else {
                                if ((name == null) || (name.length() == 0)) {
                                    Toast.makeText(WithdrawActivity.this, "请填写姓名", Toast.LENGTH_LONG).show();
                                } else {
                                    // The test is strictly greater: total "100.00" with amount
                                    // "100" gives 0 and shows "账户余额不足", while amount "99" leaves
                                    // 1.0 and passes.
                                    if ((Double.valueOf(total) - Double.valueOf(mmoney.getText().toString().trim())) > 0) {
                                        if (mtype.equals("11") == true) {
                                            // Type "11" sends an empty bank name.
                                            sumit(money, account, password, "");
                                        } else {
                                            // For any other type the trimmed bank name must be
                                            // non-empty before the request is sent.
                                            if ((id_withdraw_bankName.getText().toString().trim() != null) && (id_withdraw_bankName.getText().toString().trim().length() > 0)) {
                                                sumit(money, account, password, id_withdraw_bankName.getText().toString().trim());
                                            } else {
                                                Toast.makeText(WithdrawActivity.this, "请输入开户行银行名称", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } else {
                                        Toast.makeText(WithdrawActivity.this, "账户余额不足", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private String getTotalMoney() {
        String uriAPI = MyApp.SERVER + "/api/getBalance";
        final HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", myApp.getFid());
        http.send(HttpRequest.HttpMethod.POST, uriAPI, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jo = new JSONObject(responseInfo.result);
                    // Only res "1" updates total; any other res, bad JSON or a network failure
                    // keeps the previous value.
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
        // http.send returns before the response arrives, so this returns the total held before the
        // request; the callback updates the field later.
        return total;
    }

    //拍照
    private void pho() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full picture to file, and the TAKE_CARMERA
        // branch decodes from that same path instead of reading the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, TAKE_CARMERA);
    }

    //从相册中取图片
    private void local() {

        Intent intent = new Intent(Intent.ACTION_PICK);
        // The picker returns a content Uri, which onActivityResult turns into a file path through
        // the MediaStore DATA column.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, TAKE_GALLERY);

    }

    /**
     * 提现申请
     *
     */
    private void sumit(String money, String account, String password, String bankName) {
        // The password is joined with a fixed suffix and hashed with MD5Util, and only the hash
        // goes into the request.
        String tPassword = MD5Util.getMD5(password + "SALT_PLACEHOLDER");
        RequestParams params = new RequestParams();
        params.addBodyParameter("realName", ed_withdraw_name.getText().toString().trim());//用户真实姓名

        params.addBodyParameter("userId", myApp.getFid());
        // mtype is "11" or "12", the fid of the checked button.
        params.addBodyParameter("accountTypeId", mtype);
        params.addBodyParameter("account", account);
        params.addBodyParameter("money", money);
        // Can be null when no upload has succeeded yet.
        params.addBodyParameter("urlOfId", imgUrl); //imgUrl为图片上传后的路径,图片为身份证照片等
        params.addBodyParameter("tPassword", tPassword);
        params.addBodyParameter("bankName", bankName);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                MyApp.SERVER + "/api/withdraw",
                params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtils.i("responseInfo", responseInfo.result);
                        try {
                            JSONObject jo = new JSONObject(responseInfo.result);
                            // On res "1" the amount is read again from mmoney rather than from the
                            // money parameter; with total "150.50" and amount "50" MyApp stores
                            // "100.5", and total itself is not refetched here.
                            if (jo.getString("res").equals("1")) {
                                //从余额中扣除提现金额
                                myApp.setFtotal(String.valueOf(Double.valueOf(total) - Double.valueOf(mmoney.getText().toString().trim())));
                                Toast.makeText(WithdrawActivity.this, "正在审核", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                // For any other res the server's baseMsg text is shown and the
                                // screen stays open.
                                Toast.makeText(WithdrawActivity.this, jo.getString("baseMsg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(WithdrawActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * 处理拍照或相册返回的图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick does nothing.
        if (resultCode == RESULT_OK) {
            // Only the MEDIA_UNKNOWN state stops processing; other storage states go on to decode.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNKNOWN)) {
                Toast.makeText(WithdrawActivity.this, "SD卡不可用", Toast.LENGTH_LONG).show();
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // inSampleSize 2 halves each side, so a 4000x3000 photo decodes to 2000x1500, a
                // quarter of the pixels; this bitmap serves the preview, while the upload sends
                // the file.
                options.inSampleSize = 2;
                switch (requestCode) {
                    //拍照 返回图片
                    case TAKE_CARMERA:

                        bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                        //将图片上传到服务器
                        upLoad(file);
                        break;
                    case TAKE_GALLERY:
                        // A null result intent skips the gallery branch without any message.
                        if (data != null) {
                            //返回图片信息的Uri
                            Uri uri = data.getData();
                            Cursor c = getContentResolver().query(uri, null, null, null, null);
                            // Only the first row of the cursor is read, and its DATA column gives
                            // the file system path.
                            if (c.moveToNext()) {
                                String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                                file = new File(path);
                                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                                // saveMyBitmap writes the downsampled bitmap to a new file and
                                // points file at it; if the file cannot be opened, file keeps the
                                // picked path, and upLoad sends whichever file is current.
                                saveMyBitmap(bitmap, file.getName());
                                //将图片上传到服务器
                                upLoad(file);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * 将选中的照片上传到服务器
     */
    private void upLoad(File myfile) {
        HttpUtils utils = new HttpUtils();
        String URL = MyApp.SERVER + "/api/uploadIdImg";
        RequestParams params = new RequestParams();
        // Passing a File as the body parameter makes xUtils send it as a multipart file part.
        params.addBodyParameter("imgData", myfile);
        utils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result.toString());
                    // The preview is set only when the server answers res "1", together with
                    // imgUrl.
                    if (json.getString("res").equals("1")) {
                        imgUrl = json.getString("imgUrl");
                        // Shows the bitmap field as it stands when the response arrives.
                        img_add_picture.setImageBitmap(bitmap);
                    } else {
                        Toast.makeText(WithdrawActivity.this, "图片上传失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    /**
     * 将图片压缩为JPEG并写入外部存储的新文件中
     */
    public void saveMyBitmap(Bitmap mBitmap, String bitName) {
        // Gets a new timestamped name in the external storage root.
        File out = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Returns before file changes, so the caller uploads the originally picked file.
            return;  //不能另存时上传原图
        }
        // file is switched only after the stream opened, so the upload uses the rewritten copy.
        file = out;
        // Writes JPEG at quality 100 from the already downsampled bitmap.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Closing sits in its own try, so a failed flush still leads to a close attempt.
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
