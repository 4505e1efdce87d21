package com.ph.gzdc.dcph;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ph.gzdc.dcph.activity.AddressEdit;
import com.ph.gzdc.dcph.activity.AddressManage;
import com.ph.gzdc.dcph.activity.CheckshipActivity;
import com.ph.gzdc.dcph.activity.ConfirmOrder;
import com.ph.gzdc.dcph.activity.ConfirmPay;
import com.ph.gzdc.dcph.activity.GoodsArray;
import com.ph.gzdc.dcph.activity.OrderActivity;
import com.ph.gzdc.dcph.activity.ShoppingCart;
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.fragment.TKActivity;
import com.ph.gzdc.dcph.utils.MyApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: addresses, confirming an order, paying it, and the order list and detail. */
public class OrderTest extends AppTest {

    @Test
    public void addsAnAddressPickedFromTheProvinceList() throws Exception {
        AddressManage manage = addresses(buyer());
        assertTrue(screenText(row(manage, 0)).contains("510630"));
        manage.findViewById(R.id.title_tv_right).performClick();
        AddressEdit edit = follow(manage, AddressEdit.class);
        edit.findViewById(R.id.id_dcphAddressEdit_province).performClick();
        pick("广东省");
        edit.findViewById(R.id.id_dcphAddressEdit_city).performClick();
        pick("广州市");
        edit.findViewById(R.id.id_dcphAddressEdit_district).performClick();
        pick("海珠区");
        assertEquals("510220", text(edit, R.id.id_dcphAddressEdit_code));
        type(edit, R.id.id_dcphAddressEdit_name, "王大明");
        type(edit, R.id.id_dcphAddressEdit_phone, "13900000009");
        type(edit, R.id.id_dcphAddressEdit_detailAddress, "江南大道中88号");
        edit.findViewById(R.id.id_dcphAddressEdit_submit).performClick();
        confirm("添加常用地址成功");
        returnResult(manage, edit);
        String shown = screenText(row(manage, 2));
        assertTrue(shown, shown.contains("广东省 广州市 海珠区 江南大道中88号") && shown.contains("510220"));
        JSONObject a = address("江南大道中88号");
        assertEquals("13900000009", a.getString("fphone"));
        assertEquals("海珠区", a.getString("farea"));
        assertEquals(0, a.getInt("fisDefault"));
    }

    @Test
    public void editsAnAddress() throws Exception {
        AddressManage manage = addresses(buyer());
        row(manage, 0).findViewById(R.id.item_dcphAddressManage_edit).performClick();
        AddressEdit edit = follow(manage, AddressEdit.class);
        assertEquals("天河区", text(edit, R.id.id_dcphAddressEdit_district));
        assertEquals("天河路100号", text(edit, R.id.id_dcphAddressEdit_detailAddress));
        edit.findViewById(R.id.id_dcphAddressEdit_district).performClick();
        pick("越秀区");
        type(edit, R.id.id_dcphAddressEdit_detailAddress, "中山五路20号");
        edit.findViewById(R.id.id_dcphAddressEdit_submit).performClick();
        confirm("修改常用地址成功");
        returnResult(manage, edit);
        String shown = screenText(row(manage, 0));
        assertTrue(shown, shown.contains("越秀区 中山五路20号") && shown.contains("510030"));
        JSONObject a = address("中山五路20号");
        assertEquals(1, a.getInt("fid"));
        assertEquals("510030", a.getString("fcode"));
        assertEquals(2, addressCount());
    }

    /** Deleting the default address, then choosing another default (the index was once left at -1). */
    @Test
    public void deletesTheDefaultAddressAndSetsAnother() throws Exception {
        AddressManage manage = addresses(buyer());
        row(manage, 0).findViewById(R.id.item_dcphAddressManage_delete).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        row(manage, 0).findViewById(R.id.item_dcphAddressManage_delete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("row deleted", () -> list(manage).getAdapter().getCount() == 1);
        assertEquals(1, addressCount());
        assertEquals(0, defaults().size());
        row(manage, 0).findViewById(R.id.item_dcphAddressManage_setDefault).performClick();
        waitFor("default set", () -> defaults().size() == 1);
        assertEquals(2, defaults().get(0).getInt("fid"));
        assertEquals("设置默认地址成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsTheDefaultAddressShownOnTheUserTab() throws Exception {
        AddressManage manage = addresses(buyer());
        row(manage, 1).findViewById(R.id.item_dcphAddressManage_setDefault).performClick();
        waitFor("default set", () -> "设置默认地址成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, defaults().get(0).getInt("fid"));
        assertEquals(1, defaults().size());
        BuyMainActivity again = buyer();
        userTab(again);
        waitFor("default address on the user tab",
                () -> text(again, R.id.buy_id_userinfo_address).equals("广东省 深圳市 南山区 科技园南路8号"));
    }

    @Test
    public void confirmsAnOrderFromTwoCartLines() throws Exception {
        ConfirmOrder confirm = confirmOrder(buyer());
        assertEquals("3", text(confirm, R.id.id_dcphConfirmOrder_allNum));
        assertEquals("￥175.00", text(confirm, R.id.id_dcphConfirmOrder_allGoodsTotal));
        assertEquals("￥14.00", text(confirm, R.id.id_dcphConfirmOrder_fare));
        assertEquals("￥189.00", text(confirm, R.id.id_dcphConfirmOrder_allTotal));
        confirm.findViewById(R.id.id_dcphConfirmOrder_sendWay).performClick();
        pick("首件20元，每多一件加5元");
        waitFor("fare by SF", () -> text(confirm, R.id.id_dcphConfirmOrder_fare).equals("￥30.00"));
        assertEquals("顺丰速运", text(confirm, R.id.id_dcphConfirmOrder_txtSendWay));
        payWay(confirm, R.id.lin_pay_payfor);
        type(confirm, R.id.id_dcphConfirmOrder_remark, "周末送货");
        confirm.findViewById(R.id.id_dcphConfirmOrder_submit).performClick();
        ConfirmPay pay = follow(confirm, ConfirmPay.class);
        assertEquals("确认支付205.00元", text(pay, R.id.id_dcphConfirmPay_submit));
        assertEquals("零钱支付", text(pay, R.id.id_dcphConfirmPay_payTxt));
        assertEquals(0, server.store().table("carts").size());
        JSONObject o = newOrder();
        assertEquals(11, o.getInt("fstatusId"));
        assertEquals("205.00", o.getString("ftotal"));
        assertEquals("30.00", o.getString("fship"));
        assertEquals("周末送货", o.getString("fremark"));
        assertEquals("广东省广州市天河区天河路100号", o.getString("faddress"));
        assertEquals(2, lines(o).size());
    }

    @Test
    public void picksAnotherAddressForTheOrder() throws Exception {
        ConfirmOrder confirm = confirmOrder(buyer());
        confirm.findViewById(R.id.id_dcphConfirmOrder_orderInfo).performClick();
        AddressManage manage = follow(confirm, AddressManage.class);
        ListView list = list(manage);
        waitFor("addresses", () -> list.getAdapter().getCount() == 2);
        list.performItemClick(row(manage, 1), 1, 0);
        returnResult(confirm, manage);
        assertEquals("收货地址：广东省 深圳市 南山区 科技园南路8号", text(confirm, R.id.id_dcphConfirmOrder_adress));
        confirm.findViewById(R.id.id_dcphConfirmOrder_submit).performClick();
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
        assertEquals("4811.00", vip().getString("ftotal"));
        assertEquals(4811.0, Double.parseDouble(((MyApp) pay.getApplication()).getFtotal()), 0.001);
        OrderActivity orders = orders(main);
        tab(orders, 1);
        assertTrue(!ordersShown(orders).contains(o.getString("forderCode")));
        tab(orders, 2);
        assertTrue(ordersShown(orders).contains(o.getString("forderCode")));
    }

    @Test
    public void alipayAnswersUnpaid() throws Exception {
        ConfirmPay pay = toPay(buyer(), R.id.lin_pay_alipay);
        pay.findViewById(R.id.id_dcphConfirmPay_submit).performClick();
        waitFor("Alipay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!pay.isFinishing());
        assertEquals(11, newOrder().getInt("fstatusId"));
        assertEquals("5000.00", vip().getString("ftotal"));
    }

    @Test
    public void opensAnOrderAndItsShipping() throws Exception {
        OrderActivity orders = orders(buyer());
        waitFor("orders", () -> ordersShown(orders).contains("DC20160009"));
        tab(orders, 5);
        ListView list = list(orders, R.id.id_orderActivity_listview);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(row(orders, R.id.id_orderActivity_listview, 0), 0, 0);
        TKActivity detail = follow(orders, TKActivity.class);
        ListView lines = (ListView) detail.findViewById(R.id.id_order_listview_all);
        waitFor("order lines", () -> lines.getAdapter() != null);
        String shown = screenText(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("DC20160010") && shown.contains("阔腿裤") && shown.contains("已退款"));
        tab(orders, 4);
        View ship = row(orders, R.id.id_orderActivity_listview, 0).findViewById(R.id.id_orderItem_ship);
        assertEquals(View.VISIBLE, ship.getVisibility());
        ship.performClick();
        CheckshipActivity check = follow(orders, CheckshipActivity.class);
        assertEquals("http://m.kuaidi100.com/index_all.html?type=shunfeng&postid=SF1000000001",
                shadowOf((android.webkit.WebView) check.findViewById(R.id.id_dcphCheckShip_webview)).getLastLoadedUrl());
    }

    // ---- helpers

    private static BuyMainActivity buyer() throws Exception {
        return follow(AppStartTest.typeLogin("13800000001", "123456"), BuyMainActivity.class);
    }

    private static void userTab(BuyMainActivity main) throws Exception {
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(3).performClick();
        waitFor("user tab", () -> main.findViewById(R.id.buy_id_userinfo_userlayout) != null);
    }

    private static AddressManage addresses(BuyMainActivity main) throws Exception {
        userTab(main);
        main.findViewById(R.id.buy_id_userinfo_userlayout).performClick();
        AddressManage manage = follow(main, AddressManage.class);
        waitFor("addresses", () -> list(manage).getAdapter().getCount() == 2);
        return manage;
    }

    private static OrderActivity orders(BuyMainActivity main) throws Exception {
        userTab(main);
        main.findViewById(R.id.buy_id_dcphUser_order_layout).performClick();
        return follow(main, OrderActivity.class);
    }

    /** From the shop tab through the first period's goods to the cart, both lines selected, settled. */
    private static ConfirmOrder confirmOrder(BuyMainActivity main) throws Exception {
        ListView adverts = (ListView) main.findViewById(R.id.id_dcphShopChildBuy_listview);
        waitFor("periods", () -> adverts.getAdapter().getCount() > 0);
        adverts.performItemClick(adverts.getAdapter().getView(0, null, adverts), 0, 0);
        GoodsArray goods = follow(main, GoodsArray.class);
        goods.findViewById(R.id.right_img).performClick();
        ShoppingCart cart = follow(goods, ShoppingCart.class);
        waitFor("cart", () -> list(cart, R.id.id_dcphShopCart_listview).getAdapter().getCount() == 2);
        cart.findViewById(R.id.id_dcphShopCart_stateAll).performClick();
        cart.findViewById(R.id.id_dcphShopCart_btnSettle).performClick();
        ConfirmOrder confirm = follow(cart, ConfirmOrder.class);
        waitFor("default address and fare", () -> text(confirm, R.id.id_dcphConfirmOrder_name).equals("收货人：王小明")
                && text(confirm, R.id.id_dcphConfirmOrder_txtSendWay).equals("普通快递")
                && !text(confirm, R.id.id_dcphConfirmOrder_fare).isEmpty());
        return confirm;
    }

    private static ConfirmPay toPay(BuyMainActivity main, int way) throws Exception {
        ConfirmOrder confirm = confirmOrder(main);
        payWay(confirm, way);
        confirm.findViewById(R.id.id_dcphConfirmOrder_submit).performClick();
        return follow(confirm, ConfirmPay.class);
    }

    private static void payWay(ConfirmOrder confirm, int way) throws Exception {
        confirm.findViewById(R.id.id_dcphConfirmOrder_payWay).performClick();
        dialog().findViewById(way).performClick();
    }

    private static void payWithPassword(ConfirmPay pay, String password) throws Exception {
        waitFor("pay password known", () -> true);
        pay.findViewById(R.id.id_dcphConfirmPay_submit).performClick();
        AlertDialog d = dialog();
        ((TextView) d.findViewById(R.id.ed_pay_item_password)).setText(password);
        d.findViewById(R.id.bt_item_sure).performClick();
    }

    private static AlertDialog dialog() throws Exception {
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the item with this text in the latest list dialog. */
    private static void pick(String item) throws Exception {
        AlertDialog d = dialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.contentEquals(items[i])) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Waits for the message dialog and taps its positive button. */
    private static void confirm(String message) throws Exception {
        waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void returnResult(Activity to, Activity from) throws Exception {
        waitFor(from.getClass().getSimpleName() + " finished", from::isFinishing);
        Intent result = shadowOf(from).getResultIntent();
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), result);
        waitFor("result handled", () -> true);
    }

    private static ListView list(AddressManage manage) {
        return list(manage, R.id.id_dcphAddressManage_listview);
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    private static View row(AddressManage manage, int i) throws Exception {
        return row(manage, R.id.id_dcphAddressManage_listview, i);
    }

    private static View row(Activity a, int listId, int i) throws Exception {
        ListView list = list(a, listId);
        waitFor("row " + i, () -> list.getAdapter().getCount() > i);
        return list.getAdapter().getView(i, null, list);
    }

    private static void tab(OrderActivity orders, int index) throws Exception {
        ViewGroup indicator = (ViewGroup) orders.findViewById(R.id.id_orderActivity_indicator);
        List<View> tabs = new ArrayList<>();
        collectTabs(indicator, tabs);
        tabs.get(index).performClick();
        ListView list = list(orders, R.id.id_orderActivity_listview);
        waitFor("orders of tab " + index, () -> list.getAdapter().getCount() > 0
                || ((TextView) orders.findViewById(R.id.id_orderActivity_txtInfo)).getVisibility() == View.VISIBLE);
    }

    private static void collectTabs(View v, List<View> out) {
        if (v.hasOnClickListeners()) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTabs(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String ordersShown(OrderActivity orders) throws Exception {
        waitFor("order rows", () -> true);
        return screenText(list(orders, R.id.id_orderActivity_listview));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    // ---- server state

    private static JSONObject vip() throws Exception {
        synchronized (server.store()) {
            return new JSONObject(server.store().table("vips").get(0).toString());
        }
    }

    private static List<JSONObject> rows(String table, String key, Object value) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (server.store()) {
            for (JSONObject r : server.store().table(table)) {
                if (String.valueOf(value).equals(r.optString(key))) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    private static int addressCount() {
        return rows("addresses", "fvipId", 1).size();
    }

    private static List<JSONObject> defaults() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : rows("addresses", "fvipId", 1)) {
            if (a.optInt("fisDefault") == 1) {
                out.add(a);
            }
        }
        return out;
    }

    private static JSONObject address(String detail) {
        List<JSONObject> found = rows("addresses", "faddress", detail);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The order made by the test (the seed has ten). */
    private static JSONObject newOrder() {
        List<JSONObject> found = rows("orders", "fid", 11);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static List<JSONObject> lines(JSONObject order) {
        return rows("orderLines", "forderId", order.opt("fid"));
    }
}
