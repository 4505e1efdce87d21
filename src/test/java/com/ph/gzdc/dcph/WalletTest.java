/*
 * Drives the wallet screens end to end against the test server set up by AppTest. A user logs in
 * and opens the balance screen, then each test taps through to top up, withdraw, a record list or
 * a password screen, and checks the toasts, the screen started next and the rows in the server's
 * store. The balance screen's controller is kept, so pausing and resuming it makes the screen come
 * back after another screen closes, as on a phone. Some steps run while holding the store's lock
 * so that they happen before the server's answer arrives. Helpers at the end tap, type, stroke
 * lists with a finger and read store rows.
 */
package com.ph.gzdc.dcph;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ph.gzdc.dcph.activity.BalanceActivity;
import com.ph.gzdc.dcph.activity.CZRecordActivity;
import com.ph.gzdc.dcph.activity.ChangePaySettingActivity;
import com.ph.gzdc.dcph.activity.ConfirmPay;
import com.ph.gzdc.dcph.activity.JYRecordActivity;
import com.ph.gzdc.dcph.activity.SafeSettingActivity;
import com.ph.gzdc.dcph.activity.SetPayPasswoedActivity;
import com.ph.gzdc.dcph.activity.SetTPasswoedActivity;
import com.ph.gzdc.dcph.activity.TXRecordActivity;
import com.ph.gzdc.dcph.activity.WithdrawActivity;
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.sell_client.SellMainActivity;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.wxapi.WXEntryActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wallet: balance, top up, withdraw, the three record lists, pay and trade passwords (issue 7). */
public class WalletTest extends AppTest {
    /**
     * Login phone numbers. The buyer's row in the vips table is fid 1 and the supplier's is fid 2,
     * as the later vip(1) and vip(2) checks assume.
     */
    private static final String BUYER = "13800000001", SUPPLIER = "13800000002", SALESPERSON = "13800000004";

    @Test
    public void balanceShowsTheAmountAndOpensTheRowsByTheFlags() throws Exception {
        // The buyer has both passwords set, so the cash, safe-setting and pay rows lead to the
        // screens that use or change them, not to the set screens.
        BalanceActivity b = balance(BUYER).get();
        assertEquals("5000.00", text(b, R.id.id_Balance_balancetv));
        assertOpens(b, R.id.id_Balance_cashbtn, WithdrawActivity.class);
        assertOpens(b, R.id.id_Balance_SafeSetting_layout, SafeSettingActivity.class);
        assertOpens(b, R.id.id_Balance_pay_layout, ChangePaySettingActivity.class);
        assertOpens(b, R.id.id_Balance_paybtn, WXEntryActivity.class);
        assertOpens(b, R.id.id_Balance_TradeLog_layout, JYRecordActivity.class);
        assertOpens(b, R.id.id_Balance_CashLog_layout, TXRecordActivity.class);
        assertOpens(b, R.id.id_Balance_top_up, CZRecordActivity.class);
        // the salesperson has set neither password
        BalanceActivity s = balance(SALESPERSON).get();
        // With neither password set, cash and safe setting both lead to setting the trade
        // password, and the pay row leads to setting the pay password.
        assertEquals("200.00", text(s, R.id.id_Balance_balancetv));
        assertOpens(s, R.id.id_Balance_cashbtn, SetTPasswoedActivity.class);
        assertOpens(s, R.id.id_Balance_SafeSetting_layout, SetTPasswoedActivity.class);
        assertOpens(s, R.id.id_Balance_pay_layout, SetPayPasswoedActivity.class);
    }

    @Test
    public void alipayTopUpIsAnsweredUnpaidAndListedAsPending() throws Exception {
        BalanceActivity b = balance(BUYER).get();
        b.findViewById(R.id.id_Balance_paybtn).performClick();
        // The top-up screen reuses the withdraw screen's radio group id for its choice of Alipay
        // or WeChat.
        WXEntryActivity top = follow(b, WXEntryActivity.class);
        RadioGroup ways = (RadioGroup) top.findViewById(R.id.id_withdraw_radiogroup);
        ways.getChildAt(0).performClick(); // 支付宝
        type(top, R.id.ed_topup_num, "88.5");
        tap(top, R.id.bt_topup_pay);
        // waitFor polls until the failure toast shows. By then the top-up row must already be
        // stored as unpaid.
        waitFor("the Alipay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject pending = newest("recharges");
        // The amount typed as 88.5 is stored with two decimals for user fid 1, and the top-up
        // screen stays open after the failure.
        assertEquals("88.50", pending.getString("amount"));
        assertEquals("待支付", pending.getString("status"));
        assertEquals(1, pending.getInt("fuserId"));
        assertFalse(top.isFinishing());
        // WeChat: the request goes to a phone without WeChat, and nothing comes back
        int topUps = rows("recharges").size();
        ways.getChildAt(1).performClick(); // 微信
        tap(top, R.id.bt_topup_pay);
        assertNull(shadowOf(top).getNextStartedActivity());
        assertEquals(topUps, rows("recharges").size());
        b.findViewById(R.id.id_Balance_top_up).performClick();
        CZRecordActivity list = follow(b, CZRecordActivity.class);
        settle();
        // The newest top-up is row 0 of the record list, shown with the yen sign and two decimals.
        String first = screenText(row(list, 0));
        assertTrue(first, first.contains("￥88.50") && first.contains("待支付"));
    }

    @Test
    public void withdrawWithAndWithoutAPhoto() throws Exception {
        // The controller is kept so that the balance screen can be paused and resumed between the
        // two withdrawals.
        ActivityController<BalanceActivity> c = balance(BUYER);
        BalanceActivity b = c.get();
        b.findViewById(R.id.id_Balance_cashbtn).performClick();
        WithdrawActivity w = follow(b, WithdrawActivity.class);
        settle();
        // the ID photo, by the camera
        tap(w, R.id.img_add_picture);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
        Intent camera = shadowOf(w).getNextStartedActivity(); // taken off the stack, so that the next screen is the one followed
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names its output file. The test writes an 8 by 6 PNG to that path and
        // returns RESULT_OK, as a camera app would, so the withdraw screen loads a real file.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(w).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        // Way 0 is the first radio child, with an empty bank name. The buyer's trade password is
        // 222222 and the balance starts at 5000.
        withdraw(w, 0, "", "13800000001", "100", "王小明", "222222");
        assertEquals("正在审核", ShadowToast.getTextOfLatestToast());
        assertTrue(w.isFinishing());
        JSONObject first = newest("withdrawals");
        assertEquals(100, first.getInt("fmoney"));
        assertEquals("支付宝", first.getString("ftype"));
        // The server saves the upload under the name kept in furlOfId. The bytes fetched back from
        // that path must equal the file written above.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), get("/uploadImg/idcard/" + first.getString("furlOfId")));
        // no photo, to a bank account
        c.pause().resume();
        b.findViewById(R.id.id_Balance_cashbtn).performClick();
        w = follow(b, WithdrawActivity.class);
        settle();
        withdraw(w, 1, "工商银行", "6222000011112222", "50", "王小明", "222222");
        assertTrue(w.isFinishing());
        JSONObject second = newest("withdrawals");
        assertEquals("工商银行", second.getString("ftype"));
        // A withdrawal without a photo keeps an empty furlOfId.
        assertEquals("", second.getString("furlOfId"));
        c.pause().resume();
        settle();
        // 5000 − 100 − 50 = 4850.00, read once the resumed balance screen has reloaded.
        assertEquals("4850.00", text(b, R.id.id_Balance_balancetv));
        b.findViewById(R.id.id_Balance_CashLog_layout).performClick();
        TXRecordActivity list = follow(b, TXRecordActivity.class);
        settle();
        // Newest first: the bank withdrawal of 50 is row 0 and the Alipay one of 100 is row 1.
        // Each row shows the type, a newline, then the yen amount.
        assertTrue(screenText(row(list, 0)).contains("工商银行\n￥50"));
        assertTrue(screenText(row(list, 1)).contains("支付宝\n￥100"));
    }

    @Test
    public void eachRecordListLoadsItsLaterPagesOnScrollAndRefreshes() throws Exception {
        BalanceActivity b = balance(BUYER).get();
        // Each pair is the view that opens a list and the total that list must show after
        // scrolling to its end: 32 trades, 11 withdrawals and 11 top-ups.
        int[][] lists = {{R.id.id_Balance_TradeLog_layout, 32}, {R.id.id_Balance_CashLog_layout, 11},
                {R.id.id_Balance_top_up, 11}};
        Class<?>[] screens = {JYRecordActivity.class, TXRecordActivity.class, CZRecordActivity.class};
        for (int i = 0; i < lists.length; i++) {
            b.findViewById(lists[i][0]).performClick();
            @SuppressWarnings("unchecked")
            Activity list = follow(b, (Class<Activity>) screens[i]);
            settle();
            ListView view = (ListView) list.findViewById(R.id.id_record_listview);
            // A list starts with 10 rows and reaches its total only by loading later pages as it
            // is scrolled.
            assertEquals(10, shown(view));
            SwipeRefreshLayout frame = (SwipeRefreshLayout) list.findViewById(R.id.id_record_swipeRefreshLayout);
            scrollToEnd(frame, view);
            assertEquals(screens[i].getSimpleName(), lists[i][1], shown(view));
            pullToRefresh(frame, view);
            // Refreshing drops the later pages and shows the first 10 rows again.
            assertEquals(10, shown(view));
        }
    }

    @Test
    public void payPasswordSetThenChangedIsTheOnePayforAccepts() throws Exception {
        synchronized (server.store()) {
            // With fppassword removed from the buyer's row, the balance screen treats the buyer as
            // having no pay password, so the pay row opens the set screen.
            vip(1).remove("fppassword");
        }
        ActivityController<BalanceActivity> c = balance(BUYER);
        BalanceActivity b = c.get();
        b.findViewById(R.id.id_Balance_pay_layout).performClick();
        SetPayPasswoedActivity set = follow(b, SetPayPasswoedActivity.class);
        type(set, R.id.ed_setpay_pwd, "654321");
        type(set, R.id.ed_setpay_pwd_sure, "654321");
        tap(set, R.id.bt_setpay_pwd);
        assertEquals("设置支付密码成功", ShadowToast.getTextOfLatestToast());
        assertTrue(set.isFinishing());
        synchronized (server.store()) { // tapped before the flag is answered again
            c.pause().resume();
            b.findViewById(R.id.id_Balance_pay_layout).performClick();
        }
        ChangePaySettingActivity change = follow(b, ChangePaySettingActivity.class);
        type(change, R.id.ed_change_oldpassword, "654321");
        type(change, R.id.ed_change_newpassword, "777777");
        type(change, R.id.ed_change_newpasswordagain, "777777");
        tap(change, R.id.bt_change_button);
        assertEquals("支付密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        // the cashier, as ConfirmOrder opens it for the unpaid order DC20160009 paid from the wallet
        Bundle order = new Bundle();
        // The extras match what the order screen passes; flagPayWay 2 pays from the wallet. Price
        // 85 plus fare 10 make 95, which leaves 4905.00 of the 5000.
        order.putInt("flagPayWay", 2);
        order.putString("fid", "9");
        order.putString("forderCode", "DC20160009");
        order.putDouble("price", 85);
        order.putDouble("fare", 10);
        ConfirmPay pay = start(ConfirmPay.class, new Intent().putExtras(order));
        settle();
        // The replaced password 654321 is refused. Only the changed one, 777777, pays.
        payWithPassword(pay, "654321");
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        payWithPassword(pay, "777777");
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals("4905.00", vip(1).getString("ftotal"));
        assertEquals(12, row("orders", 9).getInt("fstatusId"));
    }

    @Test
    public void tradePasswordSetThenChangedIsTheOneWithdrawAccepts() throws Exception {
        // The supplier starts with no trade password, so the cash button opens the set screen.
        ActivityController<BalanceActivity> c = balance(SUPPLIER);
        BalanceActivity b = c.get();
        b.findViewById(R.id.id_Balance_cashbtn).performClick();
        SetTPasswoedActivity set = follow(b, SetTPasswoedActivity.class);
        type(set, R.id.id_set_tpassword, "333333");
        type(set, R.id.id_set_tpasswordagain, "333333");
        tap(set, R.id.id_set_button);
        assertEquals("设置提现密码成功", ShadowToast.getTextOfLatestToast());
        assertTrue(set.isFinishing());
        synchronized (server.store()) { // tapped before the flag is answered again
            c.pause().resume();
            b.findViewById(R.id.id_Balance_SafeSetting_layout).performClick();
        }
        SafeSettingActivity change = follow(b, SafeSettingActivity.class);
        type(change, R.id.id_update_oldpassword, "333333");
        type(change, R.id.id_update_newpassword, "444444");
        type(change, R.id.id_update_newpasswordagain, "444444");
        tap(change, R.id.id_update_button);
        assertEquals("提现密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        c.pause().resume();
        // Lets the resumed balance screen finish loading, so that the cash button now opens the
        // withdraw screen, not the set screen.
        settle();
        b.findViewById(R.id.id_Balance_cashbtn).performClick();
        WithdrawActivity w = follow(b, WithdrawActivity.class);
        settle();
        // The changed password 444444 is accepted, and 900.00 remains after the 100 is withdrawn.
        withdraw(w, 0, "", "13800000002", "100", "李供应", "444444");
        assertEquals("正在审核", ShadowToast.getTextOfLatestToast());
        assertEquals("900.00", vip(2).getString("ftotal"));
    }

    @Test
    public void passwordScreensRefuseMismatchedShortAndWrongOldPasswords() throws Exception {
        // Logs in first so that the password screens, started directly, have a user.
        follow(AppStartTest.typeLogin(BUYER, "123456"), BuyMainActivity.class);
        // The stored values are read before the refusals and compared after them, so no refused
        // attempt may change them.
        String pay = vip(1).getString("fppassword"), trade = vip(1).getString("ftpassword");
        SetPayPasswoedActivity setPay = start(SetPayPasswoedActivity.class);
        // Each screen is checked with a mismatch and with a five-character password. The change
        // screens are also checked with a wrong old password. The buyer's pay password is 111111
        // and the trade password 222222, so each wrong-old case uses the other one.
        assertRefused(setPay, R.id.bt_setpay_pwd, "两次密码不一致", R.id.ed_setpay_pwd, "654321", R.id.ed_setpay_pwd_sure, "654322");
        assertRefused(setPay, R.id.bt_setpay_pwd, "密码长度不少于六位", R.id.ed_setpay_pwd, "12345", R.id.ed_setpay_pwd_sure, "12345");
        SetTPasswoedActivity setTrade = start(SetTPasswoedActivity.class);
        assertRefused(setTrade, R.id.id_set_button, "新密码不一致", R.id.id_set_tpassword, "654321", R.id.id_set_tpasswordagain, "654322");
        assertRefused(setTrade, R.id.id_set_button, "密码长度少于六位", R.id.id_set_tpassword, "12345", R.id.id_set_tpasswordagain, "12345");
        ChangePaySettingActivity changePay = start(ChangePaySettingActivity.class);
        assertRefused(changePay, R.id.bt_change_button, "两次密码不一致", R.id.ed_change_oldpassword, "111111",
                R.id.ed_change_newpassword, "654321", R.id.ed_change_newpasswordagain, "654322");
        assertRefused(changePay, R.id.bt_change_button, "密码长度不能少于六位", R.id.ed_change_oldpassword, "111111",
                R.id.ed_change_newpassword, "12345", R.id.ed_change_newpasswordagain, "12345");
        assertRefused(changePay, R.id.bt_change_button, "原密码错误", R.id.ed_change_oldpassword, "222222",
                R.id.ed_change_newpassword, "654321", R.id.ed_change_newpasswordagain, "654321");
        SafeSettingActivity changeTrade = start(SafeSettingActivity.class);
        assertRefused(changeTrade, R.id.id_update_button, "新密码不一致", R.id.id_update_oldpassword, "222222",
                R.id.id_update_newpassword, "654321", R.id.id_update_newpasswordagain, "654322");
        assertRefused(changeTrade, R.id.id_update_button, "密码长度少于六位", R.id.id_update_oldpassword, "222222",
                R.id.id_update_newpassword, "12345", R.id.id_update_newpasswordagain, "12345");
        assertRefused(changeTrade, R.id.id_update_button, "原密码错误", R.id.id_update_oldpassword, "111111",
                R.id.id_update_newpassword, "654321", R.id.id_update_newpasswordagain, "654321");
        assertEquals(pay, vip(1).getString("fppassword"));
        assertEquals(trade, vip(1).getString("ftpassword"));
    }

    @Test
    public void withdrawRefusesAWrongTradePasswordAndAnAmountOverTheBalance() throws Exception {
        BalanceActivity b = balance(BUYER).get();
        synchronized (server.store()) { // submitted before the balance is answered
            // Started before the balance answer is let through, this withdraw screen has no
            // balance yet, so even 100 is refused as over the balance.
            WithdrawActivity early = start(WithdrawActivity.class);
            ((RadioGroup) early.findViewById(R.id.id_withdraw_radiogroup)).getChildAt(0).performClick();
            type(early, R.id.id_withdraw_account, "13800000001");
            type(early, R.id.id_withdraw_num, "100");
            type(early, R.id.ed_withdraw_name, "王小明");
            type(early, R.id.id_withdraw_password, "222222");
            early.findViewById(R.id.id_withdraw_button).performClick();
            assertEquals("账户余额不足", ShadowToast.getTextOfLatestToast());
        }
        settle();
        b.findViewById(R.id.id_Balance_cashbtn).performClick();
        WithdrawActivity w = follow(b, WithdrawActivity.class);
        settle();
        // Neither refusal below may add a withdrawal row or change the 5000.00 balance.
        int withdrawals = rows("withdrawals").size();
        withdraw(w, 0, "", "13800000001", "100", "王小明", "111111");
        assertEquals("提现密码错误", ShadowToast.getTextOfLatestToast());
        // 6000 is more than the 5000 balance.
        withdraw(w, 0, "", "13800000001", "6000", "王小明", "222222");
        assertEquals("账户余额不足", ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
        assertEquals(withdrawals, rows("withdrawals").size());
        assertEquals("5000.00", vip(1).getString("ftotal"));
    }

    // ---- helpers

    /** Logs in and opens the balance screen from the User tab (the My tab for the supplier). */
    private static ActivityController<BalanceActivity> balance(String phone) throws Exception {
        // The supplier logs into the sell client and the others into the buy client. In both, the
        // user tab is child 3 of the tab widget, but the balance row has a different id.
        boolean supplier = phone.equals(SUPPLIER);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a phone in a hand: lists keep no selection
        Activity main = supplier ? follow(AppStartTest.typeLogin(phone, "123456"), SellMainActivity.class)
                : follow(AppStartTest.typeLogin(phone, "123456"), BuyMainActivity.class);
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(3).performClick();
        settle();
        main.findViewById(supplier ? R.id.sell_id_balance_layout : R.id.buy_id_dcphUser_balance_layout).performClick();
        // Robolectric only records a started intent. The test takes that intent and builds the
        // balance screen from it by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BalanceActivity.class.getName(), next.getComponent().getClassName());
        // kept, so that it can be resumed when the screen it opened closes
        ActivityController<BalanceActivity> c = Robolectric.buildActivity(BalanceActivity.class, next).setup();
        settle();
        return c;
    }

    private static void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private static void assertOpens(Activity from, int id, Class<?> expected) throws Exception {
        tap(from, id);
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Types the (id, text) pairs, taps the button, expects the toast. */
    private static void assertRefused(Activity screen, int button, String toast, Object... fields) throws Exception {
        // fields alternates view ids and texts. An odd count would throw when reading fields[i +
        // 1].
        for (int i = 0; i < fields.length; i += 2) type(screen, (Integer) fields[i], (String) fields[i + 1]);
        tap(screen, button);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refused screen must stay open.
        assertFalse(screen.isFinishing());
    }

    private static void withdraw(WithdrawActivity w, int way, String bank, String account, String money, String name,
                                 String password) throws Exception {
        ((RadioGroup) w.findViewById(R.id.id_withdraw_radiogroup)).getChildAt(way).performClick();
        type(w, R.id.id_withdraw_bankName, bank);
        type(w, R.id.id_withdraw_account, account);
        type(w, R.id.id_withdraw_num, money);
        type(w, R.id.ed_withdraw_name, name);
        type(w, R.id.id_withdraw_password, password);
        tap(w, R.id.id_withdraw_button);
    }

    private static void payWithPassword(ConfirmPay pay, String password) throws Exception {
        tap(pay, R.id.id_dcphConfirmPay_submit);
        // Submitting opens a dialog that asks for the password. Its field and button are looked up
        // in the newest dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.ed_pay_item_password)).setText(password);
        dialog.findViewById(R.id.bt_item_sure).performClick();
        settle();
    }

    /** Rows of a record list (the footer not counted). */
    private static int shown(ListView list) {
        // A ListView with footers reports them in its adapter's count, so they are taken off.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static View row(Activity list, int position) {
        ListView view = (ListView) list.findViewById(R.id.id_record_listview);
        // Builds a fresh row view from the adapter, without a recycled view, so that rows off
        // screen can be read too.
        return view.getAdapter().getView(position, null, view);
    }

    /** Strokes a finger over the pull-to-refresh frame of a record list until its end shows. */
    private static void scrollToEnd(SwipeRefreshLayout frame, ListView list) throws Exception {
        // Each stroke drags from the bottom edge to the top, for at most 30 strokes. It stops once
        // the last adapter position, footer included, is visible. A loaded page raises the count,
        // so the loop goes on until no more rows arrive.
        for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
            stroke(frame, frame.getHeight() - 1, 0);
        }
    }

    /** Strokes down until the list's top shows, then once more: the pull that refreshes. */
    private static void pullToRefresh(SwipeRefreshLayout frame, ListView list) throws Exception {
        // First scrolls back, for at most 30 strokes, until the first row sits fully at the top.
        // Only then does a downward pull reach the refresh frame.
        for (int i = 0; i < 30 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            stroke(frame, 0, frame.getHeight() - 1);
        }
        stroke(frame, 0, frame.getHeight() - 1);
        // The pull must have set the spinner refreshing, or calling the listener below would check
        // nothing.
        assertTrue(frame.isRefreshing());
        // the spinner calls the listener when its animation ends, which needs real drawing: call it as it would
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(frame, "mListener").onRefresh();
        settle();
    }

    /** A finger down at fromY, moved to toY, held still (no fling) and lifted; then animations run out. */
    private static void stroke(View view, int fromY, int toY) throws Exception {
        // The finger goes down halfway across the view.
        int x = view.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 20 ms apart, each a tenth further from fromY to toY, using integer
            // division. For example, from 0 to 799 the fifth move lands at 399.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        // Lifted at t + 1000, about 800 ms after the last move, so the velocity is near zero and
        // the list does not fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
        // Moves the main looper's clock on by one second, so that scrolling and spinner animations
        // finish before settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    private static List<JSONObject> rows(String table) {
        return server.store().table(table);
    }

    private static JSONObject newest(String table) {
        List<JSONObject> rows = rows(table);
        // The last stored row is taken as the newest. An empty table throws
        // IndexOutOfBoundsException.
        return rows.get(rows.size() - 1);
    }

    private static JSONObject row(String table, int fid) {
        // Returns the first row whose fid matches. No match fails the test with the table name and
        // fid.
        for (JSONObject r : rows(table)) if (r.optInt("fid") == fid) return r;
        throw new AssertionError("no " + table + " " + fid);
    }

    private static JSONObject vip(int fid) {
        return row("vips", fid);
    }

    private static byte[] get(String path) throws Exception {
        // Fetches the path from the same server base the app uses and returns the whole body as
        // bytes.
        try (InputStream in = new URL(MyApp.SERVER + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the body in 4096-byte chunks until read stops returning data.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
