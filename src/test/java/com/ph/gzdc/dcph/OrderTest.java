/*
 * End-to-end buyer tests for addresses, order confirmation, payment and the order list, each
 * starting with a new login. Helpers walk the screens, namely user tab to address list, shop tab
 * to goods to cart to order confirmation to payment, and the order screen's tabs. They hand
 * results back from finished screens and pick items in list dialogs. State checks read the stub
 * server's store under its lock, filtering rows by key. Some tests change seed rows first, also
 * under the lock, so that the screens meet missing passwords, missing defaults or low balances.
 */
package com.ph.gzdc.dcph;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ph.gzdc.dcph.activity.AddressEdit;
import com.ph.gzdc.dcph.activity.AddressManage;
import com.ph.gzdc.dcph.activity.CheckshipActivity;
import com.ph.gzdc.dcph.activity.ConfirmOrder;
import com.ph.gzdc.dcph.activity.ConfirmPay;
import com.ph.gzdc.dcph.activity.GoodsArray;
import com.ph.gzdc.dcph.activity.NewsListActivity;
import com.ph.gzdc.dcph.activity.OrderActivity;
import com.ph.gzdc.dcph.activity.SetPayPasswoedActivity;
import com.ph.gzdc.dcph.activity.ShoppingCart;
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.fragment.TKActivity;
import com.ph.gzdc.dcph.utils.MyApp;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: addresses, confirming an order, paying it, and the order list and detail. */
public class OrderTest extends AppTest {
    /**
     * These are the ids of the address list on AddressManage and the order list on OrderActivity,
     * used by the list and row helpers.
     */
    private static final int ADDRESSES = R.id.id_dcphAddressManage_listview, ORDERS = R.id.id_orderActivity_listview;

    @Test
    public void addsAnAddressPickedFromTheProvinceList() throws Exception {
        AddressManage manage = addresses(buyer());
        // Row 0 is one of the buyer's two seed addresses, and its postcode is shown in the row.
        assertTrue(screenText(row(manage, 0)).contains("510630"));
        click(manage, R.id.title_tv_right);
        AddressEdit edit = follow(manage, AddressEdit.class);
        click(edit, R.id.id_dcphAddressEdit_province);
        pick("广东省");
        click(edit, R.id.id_dcphAddressEdit_city);
        pick("广州市");
        click(edit, R.id.id_dcphAddressEdit_district);
        pick("海珠区");
        // Picking the district fills in its postcode without any typing.
        assertEquals("510220", text(edit, R.id.id_dcphAddressEdit_code));
        type(edit, R.id.id_dcphAddressEdit_name, "王大明");
        type(edit, R.id.id_dcphAddressEdit_phone, "13900000009");
        type(edit, R.id.id_dcphAddressEdit_detailAddress, "江南大道中88号");
        click(edit, R.id.id_dcphAddressEdit_submit);
        confirm("添加常用地址成功");
        // AddressManage reloads its list only from the result the edit screen returns, so that
        // result is handed back before the list is read.
        returnResult(manage, edit);
        // The new address comes after the two seed rows, at row 2. It is not the default, so
        // fisDefault is 0.
        String shown = screenText(row(manage, 2));
        assertTrue(shown, shown.contains("广东省 广州市 海珠区 江南大道中88号") && shown.contains("510220"));
        JSONObject a = address("江南大道中88号");
        assertEquals("13900000009", a.getString("fphone"));
        assertEquals(0, a.getInt("fisDefault"));
    }

    @Test
    public void editsAnAddress() throws Exception {
        AddressManage manage = addresses(buyer());
        // Row 1 is the address with fid 2, and the edit screen opens filled with its stored
        // fields.
        click(row(manage, 1), R.id.item_dcphAddressManage_edit);
        AddressEdit edit = follow(manage, AddressEdit.class);
        assertEquals("南山区", text(edit, R.id.id_dcphAddressEdit_district));
        assertEquals("518000", text(edit, R.id.id_dcphAddressEdit_code));
        assertEquals("科技园南路8号", text(edit, R.id.id_dcphAddressEdit_detailAddress));
        type(edit, R.id.id_dcphAddressEdit_phone, "13700000002");
        type(edit, R.id.id_dcphAddressEdit_detailAddress, "科技园北路20号");
        click(edit, R.id.id_dcphAddressEdit_submit);
        confirm("修改常用地址成功");
        returnResult(manage, edit);
        String shown = screenText(row(manage, 1));
        assertTrue(shown, shown.contains("13700000002") && shown.contains("深圳市 南山区 科技园北路20号"));
        JSONObject a = address("科技园北路20号");
        // The edit keeps fid 2 and leaves the address count at 2, so the row was updated in place
        // rather than added.
        assertEquals(2, a.getInt("fid"));
        assertEquals("南山区", a.getString("farea"));
        assertEquals(2, addressCount());
    }

    /** Deletes the default address, then sets the other one as default (the index was once left at -1). */
    @Test
    public void deletesTheDefaultAddressAndSetsAnotherShownOnTheUserTab() throws Exception {
        AddressManage manage = addresses(buyer());
        // The first delete is cancelled with the negative button, so only the second one,
        // confirmed with the positive button, removes the row.
        click(row(manage, 0), R.id.item_dcphAddressManage_delete);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(row(manage, 0), R.id.item_dcphAddressManage_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("row deleted", () -> list(manage).getAdapter().getCount() == 1);
        assertEquals(1, addressCount());
        // Deleting the default leaves no address marked default.
        assertEquals(0, defaults().size());
        click(row(manage, 0), R.id.item_dcphAddressManage_setDefault);
        waitFor("default set", () -> "设置默认地址成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, defaults().size());
        assertEquals(2, defaults().get(0).getInt("fid"));
        // The remaining address's default status is checked through a new login's user tab, which
        // shows it.
        BuyMainActivity again = buyer();
        userTab(again);
        waitFor("default address on the user tab",
                () -> text(again, R.id.buy_id_userinfo_address).equals("广东省 深圳市 南山区 科技园南路8号"));
    }

    @Test
    public void confirmsAnOrderFromTwoCartLines() throws Exception {
        ConfirmOrder confirm = confirmOrder(buyer());
        // Three items from the two cart lines: goods ￥175.00 plus the default way's ￥14.00 fare
        // gives ￥189.00.
        assertEquals("3", text(confirm, R.id.id_dcphConfirmOrder_allNum));
        assertEquals("￥175.00", text(confirm, R.id.id_dcphConfirmOrder_allGoodsTotal));
        assertEquals("￥14.00", text(confirm, R.id.id_dcphConfirmOrder_fare));
        assertEquals("￥189.00", text(confirm, R.id.id_dcphConfirmOrder_allTotal));
        click(confirm, R.id.id_dcphConfirmOrder_sendWay);
        pick("首件20元，每多一件加5元");
        // For 3 items this shipping way costs 20 + 2 × 5 = 30, which moves the total to 175 + 30 =
        // ￥205.00.
        waitFor("fare by SF", () -> text(confirm, R.id.id_dcphConfirmOrder_fare).equals("￥30.00"));
        assertEquals("顺丰速运", text(confirm, R.id.id_dcphConfirmOrder_txtSendWay));
        payWay(confirm, R.id.lin_pay_payfor);
        type(confirm, R.id.id_dcphConfirmOrder_remark, "周末送货");
        click(confirm, R.id.id_dcphConfirmOrder_submit);
        ConfirmPay pay = follow(confirm, ConfirmPay.class);
        assertEquals("确认支付205.00元", text(pay, R.id.id_dcphConfirmPay_submit));
        assertEquals("零钱支付", text(pay, R.id.id_dcphConfirmPay_payTxt));
        // Submitting the order empties the cart, and the order is stored as fid 11 with fstatusId
        // 11.
        assertEquals(0, server.store().table("carts").size());
        JSONObject o = newOrder();
        assertEquals(11, o.getInt("fstatusId"));
        assertEquals("205.00", o.getString("ftotal"));
        assertEquals("30.00", o.getString("fship"));
        assertEquals("周末送货", o.getString("fremark"));
        // The stored address joins province, city, district and detail without spaces, while the
        // screen shows them with spaces.
        assertEquals("广东省广州市天河区天河路100号", o.getString("faddress"));
        // One order line is stored for each of the two cart lines.
        assertEquals(2, rows("orderLines", "forderId", 11).size());
    }

    @Test
    public void picksAnotherAddressForTheOrder() throws Exception {
        ConfirmOrder confirm = confirmOrder(buyer());
        click(confirm, R.id.id_dcphConfirmOrder_orderInfo);
        AddressManage manage = follow(confirm, AddressManage.class);
        // Choosing row 1 in the address picker finishes it with that address as the result.
        list(manage).performItemClick(row(manage, 1), 1, 0);
        returnResult(confirm, manage);
        assertEquals("收货地址：广东省 深圳市 南山区 科技园南路8号", text(confirm, R.id.id_dcphConfirmOrder_adress));
        click(confirm, R.id.id_dcphConfirmOrder_submit);
        follow(confirm, ConfirmPay.class);
        assertEquals("广东省深圳市南山区科技园南路8号", newOrder().getString("faddress"));
    }

    @Test
    public void paysByWalletAndTheOrderMovesTab() throws Exception {
        BuyMainActivity main = buyer();
        ConfirmPay pay = toPay(main, R.id.lin_pay_payfor);
        payWithPassword(pay, "111111");
        waitFor("paid", () -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pay.isFinishing());
        JSONObject o = newOrder();
        assertEquals(12, o.getInt("fstatusId"));
        // The wallet balance falls from 5000.00 to 5000 − 189 = 4811.00, using the default fare,
        // and the app's in-memory balance follows.
        assertEquals("4811.00", vip().getString("ftotal"));
        assertEquals(4811.0, Double.parseDouble(((MyApp) pay.getApplication()).getFtotal()), 0.001);
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(2).performClick();
        waitFor("customer service list", () -> list(main, R.id.id_dcphAnnolist_listview) != null
                && list(main, R.id.id_dcphAnnolist_listview).getAdapter().getCount() > 1);
        ListView notify = list(main, R.id.id_dcphAnnolist_listview);
        // The Notify tab's second row opens the message list.
        notify.performItemClick(notify.getAdapter().getView(1, null, notify), 1, 1);
        NewsListActivity news = follow(main, NewsListActivity.class);
        // The payment message is the newest, so it sits at position 0.
        int paidNews = 0;
        View message = row(news, R.id.id_News_listview, paidNews);
        assertTrue(screenText(message), screenText(message).contains(o.getString("forderCode") + " 已支付"));
        list(news, R.id.id_News_listview).performItemClick(message, paidNews, 0);
        OrderActivity orders = follow(news, OrderActivity.class);
        // Tab 1 lists unpaid orders, and after the payment the order has moved to tab 2.
        tab(orders, 1);
        assertTrue(!ordersShown(orders).contains(o.getString("forderCode")));
        tab(orders, 2);
        assertTrue(ordersShown(orders).contains(o.getString("forderCode")));
    }

    @Test
    public void alipayAnswersUnpaid() throws Exception {
        ConfirmPay pay = toPay(buyer(), R.id.lin_pay_alipay);
        click(pay, R.id.id_dcphConfirmPay_submit);
        waitFor("Alipay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!pay.isFinishing());
        assertEquals(11, newOrder().getInt("fstatusId"));
        // A failed Alipay payment leaves the order unpaid (status 11) and the balance untouched.
        assertEquals("5000.00", vip().getString("ftotal"));
    }

    @Test
    public void opensAnOrderAndItsShipping() throws Exception {
        OrderActivity orders = orders(buyer());
        waitFor("orders", () -> ordersShown(orders).contains("DC20160009"));
        ListView list = list(orders, ORDERS);
        // Clicking an unpaid order starts no screen. settle waits for any request the click sent
        // before checking.
        tab(orders, 1); // an unpaid order has no detail
        list.performItemClick(row(orders, ORDERS, 0), 0, 0);
        settle();
        assertNull(shadowOf(orders).getNextStartedActivity());
        tab(orders, 3); // DC20160002: 雪纺衬衫 accepted, 高腰牛仔裤 refused
        // Tab 3 holds one order, DC20160002, whose detail shows one line paid and one refunded.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(row(orders, ORDERS, 0), 0, 0);
        TKActivity detail = follow(orders, TKActivity.class);
        ListView lines = (ListView) detail.findViewById(R.id.id_order_listview_all);
        waitFor("order lines", () -> lines.getAdapter() != null);
        assertTrue(screenText(detail.getWindow().getDecorView()).contains("DC20160002"));
        String accepted = screenText(lines.getAdapter().getView(0, null, lines));
        String refused = screenText(lines.getAdapter().getView(1, null, lines));
        assertTrue(accepted, accepted.contains("雪纺衬衫") && accepted.contains("已支付"));
        assertTrue(refused, refused.contains("高腰牛仔裤") && refused.contains("已退款"));
        tab(orders, 4);
        // On tab 4, the first order's row shows a shipping button that opens the tracking page for
        // its carrier code and waybill number.
        View ship = row(orders, ORDERS, 0).findViewById(R.id.id_orderItem_ship);
        assertEquals(View.VISIBLE, ship.getVisibility());
        ship.performClick();
        CheckshipActivity check = follow(orders, CheckshipActivity.class);
        assertEquals("http://m.kuaidi100.com/index_all.html?type=shunfeng&postid=SF1000000001",
                shadowOf((WebView) check.findViewById(R.id.id_dcphCheckShip_webview)).getLastLoadedUrl());
    }

    /** payfor: no pay password set yet, a wrong one, a balance below goods and fare. */
    @Test
    public void walletPaymentChecks() throws Exception {
        Object hash;
        synchronized (server.store()) {
            // Removing the pay-password field from vip 0 makes the pay button lead to the
            // set-password screen. The value is kept so it can be put back.
            hash = vipRow().remove("fppassword");
        }
        ConfirmPay pay = toPay(buyer(), R.id.lin_pay_payfor);
        settle();
        click(pay, R.id.id_dcphConfirmPay_submit);
        follow(pay, SetPayPasswoedActivity.class);
        synchronized (server.store()) {
            vipRow().put("fppassword", hash);
        }
        // Coming back from the set-password screen is not simulated, so ConfirmPay's onResume is
        // called directly to make it see the restored password.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(pay);
        payWithPassword(pay, "123456");
        waitFor("wrong password", () -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.store()) {
            // A balance of 180.00 is below the 189.00 order total, so the correct password is
            // refused for a low balance.
            vipRow().put("ftotal", "180.00");
        }
        payWithPassword(pay, "111111");
        waitFor("balance too low", () -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!pay.isFinishing());
        assertEquals(11, newOrder().getInt("fstatusId"));
        assertEquals("180.00", vip().getString("ftotal"));
        // After the refused payments the trades table holds 32 rows.
        assertEquals(32, server.store().table("trades").size());
        // With the server stopped, the payment request itself fails and the screen reports that it
        // cannot connect.
        server.stop(); // the payment request fails
        payWithPassword(pay, "111111");
        waitFor("no connection", () -> "无法连接服务器".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * ConfirmOrder's own checks: the fare of the way shown (not the server's default), no default address, then a
     * balance above the goods but below goods and fare for a wallet payment.
     */
    @Test
    public void confirmOrderChecks() throws Exception {
        // No address is default, the balance is 180.00, and only fare fid 2 is default on the
        // server.
        synchronized (server.store()) {
            for (JSONObject a : server.store().table("addresses")) {
                a.put("fisDefault", 0);
            }
            vipRow().put("ftotal", "180.00");
            for (JSONObject f : server.store().table("fares")) {
                f.put("fisDefault", f.getInt("fid") == 2 ? 1 : 0);
            }
        }
        // With no default address the addressee text is empty, so the helper waits for "".
        ConfirmOrder confirm = confirmOrder(buyer(), "");
        // The fare shown is still ￥14.00, the fare of the way shown, rather than that of the
        // server's default fare row.
        assertEquals("￥14.00", text(confirm, R.id.id_dcphConfirmOrder_fare));
        click(confirm, R.id.id_dcphConfirmOrder_submit);
        assertEquals("请先编辑收货信息", ShadowToast.getTextOfLatestToast());
        click(confirm, R.id.id_dcphConfirmOrder_orderInfo);
        AddressManage manage = follow(confirm, AddressManage.class);
        list(manage).performItemClick(row(manage, 0), 0, 0);
        returnResult(confirm, manage);
        payWay(confirm, R.id.lin_pay_payfor);
        click(confirm, R.id.id_dcphConfirmOrder_submit);
        // The balance of 180 covers the goods (175) but not goods plus fare (189), so ConfirmOrder
        // refuses before sending anything.
        assertEquals("零钱余额不足", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(null, shadowOf(confirm).getNextStartedActivity());
        // Nothing was created: the seed's 10 orders and 2 cart lines remain.
        assertEquals(10, server.store().table("orders").size());
        assertEquals(2, server.store().table("carts").size());
    }

    /** AddressEdit's own checks (name, phone, detail): nothing reaches the server. */
    @Test
    public void addressEditChecks() throws Exception {
        AddressManage manage = addresses(buyer());
        click(manage, R.id.title_tv_right);
        AddressEdit edit = follow(manage, AddressEdit.class);
        int name = R.id.id_dcphAddressEdit_name, phone = R.id.id_dcphAddressEdit_phone;
        int detail = R.id.id_dcphAddressEdit_detailAddress;
        Object[][] cases = {{phone, "1390000000", "手机号码格式错误"}, {phone, "23900000009", "手机号码格式错误"},
                {name, "王", "名字最短为2个字符"}, {detail, "88号", "详细地址最短为5个字"}};
        // Each case resets all three fields to valid values and then breaks one, so the toast
        // belongs to that field alone. The failed input is the assertion's message.
        for (Object[] c : cases) {
            type(edit, name, "王大明");
            type(edit, phone, "13900000009");
            type(edit, detail, "江南大道中88号");
            type(edit, (Integer) c[0], (String) c[1]);
            click(edit, R.id.id_dcphAddressEdit_submit);
            assertEquals((String) c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        settle();
        // The edit screen stays open, and the buyer still has 2 addresses.
        assertTrue(!edit.isFinishing());
        assertEquals(2, addressCount());
    }

    // ---- helpers

    private static BuyMainActivity buyer() throws Exception {
        return follow(AppStartTest.typeLogin("13800000001", "123456"), BuyMainActivity.class);
    }

    private static void userTab(BuyMainActivity main) throws Exception {
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(3).performClick();
        // Tab 3 is the user tab, which is ready once its user layout exists.
        waitFor("user tab", () -> main.findViewById(R.id.buy_id_userinfo_userlayout) != null);
    }

    private static AddressManage addresses(BuyMainActivity main) throws Exception {
        userTab(main);
        click(main, R.id.buy_id_userinfo_userlayout);
        AddressManage manage = follow(main, AddressManage.class);
        // The buyer's two seed addresses mark a loaded list.
        waitFor("addresses", () -> list(manage).getAdapter().getCount() == 2);
        return manage;
    }

    private static OrderActivity orders(BuyMainActivity main) throws Exception {
        userTab(main);
        click(main, R.id.buy_id_dcphUser_order_layout);
        return follow(main, OrderActivity.class);
    }

    /** From the shop tab through the first period's goods to the cart, both lines selected, settled. */
    private static ConfirmOrder confirmOrder(BuyMainActivity main) throws Exception {
        // "收货人：王小明" is the addressee line shown for the buyer's seed default address.
        return confirmOrder(main, "收货人：王小明");
    }

    private static ConfirmOrder confirmOrder(BuyMainActivity main, String addressee) throws Exception {
        ListView adverts = (ListView) main.findViewById(R.id.id_dcphShopChildBuy_listview);
        waitFor("periods", () -> adverts.getAdapter().getCount() > 0);
        // The first row of the shop tab's list opens that period's goods, whose right title image
        // opens the cart.
        adverts.performItemClick(adverts.getAdapter().getView(0, null, adverts), 0, 0);
        GoodsArray goods = follow(main, GoodsArray.class);
        click(goods, R.id.right_img);
        ShoppingCart cart = follow(goods, ShoppingCart.class);
        waitFor("cart", () -> list(cart, R.id.id_dcphShopCart_listview).getAdapter().getCount() == 2);
        // Selecting all marks both cart lines before settling, and settling opens ConfirmOrder
        // with them.
        click(cart, R.id.id_dcphShopCart_stateAll);
        click(cart, R.id.id_dcphShopCart_btnSettle);
        ConfirmOrder confirm = follow(cart, ConfirmOrder.class);
        // The screen is ready only when the address, the default shipping way and its fare have
        // all arrived. settle then lets the remaining answers finish.
        waitFor("default address and fare", () -> text(confirm, R.id.id_dcphConfirmOrder_name).equals(addressee)
                && text(confirm, R.id.id_dcphConfirmOrder_txtSendWay).equals("普通快递")
                && !text(confirm, R.id.id_dcphConfirmOrder_fare).isEmpty());
        settle();
        return confirm;
    }

    private static ConfirmPay toPay(BuyMainActivity main, int way) throws Exception {
        ConfirmOrder confirm = confirmOrder(main);
        payWay(confirm, way);
        click(confirm, R.id.id_dcphConfirmOrder_submit);
        return follow(confirm, ConfirmPay.class);
    }

    private static void payWay(ConfirmOrder confirm, int way) throws Exception {
        click(confirm, R.id.id_dcphConfirmOrder_payWay);
        // The pay-way dialog holds one view per way, and clicking one chooses it.
        dialog().findViewById(way).performClick();
    }

    private static void payWithPassword(ConfirmPay pay, String password) throws Exception {
        // Pending answers are handled first, so the pay button acts on the loaded order.
        settle();
        click(pay, R.id.id_dcphConfirmPay_submit);
        AlertDialog d = dialog();
        ((TextView) d.findViewById(R.id.ed_pay_item_password)).setText(password);
        d.findViewById(R.id.bt_item_sure).performClick();
    }

    private static AlertDialog dialog() throws Exception {
        // Each of the app's dialogs replaces the latest one, so waiting for a showing latest
        // dialog finds the one just opened.
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the item with this text in the latest list dialog. */
    private static void pick(String item) throws Exception {
        AlertDialog d = dialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            // contentEquals compares the text whatever CharSequence type the item is. A missing
            // item fails the test instead of clicking the wrong one.
            if (item.contentEquals(items[i])) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Waits for the message dialog and taps its positive button. */
    private static void confirm(String message) throws Exception {
        // Waiting until the latest dialog carries this message skips any dialog shown earlier.
        waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void returnResult(Activity to, Activity from) throws Exception {
        waitFor(from.getClass().getSimpleName() + " finished", from::isFinishing);
        // Robolectric matches the result to the request code through the intent that started the
        // finished screen.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // A condition that is true at once still runs the main looper one time, which handles the
        // result.
        waitFor("result handled", () -> true);
    }

    private static ListView list(AddressManage manage) {
        return list(manage, ADDRESSES);
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    private static View row(AddressManage manage, int i) throws Exception {
        return row(manage, ADDRESSES, i);
    }

    private static View row(Activity a, int listId, int i) throws Exception {
        ListView list = list(a, listId);
        // The adapter fills after a server answer, so this waits until position i exists before
        // building a fresh row.
        waitFor("row " + i, () -> list.getAdapter().getCount() > i);
        return list.getAdapter().getView(i, null, list);
    }

    /** Taps an OrderIndicator tab (its labels sit in a row inside a scroll view inside its top row). */
    private static void tab(OrderActivity orders, int index) throws Exception {
        // The indicator's first child is its top row, and inside it are a scroll view, then the
        // row of tab labels.
        ViewGroup top = (ViewGroup) ((ViewGroup) orders.findViewById(R.id.id_orderActivity_indicator)).getChildAt(0);
        ((ViewGroup) ((ViewGroup) top.getChildAt(0)).getChildAt(0)).getChildAt(index).performClick();
        ListView list = list(orders, ORDERS);
        // A tab is loaded when its list has rows or when the empty-list info text is visible.
        waitFor("orders of tab " + index, () -> list.getAdapter().getCount() > 0
                || ((TextView) orders.findViewById(R.id.id_orderActivity_txtInfo)).getVisibility() == View.VISIBLE);
    }

    private static String ordersShown(OrderActivity orders) throws Exception {
        // All answers are handled before the rows are read, so the text reflects the latest load.
        settle();
        ListView list = list(orders, ORDERS);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(screenText(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
    }

    // ---- server state

    private static JSONObject vipRow() {
        // This is the first vip row by position, read without a lock, so callers that change it
        // hold the store's lock themselves.
        return server.store().table("vips").get(0);
    }

    private static JSONObject vip() {
        return rows("vips", "fid", 1).get(0);
    }

    private static List<JSONObject> rows(String table, String key, Object value) {
        synchronized (server.store()) {
            // Values are compared as strings, so 1 matches both a number and the text "1".
            // optString gives "" for a missing key, which matches no value other than "".
            return server.store().table(table).stream().filter(r -> String.valueOf(value).equals(r.optString(key)))
                    .collect(Collectors.toList());
        }
    }

    private static int addressCount() {
        return rows("addresses", "fvipId", 1).size();
    }

    private static List<JSONObject> defaults() {
        // optInt yields 0 for a missing fisDefault, so such a row counts as not default.
        return rows("addresses", "fvipId", 1).stream().filter(a -> a.optInt("fisDefault") == 1).collect(Collectors.toList());
    }

    private static JSONObject address(String detail) {
        List<JSONObject> found = rows("addresses", "faddress", detail);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The order the test made (the seed has ten). */
    private static JSONObject newOrder() {
        // The seed has ten orders, so the one made by a test gets fid 11, and exactly one such row
        // must exist.
        List<JSONObject> found = rows("orders", "fid", 11);
        assertEquals(1, found.size());
        return found.get(0);
    }
}
