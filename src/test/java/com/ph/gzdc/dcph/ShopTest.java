/*
 * Robolectric tests drive the buyer and supplier shop screens against the `server` object, whose
 * store they read and edit directly. Each test logs in through `AppStartTest.typeLogin`, then
 * reaches a screen by tapping through or by starting it with an extra. It waits for server data to
 * show, then asserts on screen text, the next started activity, toasts, dialogs or store rows.
 * Edits to the store and reads of it hold the store's lock. The private helpers find views in
 * activities, dialogs or views alike, find fragments nested in tabs, and turn lists into text so
 * rows that are not laid out can still be checked.
 */
package com.ph.gzdc.dcph;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ph.gzdc.dcph.activity.ConfirmOrder;
import com.ph.gzdc.dcph.activity.ConfirmPay;
import com.ph.gzdc.dcph.activity.EventActivity;
import com.ph.gzdc.dcph.activity.GoodsArray;
import com.ph.gzdc.dcph.activity.GoodsDetail;
import com.ph.gzdc.dcph.activity.GoodsImageShow;
import com.ph.gzdc.dcph.activity.MyCollectActivity;
import com.ph.gzdc.dcph.activity.ShoppingCart;
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.fragment.GroupChildrenCollect;
import com.ph.gzdc.dcph.fragment.GroupChildrenHasBuy;
import com.ph.gzdc.dcph.fragment.ShopChildrenBuy;
import com.ph.gzdc.dcph.fragment.ShopChildrenPreview;
import com.ph.gzdc.dcph.model.CartGoodsItem;
import com.ph.gzdc.dcph.sell_client.SellMainActivity;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.sell_client.photopicker.activity.PublishActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: periods, previews, a period's goods, a good, the cart, favourites and bought goods. */
public class ShopTest extends AppTest {

    /**
     * Only the two periods already started are listed at first. The test then moves advert 3's
     * start into the past and pulls, so the same list grows to three without restarting the
     * screen.
     */
    @Test
    public void periodsCountDownAndOpenTheirGoods() throws Exception {
        BuyMainActivity main = buyer();
        ShopChildrenBuy buy = fragment(main, ShopChildrenBuy.class);
        ListView list = list(buy, R.id.id_dcphShopChildBuy_listview);
        waitFor("two running periods", () -> list.getChildCount() == 2);
        String rows = screenText(list);
        // Advert 1 ends 120 h after the server's start, advert 2 30 h after it: 4 d 23 h and 1 d 05 h left.
        assertTrue(rows, rows.startsWith("4\n天\n23\n时\n"));
        assertTrue(rows, rows.contains("春季女装拼团 第1期") && rows.contains("1\n天\n05\n时\n") && rows.contains("男装清仓专场"));
        assertFalse(rows, rows.contains("童装预告专场"));

        // Advert 3 opens now: a pull shows it too.
        synchronized (server.store()) {
            // A start one second in the past makes advert 3 running by the time the pull reaches
            // the server. The lock keeps this edit from overlapping other access to the store.
            advert(3).put("fstartTime", System.currentTimeMillis() - 1000);
        }
        buy.onRefresh();
        waitFor("three periods", () -> list.getChildCount() == 3);
        assertTrue(screenText(list).contains("童装预告专场"));

        // "立即参团" and a row both open the period's goods.
        tap(list.getChildAt(0), R.id.item_dcphChildBuy_enty);
        GoodsArray goods = follow(main, GoodsArray.class);
        // The goods screen's timer header must show the same remaining days and hours as the
        // period's row, 4 and 23.
        String head = screenText(goods.findViewById(R.id.id_dcphGoodsArray_tiemrContainer));
        assertTrue(head, head.contains("4\n") && head.contains("23\n"));
        assertEquals("春季女装拼团 第1期", text(goods, R.id.back_txt));
        // Row 1 is the second running period, and clicking the row itself, not its button, must
        // also open its goods.
        click(list, 1);
        assertEquals("男装清仓专场", text(follow(main, GoodsArray.class), R.id.id_dcphGoodsArray_title));
    }

    @Test
    public void previewsOpenTheEventAndLetASupplierUpload() throws Exception {
        BuyMainActivity main = buyer();
        tap(main, R.id.id_dcphShop_topBtn02);
        ListView list = list(fragment(main, ShopChildrenPreview.class), R.id.id_dcphShopChildPreview_listview);
        waitFor("two previews", () -> list.getChildCount() == 2);
        String rows = screenText(list);
        assertTrue(rows, rows.contains("童装预告专场") && rows.contains("鞋包新品预告") && !rows.contains("春季女装"));
        // Row 0 is a preview the buyer cannot upload to, so its upload button stays hidden. On the
        // supplier's list, row 1 shows it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_dcphChildPreView_upLoading).getVisibility());

        // A row recycled for another advert loads that advert's image.
        View row = list.getAdapter().getView(0, null, list);
        ImageView img = (ImageView) view(row, R.id.item_dcphChildPreView_img);
        waitFor("image of advert 3", () -> img.getDrawable() != null);
        // The first drawable is kept by reference, so the next wait can tell when a different one
        // is set.
        Object first = img.getDrawable();
        list.getAdapter().getView(1, row, list);
        waitFor("image of advert 4", () -> img.getDrawable() != first);

        click(list, 0);
        EventActivity event = follow(main, EventActivity.class);
        waitFor("event", () -> screenText(event.getWindow().getDecorView()).contains("童装预告专场"));

        // Logged out (what UserinfoActivity's log-out leaves), the launcher no longer forwards at once.
        ((MyApp) RuntimeEnvironment.getApplication()).setinitial();
        // The supplier account 13800000002 lands on SellMainActivity, whose preview list gives row
        // 1 an upload button.
        SellMainActivity seller = follow(AppStartTest.typeLogin("13800000002", "123456"), SellMainActivity.class);
        ListView sellerList = list(fragment(seller, ShopChildrenPreview.class), R.id.id_dcphShopChildPreview_listview);
        waitFor("supplier's previews", () -> sellerList.getChildCount() == 2);
        View upload = sellerList.getChildAt(1).findViewById(R.id.item_dcphChildPreView_upLoading);
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        // The upload button starts PublishActivity with the row's advert id as a string extra,
        // which shows that row 1 of the supplier's list is advert 4.
        Intent publish = shadowOf(seller).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("4", publish.getExtras().getString("fadvertId"));
    }

    @Test
    public void goodsListPagesRefreshesAndOpensGoodAndCart() throws Exception {
        BuyMainActivity main = buyer();
        ListView periods = list(fragment(main, ShopChildrenBuy.class), R.id.id_dcphShopChildBuy_listview);
        waitFor("periods", () -> periods.getChildCount() == 2);
        click(periods, 0);
        GoodsArray array = follow(main, GoodsArray.class);
        AbsListView grid = (AbsListView) view(array, R.id.id_dcphGoodsArray_gridview);
        // Twenty cells is the first page. The count after the second page shows 22 goods in all,
        // so scrolling loads the last 2.
        waitFor("first page", () -> grid.getChildCount() == 20);
        assertEquals("加载更多", text(array, R.id.id_dcphGoodsArray_footerTxt));
        // Newest first: goods 22, 21, 20, 19, 18 ...
        String first = screenText(grid.getChildAt(0)) + screenText(grid.getChildAt(4));
        // Cell 0 is goods 22, which has reached its target. Cell 4 is goods 18, still 29 short of
        // it.
        assertTrue(first, first.startsWith("马甲\n￥70.00\n已拼34件，拼货成功啦！\n防晒衣\n￥50.00\n已拼6件，还差29件！"));

        ((ScrollView) view(array, R.id.id_dcphGoodsArray_scrollview)).scrollTo(0, grid.getBottom());
        waitFor("second page", () -> grid.getChildCount() == 22);
        assertEquals("没有更多数据可加载", text(array, R.id.id_dcphGoodsArray_footerTxt));
        assertTrue(screenText(grid.getChildAt(21)).contains("碎花连衣裙"));
        // A refresh drops the second page: the adapter goes back to 20 items rather than keeping
        // 22.
        array.onRefresh();
        waitFor("first page again", () -> grid.getAdapter().getCount() == 20);

        // By the newest-first order, position 1 is goods 21, 格子衬衫.
        click(grid, 1);
        GoodsDetail detail = follow(array, GoodsDetail.class);
        waitFor("good 21", () -> "格子衬衫".equals(text(detail, R.id.id_dcphGoodsDetail_title)));
        // The cart icon in the title bar opens ShoppingCart from the goods list.
        tap(array, R.id.right_img);
        follow(array, ShoppingCart.class);
    }

    @Test
    public void goodShowsItselfSharesAndAddsTwoColourSizePairs() throws Exception {
        buyer();
        // Goods 6 has a target of 25 with 2 already bought, so the remainder line reads 25 − 2 =
        // 23.
        GoodsDetail detail = detail("6");
        String shown = screenText(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("百褶半身裙") && shown.contains("￥80.00") && shown.contains("成团数：25")
                && shown.contains("库存量：200") && shown.contains("已拼2件，还差23件"));
        ViewPager pager = (ViewPager) view(detail, R.id.id_dcphGoodsDetail_viewpager);
        waitFor("images", () -> pager.getChildCount() > 0);
        // Clicking the first pager page hands every image URL of the good to GoodsImageShow, here
        // two of them, each built from MyApp.SERVER and the upload path.
        pager.getChildAt(0).performClick();
        ArrayList<String> images = follow(detail, GoodsImageShow.class).getIntent().getExtras().getStringArrayList("imgShow");
        assertEquals(MyApp.SERVER + "/uploadImg/goods/g6a.png", images.get(0));
        assertEquals(2, images.size());

        // Share: the WeChat stand-in is a phone without WeChat, so nothing is sent and nothing opens.
        PopupWindow share = popup(detail, R.id.id_dcphGoodsDetail_shareBtn);
        tap(share.getContentView(), R.id.id_dcphGoodsDetail_popwindow_share_weixin);
        // The popup closing while no activity starts is the only sign that the share tap was
        // handled.
        waitFor("share", () -> !share.isShowing());
        assertNull(shadowOf(detail).getNextStartedActivity());

        View pop = popup(detail, R.id.id_dcphGoodsDetail_add2cart).getContentView();
        // Two colours and one size give one quantity row per colour-size pair: 蓝/M at row 0 and
        // 灰/M at row 1. Each chosen value in the summary lines is followed by a space.
        pick(pop, R.id.id_dcphGoodsDetail_popwindow_gridview_color, 0);
        pick(pop, R.id.id_dcphGoodsDetail_popwindow_gridview_color, 1);
        pick(pop, R.id.id_dcphGoodsDetail_popwindow_gridview_size, 1);
        assertEquals("颜色:蓝 灰 ", text(pop, R.id.id_dcphGoodsDetail_popwindow_color));
        assertEquals("尺码:M ", text(pop, R.id.id_dcphGoodsDetail_popwindow_size));
        quantity(pop, 0, "3");
        quantity(pop, 1, "2");
        // The add button sends both pairs at once, and the cart ends with four lines, two of them
        // these pairs.
        tap(pop, R.id.id_dcphGoodsDetail_popwindow_position);
        // The latest dialog is the progress dialog until the answer comes.
        waitFor("added", () -> screenText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("添加购物车成功！"));
        // Confirming the success dialog is what opens the cart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShoppingCart cart = follow(detail, ShoppingCart.class);
        ListView lines = (ListView) view(cart, R.id.id_dcphShopCart_listview);
        waitFor("four lines", () -> lines.getAdapter().getCount() == 4);
        String text = rows(lines);
        assertTrue(text, text.contains("百褶半身裙\n蓝/M\n￥80.00\n3\n") && text.contains("百褶半身裙\n灰/M\n￥80.00\n2\n"));
        // The store shows what the server kept for goods 6: vipId 1, with each pair's own colour,
        // size and number.
        assertEquals("[1/蓝/M/3, 1/灰/M/2]", stored("carts", "fgoodsId", "6", "fvipId", "fcolor", "fsize", "fnumber"));
    }

    @Test
    public void favouritesGoOnAndOffAndShowInMyCollect() throws Exception {
        // The buyer reaches favourites through the user tab. The list holds goods 5 and goods 1,
        // newest first.
        MyCollectActivity collect = myCollect(buyer());
        GroupChildrenCollect favourites = fragment(collect, GroupChildrenCollect.class);
        ListView list = list(favourites, R.id.id_dcphGroupChildrenCollect_listview);
        waitFor("two favourites", () -> list.getChildCount() == 2);
        String rows = screenText(list);
        assertTrue(rows, rows.contains("碎花连衣裙") && rows.contains("黑,白,|M,L,") && rows.contains("针织开衫")
                && rows.contains("已拼7，还差18件") && rows.contains("拼货已经完成啦！"));

        click(list, 1); // newest first: goods 5, goods 1
        GoodsDetail detail = follow(collect, GoodsDetail.class);
        // The heart's state is read from the drawable resource it was created from, because the
        // screen gives no other sign of it.
        ImageView heart = (ImageView) view(detail, R.id.id_dcphGoodsDetail_img_collect);
        waitFor("favourite shown", () -> drawable(heart) == R.drawable.icon_collect_select);
        // The first tap removes goods 1, so only goods 5 stays stored for vipId 1 and a refresh
        // leaves one row.
        tap(detail, R.id.id_dcphGoodsDetail_rela_collect);
        waitFor("off", () -> drawable(heart) == R.drawable.icon_collect);
        assertEquals("[5]", stored("favorites", "fvipId", "1", "fgoodsId"));
        favourites.onRefresh();
        waitFor("one favourite", () -> list.getChildCount() == 1);

        // A second tap adds goods 1 back. Its stored row comes after goods 5, so the order is [5,
        // 1].
        tap(detail, R.id.id_dcphGoodsDetail_rela_collect);
        waitFor("on", () -> drawable(heart) == R.drawable.icon_collect_select);
        assertEquals("[5, 1]", stored("favorites", "fvipId", "1", "fgoodsId"));
        favourites.onRefresh();
        waitFor("two again", () -> list.getChildCount() == 2);
    }

    @Test
    public void cartSelectsTotalsChangesDeletesAndSettles() throws Exception {
        // The cart is started directly after login. Its lines are 蕾丝上衣 at 55.00 × 1 and 条纹衬衫 at
        // 60.00 × 2.
        buyer();
        ShoppingCart cart = start(ShoppingCart.class);
        ListView lines = (ListView) view(cart, R.id.id_dcphShopCart_listview);
        waitFor("two lines", () -> lines.getChildCount() == 2);
        String rows = screenText(lines);
        assertTrue(rows, rows.contains("蕾丝上衣\n蓝/M\n￥55.00\n1\n") && rows.contains("条纹衬衫\n粉/S\n￥60.00\n2\n"));

        tap(lines.getChildAt(0), R.id.item_shoppingcart_state);
        assertEquals("55.00", text(cart, R.id.id_dcphShopCart_sumPrice));
        tap(cart, R.id.id_dcphShopCart_stateAll);
        assertEquals("175.00", text(cart, R.id.id_dcphShopCart_sumPrice));

        // Quantity 2 -> 3 in the dialog; "-" never goes under 1.
        numberDialog(lines, 1, R.id.dialog_shoppingcart_editNum_add, "3", DialogInterface.BUTTON_POSITIVE);
        // At quantity 3 the total is 55 + 3 × 60 = 235.00, and cart row fid 2 stores 3 on the
        // server.
        waitFor("new total", () -> "235.00".equals(text(cart, R.id.id_dcphShopCart_sumPrice)));
        assertEquals("[3]", stored("carts", "fid", "2", "fnumber"));
        numberDialog(lines, 0, R.id.dialog_shoppingcart_editNum_reduce, "1", DialogInterface.BUTTON_NEGATIVE);
        // An emptied number: "+" gives 1, "-" leaves it empty, and confirming it changes nothing.
        tap(lines.getChildAt(1), R.id.item_shoppingcart_editNum);
        // The dialog is fetched through ShadowDialog and cast to the support-library AlertDialog,
        // the type this quantity dialog has.
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText number = (EditText) view(d, R.id.dialog_shoppingcart_editNum_edit);
        number.setText("");
        tap(d, R.id.dialog_shoppingcart_editNum_add);
        assertEquals("1", number.getText().toString());
        number.setText("");
        tap(d, R.id.dialog_shoppingcart_editNum_reduce);
        assertEquals("", number.getText().toString());
        // Confirming the emptied number must leave quantity 3 in place. The 180.00 after the
        // delete below relies on it: 3 × 60.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Edit mode: delete the first line; the total drops at once and stays on leaving it.
        tap(cart, R.id.title_tv_right);
        tap(lines.getChildAt(0), R.id.item_shoppingcart_delete);
        waitFor("one line", () -> lines.getAdapter().getCount() == 1);
        // 180.00 is 235.00 − 55.00, the deleted line's price.
        assertEquals("180.00", text(cart, R.id.id_dcphShopCart_sumPrice));
        assertEquals("[]", stored("carts", "fid", "1", "fnumber"));
        // Leaving edit mode must keep the selection total at 180.00.
        tap(cart, R.id.title_tv_right);
        assertEquals("180.00", text(cart, R.id.id_dcphShopCart_sumPrice));

        waitFor("row", () -> lines.getChildCount() == 1);
        // Clicking the remaining line opens its good, goods 11, passed as a string goodsId extra.
        click(lines, 0);
        assertEquals("11", shadowOf(cart).getNextStartedActivity().getExtras().getString("goodsId"));
        // Settle passes the selected lines to ConfirmOrder as a serializable list: one line, with
        // number 3.
        tap(cart, R.id.id_dcphShopCart_btnSettle);
        List<?> settled = (List<?>) follow(cart, ConfirmOrder.class).getIntent().getExtras().getSerializable("selectArray");
        assertEquals(1, settled.size());
        assertEquals(3, ((CartGoodsItem) settled.get(0)).getNum());
    }

    @Test
    public void boughtGoodsListThePaidOrdersAndANewlyPaidOne() throws Exception {
        MyCollectActivity collect = myCollect(buyer());
        // The second top button switches MyCollectActivity to the bought-goods tab.
        tap(collect, R.id.id_dcphGroup_topBtn02);
        GroupChildrenHasBuy bought = fragment(collect, GroupChildrenHasBuy.class);
        ListView list = list(bought, R.id.id_dcphGroupChildrenHasbuy_listview);
        // Orders 1-8 are paid (16 lines, 高腰牛仔裤 refused); 9 is unpaid and 10 refunded.
        waitFor("paid lines", () -> list.getAdapter().getCount() == 15);
        assertFalse(rows(list).contains("粉S"));
        assertFalse(rows(list).contains("高腰牛仔裤"));

        // Settle the cart (goods 10 and 11), pay from the wallet, and the goods are bought.
        ShoppingCart cart = start(ShoppingCart.class);
        // Both cart lines, goods 10 and 11, are selected and settled together.
        waitFor("cart", () -> ((ListView) view(cart, R.id.id_dcphShopCart_listview)).getAdapter().getCount() == 2);
        tap(cart, R.id.id_dcphShopCart_stateAll);
        tap(cart, R.id.id_dcphShopCart_btnSettle);
        ConfirmOrder order = follow(cart, ConfirmOrder.class);
        // The address, the pay way picked in the dialog and a fare starting with ￥ are each waited
        // for before submitting.
        waitFor("address", () -> text(order, R.id.id_dcphConfirmOrder_name).contains("王小明"));
        tap(order, R.id.id_dcphConfirmOrder_payWay);
        tap(ShadowAlertDialog.getLatestAlertDialog(), R.id.lin_pay_payfor);
        waitFor("fare", () -> text(order, R.id.id_dcphConfirmOrder_fare).startsWith("￥"));
        tap(order, R.id.id_dcphConfirmOrder_submit);
        ConfirmPay pay = follow(order, ConfirmPay.class);
        // Reflection reads the private flag isSetPayPassword, and the test waits for it to be true
        // before tapping submit, so the password dialog is the one that appears.
        Field known = ConfirmPay.class.getDeclaredField("isSetPayPassword");
        known.setAccessible(true);
        waitFor("pay password known", () -> known.getBoolean(pay));
        tap(pay, R.id.id_dcphConfirmPay_submit);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.ed_pay_item_password)).setText("111111");
        tap(password, R.id.bt_item_sure);
        // The toast 支付成功 is the test's sign that the wallet payment went through.
        waitFor("paid", () -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));

        bought.onRefresh();
        // 17 is the 15 earlier lines plus 2 newly paid ones: 蕾丝上衣 蓝M × 1 and 条纹衬衫 粉S × 2.
        waitFor("bought goods", () -> list.getAdapter().getCount() == 17);
        String after = rows(list);
        assertTrue(after, after.contains("蕾丝上衣\n蓝M\n×1\n") && after.contains("条纹衬衫\n粉S\n×2\n"));
    }

    @Test
    public void screensRefuseAnEndedPeriodAndIncompleteSelections() throws Exception {
        BuyMainActivity main = buyer();
        ShopChildrenBuy buy = fragment(main, ShopChildrenBuy.class);
        ListView list = list(buy, R.id.id_dcphShopChildBuy_listview);
        waitFor("periods", () -> list.getChildCount() == 2);
        // The running period is set to end 4 seconds from now, short enough for the row's
        // countdown to reach zero within the wait.
        long end = System.currentTimeMillis() + 4000;
        synchronized (server.store()) {
            advert(1).put("fendTime", end);
        }
        buy.onRefresh();
        // The row's timer takes the new time at its next tick, and stops at zero.
        waitFor("period ended", () -> {
            // Each check advances the main looper by one second so the countdown's ticks run. The
            // condition holds once the row shows all zeros.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return screenText(list.getChildAt(0)).startsWith("0\n天\n00\n时\n00\n分\n00\n");
        });
        tap(list.getChildAt(0), R.id.item_dcphChildBuy_enty);
        // An ended period's button shows a toast and starts no activity.
        assertEquals("亲，本期拼团已结束~", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Once over on the server, a pull drops it; the row it leaves to the running period opens that.
        waitFor("period over", () -> System.currentTimeMillis() > end);
        buy.onRefresh();
        waitFor("one period", () -> list.getAdapter().getCount() == 1 && screenText(list).contains("男装清仓专场"));
        // Row 0 now belongs to 男装清仓专场, and its button must open that period, not the ended one.
        tap(list.getChildAt(0), R.id.item_dcphChildBuy_enty);
        assertEquals("男装清仓专场", text(follow(main, GoodsArray.class), R.id.id_dcphGoodsArray_title));

        GoodsDetail detail = detail("6");
        View pop = popup(detail, R.id.id_dcphGoodsDetail_add2cart).getContentView();
        int add = R.id.id_dcphGoodsDetail_popwindow_position;
        // Missing choices block the add in a fixed order: colour first, then size, then a quantity
        // of 0.
        tap(pop, add);
        assertEquals("请选择货品颜色", ShadowToast.getTextOfLatestToast());
        pick(pop, R.id.id_dcphGoodsDetail_popwindow_gridview_color, 0);
        tap(pop, add);
        assertEquals("请选择货品尺码", ShadowToast.getTextOfLatestToast());
        pick(pop, R.id.id_dcphGoodsDetail_popwindow_gridview_size, 0);
        quantity(pop, 0, "0");
        tap(pop, add);
        assertEquals("亲，请正确填写商品数量", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts wrote a cart row for goods 6.
        assertEquals("[]", stored("carts", "fgoodsId", "6", "fnumber"));
    }

    @Test
    public void recycledCellsShowTheirOwnGoodAndATargetOfZeroDraws() throws Exception {
        synchronized (server.store()) { // 马甲 (goods 22) has no target count, 格子衬衫 (21) a target of 0
            for (JSONObject g : server.store().table("goods")) {
                // Goods 22 gets a JSON null target and goods 21 a target of 0. Goods below 21 keep
                // theirs.
                if (g.optInt("fid") >= 21) g.put("fpnum", g.optInt("fid") == 22 ? JSONObject.NULL : 0);
            }
        }
        BuyMainActivity main = buyer();
        ListView periods = list(fragment(main, ShopChildrenBuy.class), R.id.id_dcphShopChildBuy_listview);
        waitFor("periods", () -> periods.getChildCount() == 2);
        click(periods, 0);
        AbsListView grid = (AbsListView) view(follow(main, GoodsArray.class), R.id.id_dcphGoodsArray_gridview);
        waitFor("first page", () -> grid.getChildCount() == 20);
        // The cell built for goods 18 is reused as convertView for goods 22. Goods 22's null
        // target must leave no progress text behind, so only name and price remain.
        View cell = grid.getAdapter().getView(4, null, grid); // 防晒衣, 已拼6件，还差29件！
        assertEquals("马甲\n￥70.00\n", screenText(grid.getAdapter().getView(0, cell, grid)));
        // Drawing cell 1, goods 21, into a 200 × 200 bitmap runs its drawing code. With a target
        // of 0 it must read as complete.
        grid.getChildAt(1).draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertTrue(screenText(grid.getChildAt(1)).contains("拼货成功啦"));

        View pop = popup(detail("6"), R.id.id_dcphGoodsDetail_add2cart).getContentView();
        AbsListView colours = (AbsListView) view(pop, R.id.id_dcphGoodsDetail_popwindow_gridview_color);
        // The colour grid's view for 蓝 is reused for position 1 and must then show only 灰.
        View blue = colours.getAdapter().getView(0, null, colours);
        assertEquals("灰\n", screenText(colours.getAdapter().getView(1, blue, colours)));
    }

    private static BuyMainActivity buyer() throws Exception {
        // Logs in as buyer 13800000001 and returns the BuyMainActivity that the login leads to.
        return follow(AppStartTest.typeLogin("13800000001", "123456"), BuyMainActivity.class);
    }

    private static MyCollectActivity myCollect(BuyMainActivity main) throws Exception {
        ((ViewGroup) view(main, R.id.tab_widget)).getChildAt(3).performClick();
        waitFor("user tab", () -> main.findViewById(R.id.buy_id_dcphUser_colect_layout) != null);
        tap(main, R.id.buy_id_dcphUser_colect_layout);
        return follow(main, MyCollectActivity.class);
    }

    private static GoodsDetail detail(String goodsId) throws Exception {
        // Starts GoodsDetail with a goodsId extra and returns once the title is non-empty, meaning
        // the good's data has been shown.
        GoodsDetail detail = start(GoodsDetail.class, new Intent().putExtra("goodsId", goodsId));
        waitFor("good " + goodsId, () -> text(detail, R.id.id_dcphGoodsDetail_title).length() > 0);
        return detail;
    }

    /** Taps a button of the screen and returns the popup it shows. */
    private static PopupWindow popup(Activity screen, int button) {
        tap(screen, button);
        // The application's latest popup is taken as the one this tap showed, and the assertion
        // fails the test if it is not showing.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return pop;
    }

    /** Taps the colour or size at the position in the selection popup's grid. */
    private static void pick(View pop, int gridId, int position) {
        AbsListView grid = (AbsListView) pop.findViewById(gridId);
        // Laid-out positions use their child view. Others get a fresh view from the adapter, so a
        // position off the grid can still be clicked. The item id passed is 0.
        View item = grid.getChildCount() > position ? grid.getChildAt(position) : grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(item, position, 0);
    }

    /** In the quantity dialog of a cart line: taps + or -, checks the number, and closes with a button. */
    private static void numberDialog(ListView lines, int row, int plusOrMinus, String expected, int close) {
        tap(lines.getChildAt(row), R.id.item_shoppingcart_editNum);
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        tap(d, plusOrMinus);
        // The number is checked after the single + or - tap and before the dialog closes with the
        // given button.
        assertEquals(expected, text(d, R.id.dialog_shoppingcart_editNum_edit));
        d.getButton(close).performClick();
    }

    /** Types a quantity in a row of the selection popup's quantity list. */
    private static void quantity(View pop, int row, String value) {
        ListView list = (ListView) view(pop, R.id.id_dcphGoodsDetail_popwindow_listview);
        ((EditText) view(list.getAdapter().getView(row, null, list), R.id.item_dcphGoodsNum_edtNum0)).setText(value);
    }

    /** The texts of every row of a list, laid out or not. */
    private static String rows(AbsListView list) {
        StringBuilder out = new StringBuilder();
        // Every position gets a freshly built view with no convertView, so rows off screen are
        // included and no recycled view mixes texts.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(screenText(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    private static void click(AbsListView list, int position) {
        // Child indexes count from the first visible position, so position 1 with row 0 first
        // visible is child 1. The id comes from the adapter.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    private static View view(Object in, int id) {
        // Activities and dialogs are searched through their own findViewById. Any other object is
        // cast to View, so anything else throws ClassCastException.
        return in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static void tap(Object in, int id) {
        view(in, id).performClick();
    }

    private static String text(Object in, int id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    private static ListView list(Fragment fragment, int id) {
        // Searches the fragment's root view, so the fragment must already have created its view.
        return (ListView) fragment.getView().findViewById(id);
    }

    private static int drawable(ImageView view) {
        // Robolectric's shadow records the resource a drawable was built from, and comparing that
        // to R.drawable ids tells which icon is shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static JSONObject advert(int id) {
        // Returns the store's own JSONObject, so a put on it changes what the server later
        // answers, and callers hold the store's lock around such edits. A missing id fails the
        // test.
        for (JSONObject a : server.store().table("adverts")) if (a.optInt("fid") == id) return a;
        throw new AssertionError("no advert " + id);
    }

    /** The server's rows of a table whose key has the value, as their fields joined by "/". */
    private static String stored(String table, String key, String value, String... fields) {
        List<String> out = new ArrayList<>();
        // The same lock as the tests' edits is held while reading. A field missing in a row reads
        // as an empty string through optString.
        synchronized (server.store()) {
            for (JSONObject r : server.store().table(table)) {
                if (!r.optString(key).equals(value)) continue;
                StringBuilder row = new StringBuilder();
                for (String f : fields) row.append(row.length() > 0 ? "/" : "").append(r.optString(f));
                out.add(row.toString());
            }
        }
        // With no matching row the result is "[]". Otherwise rows come in store order, e.g.
        // [1/蓝/M/3, 1/灰/M/2].
        return out.toString();
    }

    /** The screen's fragment of the type, or its tab's. */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // The manager's list is copied so that appending children does not change it. The index
        // loop also reaches the appended fragments, so nested fragments are searched level by
        // level.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) return type.cast(all.get(i));
            List<Fragment> children = all.get(i).getChildFragmentManager().getFragments();
            if (children != null) all.addAll(children);
        }
        // Fails the test when no fragment of the type exists at any depth.
        throw new AssertionError("no " + type.getSimpleName());
    }
}
