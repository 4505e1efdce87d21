/*
 * Keeps the signed-in account's profile in a private preferences file named "myapp" for the app's
 * process. Each string setter writes through to that file with a synchronous commit, and most also
 * copy the value into a field. Getters reread the file on every call, so the fields only cache the
 * last read or write. setinitial fills the stored fields with fixed literals, and clearShared
 * empties the file. The header Bitmap and the image list live only in memory and are not
 * persisted.
 */
package com.ph.gzdc.dcph.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.ph.gzdc.dcph.sell_client.photopicker.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class MyApp extends Application {
    /** The backend's base URL: system property dcph.server, by default the production host. */
    public static final String SERVER = System.getProperty("dcph.server", "http://203.0.113.10");
    private  String WXcode;
    private   String access_token;
    private  String refresh_token;
    private  String openid;
    private  String fid;
    private  String fsupplierid;
    private  String fusername;
    private  String phonenum;
    private  String fheadImg;
    private  String fsex;
    private  String ftotal;
    private  String fscore;

    /**
     * Reads the stored "Tuijianma" value on each call; an empty string comes back if it was never
     * set or the file was cleared.
     */
    public String getTuijianma() {
        tuijianma=getmyappSharedPreferences("Tuijianma");
        return tuijianma;
    }

    public void setTuijianma(String tuijianma) {
        setSharedPreferences("Tuijianma",tuijianma);
        this.tuijianma = tuijianma;
    }

    private  String tuijianma;
    private  String faddress;
    private  String fsupplierName;
    private  String frealName;
    private  String flogo;
    private boolean isadmin;

    private Boolean isuser;
    private Boolean isseller;
    /**
     * Held only in memory: it is lost when the process dies and is not affected by clearShared.
     */
    private List<ImageItem> mDataList=new ArrayList<>();
    private int newsversion;

    public Bitmap getmHeardImage() {
        return mHeardImage;
    }

    public void setmHeardImage(Bitmap mHeardImage) {
        this.mHeardImage = mHeardImage;
    }

    /**
     * In memory only; nothing here saves it to preferences or resets it.
     */
    private Bitmap mHeardImage;
    private String topUpCount;
    /**
     * 充值金额
     * @return
     */
    public String getTopUpCount() {
        // Reread from the "topUpCount" key on each call, so a value written by any setter instance
        // is seen at once.
        topUpCount=getmyappSharedPreferences("topUpCount");
        return topUpCount;
    }

    public void setTopUpCount(String topUpCount) {
        setSharedPreferences("topUpCount",topUpCount);
        this.topUpCount = topUpCount;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }
/**
 * Writes a fixed literal into each of the sixteen string keys and sets isuser to true and isseller
 * to false, one commit per setter, so eighteen synchronous writes. It does not touch Tuijianma,
 * topUpCount, isadmin or newsversion.
 */
public void setinitial(){

    setWXcode("Logincode");
    setAccess_token("access_token");
    setRefresh_token("refresh_token");
    setOpenid("openid");
    setFid("fid");
    setFsupplierid("fsupplierid");
    setFusername("fusername");
    setPhonenum("fphone");
    setFsex("fsex");
    setFscore("fscore");
    setFtotal("ftotal");
    setFheadImg("fheadImg");
    setSfaddress("faddress");
    setSfsupplierName("fsupplierName");
    setSfrealName("frealName");
    setSflogo("flogo");
    setisuser(true);
    setiseller(false);
}
    public void clearShared(){
        // Removes every key in "myapp". Afterwards getters return their read defaults: "" for
        // strings, true for isuser and isadmin, false for isseller and 0 for newsversion. The
        // in-memory fields, Bitmap and image list keep their old values until the next getter
        // call.
        SharedPreferences SharedPreferencesinfo = getSharedPreferences("myapp", MODE_PRIVATE);
        SharedPreferences.Editor editor = SharedPreferencesinfo.edit();
        editor.clear();
        editor.commit();
    }

    public String getWxcode() {
        WXcode =getmyappSharedPreferences("WXcode");
        return WXcode;
    }

    /**
     * 传入的 参数 是 存储时候的key
     * @param key
     * @return
     */
    private String getmyappSharedPreferences(String key){
        // A missing key yields "" rather than null. Passing null to putString removes the key, so
        // a value set to null also reads back as "".
        SharedPreferences preferences = getSharedPreferences("myapp", MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    public void setWXcode(String WXcode) {
        setSharedPreferences("WXcode",WXcode);
        this.WXcode = WXcode;
    }

    /**
     * 存储信息到 共享App 里
     * @param key
     * @param value
     */
    private void setSharedPreferences(String key,String value){
        // Every string setter goes through here. commit writes to disk on the calling thread and
        // returns only after the write has finished.
        SharedPreferences SharedPreferencesinfo = getSharedPreferences("myapp", MODE_PRIVATE);
        SharedPreferences.Editor editor = SharedPreferencesinfo.edit();
        editor.putString(key,value);
        editor.commit();
    }

    public String getAccess_token() {
        access_token =getmyappSharedPreferences("Access_token");
        return access_token;
    }



    public void setAccess_token(String Access_token) {
        setSharedPreferences("Access_token",Access_token);
        access_token = Access_token;
    }

    public String getRefresh_token() {
        refresh_token =getmyappSharedPreferences("refresh_token");
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        setSharedPreferences("refresh_token",refresh_token);
        this.refresh_token = refresh_token;
    }

    public String getOpenid() {
        openid =getmyappSharedPreferences("openid");
        return openid;
    }

    public void setOpenid(String openid) {
        setSharedPreferences("openid",openid);
        this.openid = openid;
    }

    public void setFsex(String  fsex) {
        setSharedPreferences("fsex",fsex);
        this.fsex = fsex;
    }

    public String getFtotal() {
        ftotal=getmyappSharedPreferences("ftotal");
        return ftotal;
    }

    public void setFtotal(String ftotal) {
        // A null total is stored as "0.0", so getFtotal then returns "0.0" rather than "". The
        // field is not assigned here; the getter refreshes it from the file.
        setSharedPreferences("ftotal",ftotal==null?"0.0":ftotal);
    }

    public String getFscore() {
        fscore=getmyappSharedPreferences("fscore");
        return fscore;
    }

    public void setFscore(String fscore) {
        // Only the stored value changes here; getFscore picks it up on its next call. A null score
        // removes the key, so the getter returns "".
        setSharedPreferences("fscore",fscore);
    }



    public void setFid(String fid) {
        setSharedPreferences("fid",fid);
        this.fid = fid;
    }
    public void setFusername(String fusername) {
        setSharedPreferences("fusername",fusername);
        this.fusername = fusername;
    }

    public void setPhonenum(String phonenum) {
        setSharedPreferences("phonenum",phonenum);
        this.phonenum = phonenum;
    }

    public void setFheadImg(String fheadImg) {
        setSharedPreferences("fheadImg",fheadImg);
        this.fheadImg = fheadImg;
    }



    public String getFsex() {
         fsex=getmyappSharedPreferences("fsex");
        return fsex;
    }

    public String getFid() {
         fid=getmyappSharedPreferences("fid");
        return fid;
    }

    public String getFsupplierid() {
         fsupplierid=getmyappSharedPreferences("fsupplierid");
        return fsupplierid;
    }

    public String getFusername() {
        fusername=getmyappSharedPreferences("fusername");
        return fusername;
    }

    public String getPhonenum() {
        phonenum=getmyappSharedPreferences("phonenum");
        return phonenum;
    }

    public String getFheadImg() {
       fheadImg=getmyappSharedPreferences("fheadImg");
        return fheadImg;
    }

    public void setSfaddress(String faddress) {
        setSharedPreferences("faddress",faddress);
        this.faddress = faddress;
    }

    public void setSfsupplierName(String fsupplierName) {
        setSharedPreferences("fsupplierName",fsupplierName);
        this.fsupplierName = fsupplierName;
    }

    public void setSfrealName(String frealName) {
        setSharedPreferences("frealName",frealName);
        this.frealName = frealName;
    }

    public void setSflogo(String flogo) {
        setSharedPreferences("flogo",flogo);
        this.flogo = flogo;
    }

    public String getSfaddress() {
        faddress=getmyappSharedPreferences("faddress");
        return faddress;
    }

    public String getSfsupplierName() {
        fsupplierName=getmyappSharedPreferences("fsupplierName");
        return fsupplierName;
    }

    public String getSfrealName() {
        frealName=getmyappSharedPreferences("frealName");
        return frealName;
    }

    public String getSflogo() {
        flogo=getmyappSharedPreferences("flogo");
        return flogo;
    }

    public void setisuser(boolean isuser) {
        // Boolean flags bypass setSharedPreferences because they use putBoolean, but they are
        // written to the same "myapp" file with commit.
        SharedPreferences SharedPreferencesinfo = getSharedPreferences("myapp", MODE_PRIVATE);
        SharedPreferences.Editor editor = SharedPreferencesinfo.edit();
        editor.putBoolean("isuser",isuser);
        editor.commit();
        this.isuser = isuser;
    }
    public void setiseller(boolean isseller) {
        SharedPreferences SharedPreferencesinfo = getSharedPreferences("myapp", MODE_PRIVATE);
        SharedPreferences.Editor editor = SharedPreferencesinfo.edit();
        editor.putBoolean("isseller",isseller);
        editor.commit();
        this.isseller = isseller;
    }


    public Boolean getIsuser() {
        SharedPreferences preferences = getSharedPreferences("myapp", MODE_PRIVATE);
        // Defaults to true when the key is absent, for example right after clearShared.
        isuser= preferences.getBoolean("isuser", true);
        return isuser;
    }
    public Boolean getIsseller() {
        SharedPreferences preferences = getSharedPreferences("myapp", MODE_PRIVATE);
        // Defaults to false when absent, the reverse of isuser.
        isseller= preferences.getBoolean("isseller", false);
        return isseller;
    }

    public void setFsupplierid(String fsupplierid) {
        setSharedPreferences("fsupplierid",fsupplierid);
        this.fsupplierid = fsupplierid;
    }

    public void setnewsversion(int newsversion) {
        SharedPreferences SharedPreferencesinfo = getSharedPreferences("myapp", MODE_PRIVATE);
        SharedPreferences.Editor editor = SharedPreferencesinfo.edit();
        editor.putInt("newsversion",newsversion);
        editor.commit();
        this.newsversion = newsversion;
    }

    public int getNewsversion() {
        SharedPreferences preferences = getSharedPreferences("myapp", MODE_PRIVATE);
        // Reads 0 when no version has been stored yet.
        newsversion= preferences.getInt("newsversion", 0);
        return newsversion;
    }

    public void setisadmin(boolean isadmin) {
        SharedPreferences SharedPreferencesinfo = getSharedPreferences("myapp", MODE_PRIVATE);
        SharedPreferences.Editor editor = SharedPreferencesinfo.edit();
        editor.putBoolean("isadmin",isadmin);
        editor.commit();
        this.isadmin = isadmin;
    }

    public Boolean getIsadmin() {
        SharedPreferences preferences = getSharedPreferences("myapp", MODE_PRIVATE);
        // Defaults to true when absent, so a cleared file reports admin until setisadmin(false) is
        // written.
        isadmin= preferences.getBoolean("isadmin", true);
        return isadmin;
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list are seen
     * through getmDataList.
     */
    public void setmDataList(List<ImageItem> mDataList) {
        this.mDataList = mDataList;
    }

    public List<ImageItem> getmDataList() {
        return mDataList;
    }
}
