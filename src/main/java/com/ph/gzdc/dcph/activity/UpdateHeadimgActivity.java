/*
 * Lets the user replace an avatar, or a merchant logo when the app state marks a non-user, with an
 * image from the gallery or the camera, then previews and uploads it by POST. The user-or-merchant
 * choice is read once in onCreate into isuser. It steers the title, which current image is loaded,
 * the upload URL and which MyApp field receives the returned name. Picking an image sets two
 * shared fields: bitmap, which gates the upload button, and file, which is the file actually sent.
 * A successful upload stores the new image name in MyApp and closes the screen.
 */
package com.ph.gzdc.dcph.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.ph.gzdc.dcph.utils.AppManager;
import com.ph.gzdc.dcph.utils.LogUtils;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.view.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHeadimgActivity extends AppCompatActivity implements View.OnClickListener{
    private CircleImageView mFace;
    private TextView mupload;
    private Button mcamera,mgallery;
    /**
     * Default upload target, named from the time the activity was created; an upload needs a
     * non-null bitmap, and the gallery and camera paths both reassign this before setting bitmap.
     */
    private File file  = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
    private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2;// 相册
    private static final int PHOTO_REQUEST_CUT = 3;// 剪切
    /**
     * Fixed name in the external storage root that the camera writes to; each capture overwrites
     * the previous one.
     */
    private static final String PHOTO_FILE_NAME = "temp_photo.jpg";
    private File tempFile;
    private Bitmap bitmap;
    private ProgressDialog progressDialog;
    private MyApp myApp;
    /**
     * Boxed flag copied from MyApp and unboxed in several branches, so the app state must hold a
     * value before this screen opens.
     */
    private Boolean isuser;
    /**
     * Builds a name in the form yyyyMMdd_HHmmss followed by .png; two calls within the same second
     * return the same name, so a later save overwrites the earlier file.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sdf.format(date) + ".png";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the AppManager stack it joined in onCreate.
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity_update_headimg);
        AppManager.getAppManager().addActivity(this);
        myApp = (MyApp)getApplication();
        isuser = myApp.getIsuser();
        init();
        // init must run first, because initevent attaches listeners to views that init looks up.
        initevent();
    }

    private void initevent() {
        mcamera.setOnClickListener(this);
        mgallery.setOnClickListener(this);
        mupload.setOnClickListener(this);
    }

    private void init() {
        TextView tv = (TextView) findViewById(R.id.back_txt);
        tv.setVisibility(View.VISIBLE);
        if (isuser){
            tv.setText("更改个人头像");
        }else {
            tv.setText("更改商户logo");
        }
        ImageView backbtn = (ImageView) findViewById(R.id.back_img);
        backbtn.setImageResource(R.drawable.icon_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mupload = (TextView) findViewById(R.id.title_tv_right);
        mupload.setVisibility(View.VISIBLE);
        mupload.setText("上传");
        mFace = (CircleImageView) findViewById(R.id.buy_id_update_civ);
        //加载头像
        if (isuser){
            // Skips the network load when the stored name equals either literal shown, leaving the
            // layout's own image; the logo branch additionally guards against null.
            if (!myApp.getFheadImg().equals("fheadImg") && !myApp.getFheadImg().equals("null")){
                String imageUrl = MyApp.SERVER + "/uploadImg/vip/"+myApp.getFheadImg();
                LogUtils.i("imageUrl", imageUrl);
                // Glide shows the default drawable until the download finishes.
                Glide.with(getBaseContext()).load(imageUrl).placeholder(R.drawable.touxiang).into(mFace);
            }
        }else {
            if (myApp.getSflogo() != null && !myApp.getSflogo().equals("flogo") && !myApp.getSflogo().equals("null")){
                String imageUrl = MyApp.SERVER + "/uploadImg/vip/"+myApp.getSflogo();
                LogUtils.i("logoUrl", imageUrl);
                Glide.with(getBaseContext()).load(imageUrl).placeholder(R.drawable.touxiang).into(mFace);
            }
        }
        mcamera = (Button) findViewById(R.id.buy_id_update_camera);
        mgallery = (Button) findViewById(R.id.buy_id_update_gallery);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在上传...");
    }

    /**
     * 从相册中获取图片
     */
    public void gallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");//相片类型
        startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
    }
    /**
     * 拍照
     */
    public void camera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断存储卡是否可以用，可用进行存储
        if (hasSdcard()) {
            // With storage mounted, the camera writes the full image to PHOTO_FILE_NAME; without
            // it, no output file is requested, yet onActivityResult still reads that path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                    .getExternalStorageDirectory(), PHOTO_FILE_NAME)));
        }
        startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture changes nothing, so bitmap and file keep their earlier
        // values.
        if (resultCode == Activity.RESULT_OK) {

            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_UNKNOWN)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // Sample size 2 halves width and height; for example, a 4000x3000 photo decodes to
                // 2000x1500, a quarter of the pixels.
                options.inSampleSize = 2;
                if (requestCode == PHOTO_REQUEST_GALLERY) {
                    if (data == null) {
                        return;
                    }
                    // 获取返回的数据，这里是android自定义的Uri地址
                    Uri uri = data.getData();
                    // 获取选择照片的数据视图
                    Cursor c = getContentResolver().query(uri, null, null, null, null);
                    // Only the first row is read, and the image path comes from its DATA column.
                    if (c.moveToNext()) {
                        // 从数据视图中获取已选择图片的路径
                        String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                        // 将图片显示到界面上
                        file = new File(path);
                        bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                        if (bitmap != null) {
                            // The downsampled bitmap is written out again, so the smaller copy is
                            // uploaded instead of the picked original.
                            saveMyBitmap(bitmap,file.getName());
                        }
                        mFace.setImageBitmap(bitmap);
                    }
                    c.close();
                } else if (requestCode == PHOTO_REQUEST_CAMERA) {
                    // Camera results are read from the fixed file rather than the intent data, and
                    // that full-size file is what gets uploaded; only the preview is downsampled.
                    file = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
                    bitmap = BitmapFactory.decodeFile(file.getPath(),options);
                    mFace.setImageBitmap(bitmap);
                }

                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Toast.makeText(this, "SD卡不可用", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
    /**
     * Sends the current file as imgData to either the avatar endpoint with userId or the logo
     * endpoint with supplierId, depending on isuser.
     */
    private void upLoad() {
        HttpUtils utils = new HttpUtils();
        RequestParams params = new RequestParams();
        String URL;
        if (isuser){
            URL = MyApp.SERVER + "/api/uploadHeadImg";
            params.addBodyParameter("userId", myApp.getFid());
        }else {
            URL = MyApp.SERVER + "/api/uploadSupplierLogo";
            params.addBodyParameter("supplierId",myApp.getFsupplierid());
            LogUtils.i("fssssssssssssid",myApp.getFsupplierid());
        }
        params.addBodyParameter("imgData", file);
        progressDialog.show();
        utils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(responseInfo.result.toString());
                    // res "1" means success; the returned imgUrl replaces the stored name, so
                    // other screens reading MyApp pick up the new image, and then the screen
                    // closes.
                    if (json.getString("res").equals("1")){
                        if (isuser){
                            myApp.setFheadImg(json.getString("imgUrl"));
                        }else {
                            myApp.setSflogo(json.getString("imgUrl"));
                        }
                        finish();
                    }else {
                        // On rejection the preview resets to the default drawable, but bitmap
                        // stays set, so the upload button still works for a retry.
                        mFace.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.touxiang));
                        Toast.makeText(UpdateHeadimgActivity.this,"图片上传失败",Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                progressDialog.dismiss();
                Toast.makeText(UpdateHeadimgActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Writes the bitmap as JPEG to a new timestamped file in external storage and points file at
     * it, so the upload uses this copy.
     */
    public void saveMyBitmap(Bitmap mBitmap,String bitName)  {
        File out = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;//存储不可写：上传所选的原图
        }
        // Reassigned only after the output stream has opened.
        file = out;
        // Quality 100 keeps full JPEG quality; the size reduction comes from the earlier
        // inSampleSize decode.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断sdcard是否被挂载
     */
    private boolean hasSdcard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buy_id_update_gallery:
                gallery();
                break;
            case R.id.buy_id_update_camera:
                camera();
                break;
            case R.id.title_tv_right:
                // Both image sources set bitmap, so uploading is blocked until an image has been
                // chosen, and also when decoding the chosen file returned null.
                if (bitmap == null)
                    Toast.makeText(UpdateHeadimgActivity.this,"未选择照片，无法上传",Toast.LENGTH_LONG).show();
                else
                    upLoad();
                break;
        }
    }
}
