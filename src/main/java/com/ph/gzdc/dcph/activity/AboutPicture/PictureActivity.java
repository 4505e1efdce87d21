/*
 * Takes a photo with the system camera from either of two buttons, each first gated on CAMERA and
 * WRITE_EXTERNAL_STORAGE through BaseActivity. The camera writes the full-size image to a temp
 * file in the public Pictures directory, kept in imageFile. onActivityResult picks a path by
 * request code. With 1001 the file goes to PictureCompressor with this activity as listener, and
 * onCompressEnd shows the output in img_picture. With 1002 compressImage returns a path that Glide
 * loads into img_pictureForCarch. imageFile is shared by capture and result, so it always refers
 * to the latest capture.
 */
package com.ph.gzdc.dcph.activity.AboutPicture;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ph.gzdc.dcph.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PictureActivity extends BaseActivity implements View.OnClickListener,PictureCompressor.CompressListener{

    /**
     * Each button uses its own request code, which alone decides the compression path in
     * onActivityResult.
     */
    private static final int CAMERA_REQUEST_CODE = 1001;
    private static final int CAMERA_REQUEST_CODE_CACHE = 1002;
    ImageView img_picture;
    Button bt_tackCamera;
    ImageView img_pictureForCarch;
    Button bt_tackCameraForCarch;
    /**
     * Set when a capture starts and read when its result returns.
     */
    private File imageFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        onInitView();
    }
    /**
     * Must run after setContentView, since it looks the views up in that layout.
     */
    protected void onInitView(){
        img_picture = (ImageView) findViewById(R.id.img_picture);
        bt_tackCamera = (Button) findViewById(R.id.bt_tackCamera);
        img_pictureForCarch = (ImageView) findViewById(R.id.img_pictureForCarch);
        bt_tackCameraForCarch = (Button) findViewById(R.id.bt_tackCameraForCarch);
        bt_tackCamera.setOnClickListener(this);
        bt_tackCameraForCarch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_tackCamera:
                // The callback runs either at once or after the user grants both permissions.
                perssionCheckAndDo(new MyCallBack() {
                    @Override
                    public void callback() {
                        TackPictureFormCarmera(CAMERA_REQUEST_CODE);
                    }
                },Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                //启动相机调取方法
                break;
            case R.id.bt_tackCameraForCarch:
                perssionCheckAndDo(new MyCallBack() {
                    @Override
                    public void callback() {
                        TackPictureFormCarmera(CAMERA_REQUEST_CODE_CACHE);
                    }
                },Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                //启动相机调取方法
                break;
        }

    }


    /**
     * Builds the capture intent and names the output file: createTempFile adds random characters
     * between the timestamp prefix (pattern yyyyMMddHHmmss plus "_") and ".jpg".
     */
    private void TackPictureFormCarmera(int requestCode) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //定义文件名称
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String fileName = timeStamp + "_";
        File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Cleared first so the field never keeps an earlier capture's file.
        imageFile = null;
        try {
            imageFile = File.createTempFile(fileName, ".jpg", fileDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With EXTRA_OUTPUT the camera saves the full image to this file, which is why the
        // returned Intent data is not read.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        startActivityForResult(intent, requestCode);

    }

    /**
     * 拍照和压缩后的结果回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures fall through and change nothing on screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_REQUEST_CODE) {

                // The result comes back through onCompressStart and onCompressEnd below, because
                // this activity is passed as the listener.
                PictureCompressor.getInstance(this).withListener(this).starCompress(Uri.fromFile(imageFile).toString(),300,400,100);
            } else if (requestCode == CAMERA_REQUEST_CODE_CACHE) {
                    // This path uses the returned output path directly instead of a listener.
                    String path = PictureCompressor.getInstance(this).compressImage(Uri.fromFile(imageFile).toString(),150,200,100);
                    Glide.with(this).load(path).into(img_pictureForCarch);
            }
        }
    }

    @Override
    public void onCompressStart() {
        Log.d("devlog", "onCompressStart is run");

    }

    @Override
    public void onCompressEnd(PictureCompressor.CompressResult result) {
        Log.d("devlog", "onCompressEnd is run");
        // The bitmap is shown only when the status is not 1; a decode IOException is only logged.
        if(result.getStatus() != 1){
            File file = new File(result.getOutPath());
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),Uri.fromFile(file));
                img_picture.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
