/*
 * Runs each account flow on real screens under Robolectric. It types into fields, clicks views and
 * waits for toasts or the next started screen. It then checks two places: the rows of the server's
 * store and the session fields of the MyApp application object. Every login goes through
 * AppStartTest.typeLogin, which resets MyApp first, so each test starts logged out. Store reads
 * take the store's lock. Gallery.picture and the toast shadow are shared static state that a test
 * sets or resets before the step that reads them.
 */
package com.ph.gzdc.dcph;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.lidroid.xutils.http.RequestParams;
import com.ph.gzdc.dcph.activity.ForgetPasswordActivity;
import com.ph.gzdc.dcph.activity.LoginActivity;
import com.ph.gzdc.dcph.activity.NewUserActivity;
import com.ph.gzdc.dcph.activity.RegisterActivity;
import com.ph.gzdc.dcph.activity.UpdateHeadimgActivity;
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.buy_client.activity.ApplySupplierActivity;
import com.ph.gzdc.dcph.buy_client.activity.UpdatePasswordActivity;
import com.ph.gzdc.dcph.buy_client.activity.UserinfoActivity;
import com.ph.gzdc.dcph.sell_client.SellMainActivity;
import com.ph.gzdc.dcph.sell_client.activity.SupplierinfoActivity;
import com.ph.gzdc.dcph.utils.MyApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 4, the account jobs, from the launcher through the app's screens against the stub server:
 * log in, register, forgotten password, new user, profile, head image and logo, password, apply.
 */
public class AccountTest extends AppTest {

    @Test
    public void salespersonLogsInAndTheShareRowsSendNothing() throws Exception {
        // This seeded phone opens the buyer screen, but MyApp marks the account as a seller with
        // fid 4.
        BuyMainActivity main = login("13800000004", "123456", BuyMainActivity.class);
        assertTrue(app(main).getIsseller());
        assertEquals("4", app(main).getFid());
        // Index 3 is the fourth bottom tab, which holds the user's page and its share row.
        tab(main, 3);
        assertEquals("销售员TJ0004", text(main, R.id.buy_id_myfragment_username));
        View share = main.findViewById(R.id.buy_id_dcphUser_share_layout);
        assertEquals(View.VISIBLE, share.getVisibility());
        // Tapping the share row opens a popup. Its WeChat entry must close the popup without
        // starting any screen or finishing this one.
        share.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.id_dcphGoodsDetail_popwindow_share_weixin).performClick();
        // waitFor polls the condition until the popup is dismissed.
        waitFor("share", () -> !popup.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void anUnknownPhoneMakesANewAccount() throws Exception {
        // A phone with no account lands on NewUserActivity instead of a main screen, and the form
        // repeats that phone.
        NewUserActivity form = login("13900000001", "12345678", NewUserActivity.class);
        type(form, R.id.id_register_username, "新用户", R.id.id_register_password, "12345678",
                R.id.id_register_password2, "12345678", R.id.id_register_phonenumber, "13900000001");
        click(form, R.id.id_register_Rbtn_woman);
        click(form, R.id.id_register_button);
        // Logging out through the profile ends this session before the same phone logs in again
        // below.
        logOut(profile(follow(form, BuyMainActivity.class)).get());
        JSONObject v = row("vips", "fphone", "13900000001");
        assertEquals("新用户", v.getString("fuserName"));
        assertEquals("女", v.getString("fsex"));
        assertEquals("openid", v.getString("fopenId"));
        // Logging in again with the new password must give MyApp the fid of the row just created.
        assertEquals(v.getString("fid"), app(login("13900000001", "12345678", BuyMainActivity.class)).getFid());
    }

    @Test
    public void registerWithTheSmsCodeThenLogIn() throws Exception {
        // Registration is opened from the launcher. The SMS code is read back from the server's
        // sms table with code().
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.id_register_button);
        RegisterActivity form = follow(login, RegisterActivity.class);
        type(form, R.id.id_register_username, "小红", R.id.id_register_password, "abcdef",
                R.id.id_register_password2, "abcdef", R.id.id_register_phonenumber, "13900000002");
        click(form, R.id.id_register_getCode);
        waitToast("短信获取成功，请注意查收！");
        // code() returns the six digits of the latest SMS sent to this phone.
        type(form, R.id.ed_register_phonecode, code("13900000002"));
        click(form, R.id.id_register_button);
        logOut(profile(follow(form, BuyMainActivity.class)).get());
        assertEquals("小红", row("vips", "fphone", "13900000002").getString("fuserName"));
        assertEquals("小红", app(login("13900000002", "abcdef", BuyMainActivity.class)).getFusername());
    }

    @Test
    public void aForgottenPasswordIsResetBySms() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.id_register_forgetpwd);
        ForgetPasswordActivity form = follow(login, ForgetPasswordActivity.class);
        type(form, R.id.ed_forget_phonenum, "13800000001");
        click(form, R.id.bt_forget_getCode);
        waitToast("短信获取成功，请注意查收！");
        type(form, R.id.ed_forget_code, code("13800000001"));
        click(form, R.id.bt_forget_change);
        // The form finishing is the sign that the reset was accepted.
        waitFor("reset", form::isFinishing);
        // The reset sends a newer SMS to the phone, and code() reads the latest one. These digits
        // are therefore the new password, not the code typed above.
        String password = code("13800000001");
        // The old password must now be refused: the login screen answers and stays.
        assertStays(AppStartTest.typeLogin("13800000001", "123456"));
        login("13800000001", password, BuyMainActivity.class);
    }

    @Test
    public void profileShowsTheAccountAndEditsPhoneAndSex() throws Exception {
        ActivityController<UserinfoActivity> screen = profile();
        UserinfoActivity info = screen.get();
        // The checks look for newline-separated runs of the screen text, so each pair of values
        // must appear one after the other.
        String shown = screenText(info.getWindow().getDecorView());
        assertTrue(shown, shown.contains("王小明\n1\n") && shown.contains("13800000001\n男\n"));
        // the sex left as it is
        click(info, R.id.title_tv_right);
        // The first tap on the title's right button opens editing and the second saves; the phone
        // field is changed in between.
        type(info, R.id.buy_id_userinfo_phonenum_et, "13900000003");
        click(info, R.id.title_tv_right);
        waitToast("修改成功");
        assertEquals("13900000003", text(info, R.id.buy_id_userinfo_phonenum_text));
        assertEquals("男", text(info, R.id.buy_id_userinfo_sex_text));
        // The change must reach the store as well as the screen.
        assertEquals("13900000003", vip(1).getString("fphone"));
        // the sex changed
        click(info, R.id.title_tv_right);
        click(info, R.id.buy_id_userinfo_Rbtn_woman);
        // waitToast matches the latest toast, which still shows the text from the first save.
        // Clearing it lets the wait below see only the second save.
        ShadowToast.reset();
        click(info, R.id.title_tv_right);
        waitToast("修改成功");
        assertEquals("女", text(info, R.id.buy_id_userinfo_sex_text));
        assertEquals("女", vip(1).getString("fsex"));
        // back from another screen, it shows what was saved
        screen.pause().resume();
        assertEquals("13900000003", text(info, R.id.buy_id_userinfo_phonenum_text));
        assertEquals("女", text(info, R.id.buy_id_userinfo_sex_text));
    }

    @Test
    public void profileRefreshesFromTheServerAndLogsOut() throws Exception {
        UserinfoActivity info = profile().get();
        // The row is edited directly under the store's lock, as a change made elsewhere would be.
        synchronized (server.store()) {
            vip(1).put("fphone", "13900000004").put("fsex", "女");
        }
        info.onRefresh(); // what the pull gesture calls
        waitFor("refresh", () -> text(info, R.id.buy_id_userinfo_phonenum_text).equals("13900000004"));
        assertEquals("女", text(info, R.id.buy_id_userinfo_sex_text));
        // Logging out opens the login screen and finishes the profile.
        click(info, R.id.buy_id_userinfo_exit_btn);
        LoginActivity login = follow(info, LoginActivity.class);
        assertTrue(info.isFinishing());
        // After logout MyApp's fields hold these literal strings, not the account's values.
        assertEquals("fusername", app(login).getFusername());
        assertEquals("fid", app(login).getFid());
    }

    @Test
    public void headImageFromTheCameraIsUploadedAndShown() throws Exception {
        // open keeps the main screen's controller, so it can be resumed at the end to check its
        // avatar.
        ActivityController<BuyMainActivity> main = open(AppStartTest.typeLogin("13800000001", "123456"), BuyMainActivity.class);
        ActivityController<UserinfoActivity> info = profile(main.get());
        click(info.get(), R.id.buy_id_userinfo_head_layout);
        UpdateHeadimgActivity update = follow(info.get(), UpdateHeadimgActivity.class);
        // Storage is reported as mounted so the screen can hand the camera an output file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(update, R.id.buy_id_update_camera);
        Intent camera = shadowOf(update).getNextStartedActivityForResult().intent;
        // The camera writes to EXTRA_OUTPUT, so the test puts the picture at that path and returns
        // an empty result intent.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picture(0x2E7D32, 64, 48).toPath(), Paths.get(output.getPath()));
        shadowOf(update).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The title's right button starts the upload, and the screen finishes once it succeeds.
        click(update, R.id.title_tv_right);
        waitFor("upload", update::isFinishing);
        // MyApp's head image must match what the server stored for vip 1.
        assertEquals(vip(1).getString("fheadImg"), app(update).getFheadImg());
        // Resuming the profile reloads the image, and waitShown checks its centre pixel against
        // the colour.
        info.pause().resume();
        waitShown(info.get(), R.id.buy_id_userinfo_photo, 0x2E7D32);
        click(info.get(), R.id.back_img);
        main.pause().resume();
        waitShown(main.get(), R.id.buy_id_myframent_civ, 0x2E7D32);
    }

    @Test
    public void supplierLogoFromTheGalleryIsUploadedAndShown() throws Exception {
        // The seeded supplier phone opens the seller main screen. The same UpdateHeadimgActivity
        // serves for the logo, under its own title.
        ActivityController<SellMainActivity> main = open(AppStartTest.typeLogin("13800000002", "123456"), SellMainActivity.class);
        SupplierinfoActivity info = supplierProfile(main.get());
        click(info, R.id.sell_id_supplierinfo_head_layout);
        UpdateHeadimgActivity update = follow(info, UpdateHeadimgActivity.class);
        assertEquals("更改商户logo", text(update, R.id.back_txt));
        click(update, R.id.buy_id_update_gallery);
        Intent gallery = shadowOf(update).getNextStartedActivityForResult().intent;
        // 128x96 halved is 64x48, the size picture() notes as shown unscaled.
        Gallery.picture = picture(0x1565C0, 128, 96); // read at half size
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The result carries only the content URI; its file path comes from the DATA column the
        // provider returns.
        shadowOf(update).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        click(update, R.id.title_tv_right);
        waitFor("upload", update::isFinishing);
        // The logo in MyApp must equal the head image stored on vip 2.
        assertEquals(vip(2).getString("fheadImg"), app(update).getSflogo());
        click(info, R.id.back_img);
        main.pause().resume();
        waitShown(main.get(), R.id.sell_id_myframent_civ, 0x1565C0);
    }

    @Test
    public void aGalleryFileThatIsNoPictureOrCannotBeCopiedDoesNotCloseTheScreen() throws Exception {
        ActivityController<UserinfoActivity> info = profile();
        click(info.get(), R.id.buy_id_userinfo_head_layout);
        UpdateHeadimgActivity update = follow(info.get(), UpdateHeadimgActivity.class);
        Robolectric.setupContentProvider(Gallery.class, "media");
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        Gallery.picture = File.createTempFile("note", ".jpg"); // no picture in it
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decoded as a phone does: no bitmap
        click(update, R.id.buy_id_update_gallery);
        shadowOf(update).receiveResult(shadowOf(update).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        // With no decodable picture, tapping upload only shows a toast and the screen stays open.
        click(update, R.id.title_tv_right);
        assertEquals("未选择照片，无法上传", ShadowToast.getTextOfLatestToast());
        // a picture, and no storage to write its smaller copy to: the picture itself is uploaded
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Gallery.picture.getPath(), "sdcard"));
        Gallery.picture = picture(0x6A1B9A, 64, 48);
        click(update, R.id.buy_id_update_gallery);
        shadowOf(update).receiveResult(shadowOf(update).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        click(update, R.id.title_tv_right);
        waitFor("upload", update::isFinishing);
        // The resumed profile must show the uploaded picture's colour.
        info.pause().resume();
        waitShown(info.get(), R.id.buy_id_userinfo_photo, 0x6A1B9A);
    }

    @Test
    public void supplierProfileRefreshesTheLogoAndLogsOut() throws Exception {
        SupplierinfoActivity info = supplierProfile(login("13800000002", "123456", SellMainActivity.class));
        String shown = screenText(info.getWindow().getDecorView());
        // Each value must end a line of the screen text, so a value found only inside a longer
        // line fails.
        for (String s : new String[]{"李供应", "广州拼衣坊", "李明", "1", "13800000002", "女", "广州市白云区三元里大道1号"}) {
            assertTrue(shown, shown.contains(s + "\n"));
        }
        // the logo changed from another phone
        RequestParams upload = new RequestParams();
        // Built with xUtils' RequestParams and written over a plain HttpURLConnection. The content
        // type is taken from the params, so its boundary matches the body.
        upload.addBodyParameter("supplierId", "1");
        upload.addBodyParameter("imgData", picture(0xC62828, 64, 48));
        HttpURLConnection post = (HttpURLConnection) new URL(MyApp.SERVER + "/api/uploadSupplierLogo").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", upload.getContentType());
        upload.writeTo(post.getOutputStream());
        // 200 means the server accepted the new logo.
        assertEquals(200, post.getResponseCode());
        info.onRefresh(); // what the pull gesture calls
        waitShown(info, R.id.sell_id_supplierinfo_photo, 0xC62828);
        assertEquals(vip(2).getString("fheadImg"), app(info).getSflogo());
        click(info, R.id.sell_id_supplierinfo_exit_btn);
        // Logging out leaves this literal string as the supplier id.
        assertEquals("fsupplierid", app(follow(info, LoginActivity.class)).getFsupplierid());
    }

    @Test
    public void changeThePasswordOnlyWithTheOldOne() throws Exception {
        UserinfoActivity info = profile().get();
        click(info, R.id.buy_id_userinfo_updatepassword_btn);
        UpdatePasswordActivity form = follow(info, UpdatePasswordActivity.class);
        // 111111 is not the account's password, so the change is refused and the form stays.
        type(form, R.id.buy_id_update_oldpassword, "111111", R.id.buy_id_update_newpassword, "654321",
                R.id.buy_id_update_newpasswordagain, "654321");
        click(form, R.id.buy_id_update_button);
        waitToast("原密码错误");
        assertFalse(form.isFinishing());
        // Only the old-password field is retyped; the new passwords stay as typed.
        type(form, R.id.buy_id_update_oldpassword, "123456");
        click(form, R.id.buy_id_update_button);
        waitToast("密码修改成功");
        assertTrue(form.isFinishing());
        logOut(info);
        // After the change the old password fails and the new one logs in.
        assertStays(AppStartTest.typeLogin("13800000001", "123456"));
        login("13800000001", "654321", BuyMainActivity.class);
    }

    @Test
    public void applyToBeASupplierThenLogInAsIt() throws Exception {
        BuyMainActivity main = login("13800000001", "123456", BuyMainActivity.class);
        tab(main, 3);
        click(main, R.id.buy_id_dcphUser_supplier_layout);
        ApplySupplierActivity form = follow(main, ApplySupplierActivity.class);
        type(form, R.id.buy_id_apply_suppliername, "小明童装", R.id.buy_id_apply_truename, "王小明",
                R.id.buy_id_apply_phonenumber, "13900000005", R.id.buy_id_apply_address, "广州市天河路100号",
                R.id.buy_id_apply_email, "xm@example.com", R.id.buy_id_apply_password, "supply1");
        click(form, R.id.buy_id_apply_button);
        waitFor("apply", form::isFinishing);
        JSONObject supplier = row("suppliers", "fphone", "13900000005");
        // The application links the new supplier row to vip 1, the buyer who applied.
        assertEquals(1, supplier.getInt("fvipId"));
        // The buyer logs out first, then logs in with the supplier's phone and password.
        logOut(profile(main).get());
        SellMainActivity sell = login("13900000005", "supply1", SellMainActivity.class);
        assertEquals(supplier.getString("fid"), app(sell).getFsupplierid());
    }

    @Test
    public void applyToBeASellerTwice() throws Exception {
        BuyMainActivity main = login("13800000001", "123456", BuyMainActivity.class);
        tab(main, 3);
        click(main, R.id.buy_id_dcphUser_seller_layout);
        waitToast("申请已提交，请等待审核");
        // A second tap is answered with the under-review toast instead of a new application.
        click(main, R.id.buy_id_dcphUser_seller_layout);
        waitToast("您的申请正在审核中，请耐心等待");
        assertTrue(vip(1).has("fsellerApplyTime"));
    }

    @Test
    public void shortOrWrongPasswordsInvalidPhonesAndWrongCodesAreRefused() throws Exception {
        // A five-character password is refused on the screen itself, with a toast and no progress
        // dialog.
        AppStartTest.typeLogin("13800000001", "12345");
        assertEquals("密码长度不正确", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // A wrong six-character password gets an answer, yet the screen stays and MyApp keeps the
        // literal fid.
        LoginActivity login = AppStartTest.typeLogin("13800000001", "654321");
        assertStays(login);
        assertEquals("fid", app(login).getFid());

        // The same login screen is reused to open registration and, later, the password reset.
        click(login, R.id.id_register_button);
        RegisterActivity register = follow(login, RegisterActivity.class);
        // Seven digits are refused before any SMS is requested.
        type(register, R.id.id_register_phonenumber, "1390000");
        click(register, R.id.id_register_getCode);
        assertEquals("请输入11位的手机号", ShadowToast.getTextOfLatestToast());
        type(register, R.id.id_register_username, "小红", R.id.id_register_password, "abcdef",
                R.id.id_register_password2, "abcdef", R.id.id_register_phonenumber, "13900000002");
        click(register, R.id.id_register_getCode);
        waitToast("短信获取成功，请注意查收！");
        // notCode gives six digits that differ from the real code.
        type(register, R.id.ed_register_phonecode, notCode("13900000002"));
        click(register, R.id.id_register_button);
        waitToast("验证码错误");
        // No account row is created and no screen opens.
        assertNull(row("vips", "fphone", "13900000002"));
        assertNull(shadowOf(register).getNextStartedActivity());

        click(login, R.id.id_register_forgetpwd);
        ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);
        type(forget, R.id.ed_forget_phonenum, "13800000001");
        click(forget, R.id.bt_forget_getCode);
        waitToast("短信获取成功，请注意查收！");
        type(forget, R.id.ed_forget_code, notCode("13800000001"));
        click(forget, R.id.bt_forget_change);
        waitToast("验证码错误");
        assertFalse(forget.isFinishing());
    }

    // ---- helpers

    /** The phone's gallery: one picture, whose file the test sets. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every query, which reads it each time; a test sets it before the screen
         * queries the picked URI.
         */
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the URI, projection or selection, the cursor has one row holding the
            // picture's path in the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }

        /**
         * The other operations do nothing. onCreate returns true so the provider counts as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Types the credentials on a fresh launcher and returns the next screen, which must be of
     * class next.
     */
    private static <T extends Activity> T login(String phone, String password, Class<T> next) throws Exception {
        return follow(AppStartTest.typeLogin(phone, password), next);
    }

    /**
     * The application object cast to MyApp, where the session fields live.
     */
    private static MyApp app(Activity screen) {
        return (MyApp) screen.getApplication();
    }

    /** The buyer logged in, on the User tab, taps the avatar: the profile. */
    private static ActivityController<UserinfoActivity> profile() throws Exception {
        return profile(login("13800000001", "123456", BuyMainActivity.class));
    }

    /**
     * Tab 3 and then the avatar open the profile; open keeps the controller so callers can pause
     * and resume it.
     */
    private static ActivityController<UserinfoActivity> profile(BuyMainActivity main) throws Exception {
        tab(main, 3);
        click(main, R.id.buy_id_myframent_civ);
        return open(main, UserinfoActivity.class);
    }

    /** On the My tab, taps the avatar: the supplier's profile. */
    private static SupplierinfoActivity supplierProfile(SellMainActivity main) throws Exception {
        // Unlike profile, this returns the activity itself, not its controller.
        tab(main, 3);
        click(main, R.id.sell_id_myframent_civ);
        return follow(main, SupplierinfoActivity.class);
    }

    /** Logs out from the profile, as a person does before logging in with another account. */
    private static void logOut(UserinfoActivity info) throws Exception {
        // Returns once the login screen has been started.
        click(info, R.id.buy_id_userinfo_exit_btn);
        follow(info, LoginActivity.class);
    }

    /** The login screen answers and neither opens another screen nor closes. */
    private static void assertStays(LoginActivity login) throws Exception {
        // Expects the login click to have shown a progress dialog; the dialog closing marks the
        // answer.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("login answer", () -> !progress.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    private static JSONObject vip(int fid) throws Exception {
        // fid is compared as text, so the int matches a stored number or string.
        return row("vips", "fid", fid);
    }

    private static JSONObject row(String table, String key, Object value) throws Exception {
        // Scans under the store lock and returns the first row whose key, read as a string, equals
        // value as a string, or null. For example, value 1 matches a row whose fid is 1 or "1".
        synchronized (server.store()) {
            for (JSONObject r : server.store().table(table)) {
                if (String.valueOf(value).equals(r.optString(key))) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The code or password in the last SMS to the phone (the server's SMS stand-in). */
    private static String code(String phone) throws Exception {
        // Starts empty, so with no SMS for the phone the assertion below fails with an empty
        // message.
        String last = "";
        synchronized (server.store()) {
            for (JSONObject r : server.store().table("sms")) {
                // Keeps overwriting, so the last matching row in table order wins.
                last = phone.equals(r.optString("fphone")) ? r.getString("ftext") : last;
            }
        }
        // The text must be non-digits followed by exactly six digits; for "abc123456" the method
        // returns "123456".
        assertTrue(last, last.matches("\\D*\\d{6}"));
        return last.replaceAll("\\D", "");
    }

    private static String notCode(String phone) throws Exception {
        // Any six-digit value other than the real code: 000000, or 111111 when the code is 000000.
        return code(phone).equals("000000") ? "111111" : "000000";
    }

    private static void waitToast(String text) throws Exception {
        // Compares only the latest toast, so an older toast with the same text already satisfies
        // it.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types into fields: id, text, id, text... */
    private static void type(Activity screen, Object... idText) {
        // Steps two at a time. Ids must be Integers and texts Strings, and an odd number of
        // arguments throws on the missing text.
        for (int i = 0; i < idText.length; i += 2) {
            ((TextView) screen.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
        }
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Clicks a bottom tab of a main screen. */
    private static void tab(Activity main, int index) throws Exception {
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(index).performClick();
        // An always-true condition, so the wait ends at its first check.
        waitFor("tab " + index, () -> true);
    }

    /** Like follow, but keeps the controller, to bring the screen back to the front later. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand the intent out.
        final Intent[] next = new Intent[1];
        // Polls until this screen has started another activity.
        waitFor(expected.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        // A new activity is built from that intent and taken through setup. The controller is
        // returned so callers can pause and resume it.
        return Robolectric.buildActivity(expected, next[0]).setup();
    }

    /** A picture of one colour; 64x48 fits the 64dp avatars unscaled (the test graphics draw scaled ones blank). */
    private static File picture(int rgb, int width, int height) throws Exception {
        // TYPE_INT_RGB has no alpha, so every pixel is the opaque rgb.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        // Writes all width*height pixels at once, with a row stride of width.
        image.setRGB(0, 0, width, height, pixels, 0, width);
        // A new temp .png file on each call.
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Waits until the image view shows a picture of about that colour (as fetched from the server). */
    private static void waitShown(Activity screen, int id, int rgb) throws Exception {
        ImageView view = (ImageView) screen.findViewById(id);
        waitFor("picture " + Integer.toHexString(rgb), () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the image loaders' delayed steps
            Drawable d = view.getDrawable();
            // A crossfade's second layer is the final picture.
            d = d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d;
            // Glide's own drawable and a plain BitmapDrawable both expose a Bitmap; anything else
            // counts as no picture.
            Bitmap b = d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap()
                    : d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            // Reads the centre pixel. With no bitmap the pixel is 0, so only colours near black
            // can match.
            int p = b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            // The sum of per-channel differences must be under 20: off by 5 in each channel gives
            // 15 and passes, off by 10 gives 30 and fails.
            return Math.abs(Color.red(p) - Color.red(rgb)) + Math.abs(Color.green(p) - Color.green(rgb))
                    + Math.abs(Color.blue(p) - Color.blue(rgb)) < 20;
        });
    }
}
