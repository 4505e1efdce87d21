/*
 * Drives the selling side of the app end to end under Robolectric. Each test logs in through the
 * login screen, taps views found by their visible text, and waits for list pages to arrive. It
 * then checks both what the screens show and the JSON records in the server's store. Reads and
 * writes of the store take its monitor, and some tests hold that monitor on purpose while they act
 * on the screen. forResult and giveResult must be called as a pair, because the started intent is
 * kept in a field between the two calls. MediaStoreStandIn supplies the gallery rows that the
 * photo picker reads.
 */
package com.ph.gzdc.dcph;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.ph.gzdc.dcph.activity.*;
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.sell_client.SellMainActivity;
import com.ph.gzdc.dcph.sell_client.activity.*;
import com.ph.gzdc.dcph.sell_client.photopicker.activity.*;
import com.ph.gzdc.dcph.utils.MyApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.imageio.ImageIO;

import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the supplier's goods, publishing, incoming and back orders, the sales chart, and the admin's review. */
public class SellerTest extends AppTest {
    /**
     * Holds the intent of the last screen started for a result by forResult, which giveResult
     * replays to deliver that screen's result; a second forResult before giveResult overwrites it.
     */
    private IntentForResult asked;

    /**
     * Walks the four tabs of 我的商品 in pager order, reading each tab's list only after its footer
     * reads 已是全部, then takes POLO衫 off the shelf and puts 牛仔外套 back on.
     */
    @Test
    public void myGoodsByStatusTabsAndShelfChanges() throws Exception {
        WaresActivity wares = follow(click(supplierMyTab(), "我的商品"), WaresActivity.class);
        ListView all = waresTab(wares, "所有的", 0);
        assertEquals("儿童运动鞋\n颜色：粉,白,红 尺寸：均码\n拼团数：25\n￥50.00\n17\n正在审核\n", row(all, 0));
        swipeToEnd(all);
        // Pages hold ten rows, so 20 rows means exactly one more page arrived after the swipe.
        waitFor("page 2 of 4", () -> rows(all) == 20);

        ListView review = waresTab(wares, "审核中", 1);
        assertEquals(Arrays.asList("儿童运动鞋", "儿童卫衣", "雪纺长裙", "针织裙"), names(review));
        click(rowView(review, 0), "正在审核");
        assertEquals("商品正在审核", ShadowToast.getTextOfLatestToast());

        ListView shelf = waresTab(wares, "已上架", 2); // 26 on the shelf, ten a page
        assertEquals(Arrays.asList("POLO衫", "修身西裤", "休闲夹克", "商务衬衫", "马甲"), names(shelf).subList(0, 5));
        swipeToEnd(shelf);
        waitFor("shelf page 2", () -> rows(shelf) == 20);
        synchronized (server.store()) { // page 3 comes in while the dialog is open, and the rows are bound again
            swipeToEnd(shelf);
            click(rowView(shelf, 0), "点击下架");
        }
        // Waiting for no pending layout as well as 26 rows makes sure the third page's rows are
        // bound before the dialog opened under the lock is answered.
        waitFor("shelf page 3", () -> rows(shelf) == 26 && !shelf.isLayoutRequested());
        confirm("确认下架商品吗？");
        // record returns a fresh copy on each call, so each poll sees the store's current fstatus;
        // 0 is the value expected once 下架 has been handled.
        waitFor("POLO衫 off the shelf", () -> record("goods", 29).getInt("fstatus") == 0);

        ListView off = waresTab(wares, "已下架", 3);
        int last = rows(off) - 1; // loaded beside the shelf tab, likely before POLO衫 went off
        assertEquals("牛仔外套", names(off).get(last));
        click(rowView(off, last), "点击上架");
        confirm("确认上架商品吗？");
        // Putting the good back is expected to set fstatus 2, the same value POLO衫 had while on
        // the shelf.
        waitFor("牛仔外套 back on the shelf", () -> record("goods", 25).getInt("fstatus") == 2);
        assertEquals("成功:", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Publishes a good for the upcoming period with two gallery photos and keeps it through a
     * recreate. It then picks colours and sizes, has the admin approve the good, and moves the
     * period's start into the past so that a buyer can find it.
     */
    @Test
    public void publishToUpcomingPeriodWithGalleryPhotosThenAdminApprovesAndPeriodListsIt() throws Exception {
        // mDataList is static, so photos left by an earlier test would otherwise be counted in the
        // grid.
        PublishActivity.mDataList.clear();
        gallery("Camera", 3);
        SellMainActivity main = login("13800000002", SellMainActivity.class);
        PublishActivity draft = publishForUpcoming(main);
        fill(draft, "儿童牛仔背带裤", "全棉牛仔，三色可选", "48.5");
        TypeActivity types = forResult(draft, R.id.sell_id_publish_ly_classify, TypeActivity.class);
        ListView typeList = (ListView) types.findViewById(R.id.id_type_listview);
        waitFor("goods types", () -> typeList.getAdapter().getCount() == 5);
        // Picks the type at position 2; the screen then shows 童装, and the stored record gets
        // ftypeId 3.
        typeList.performItemClick(rowView(typeList, 2), 2, 2);
        giveResult(draft, types);

        // the add cell, 从相册中选择, the bucket, two photos, 完成: back to a new publish screen
        grid(draft).performItemClick(null, 0, 0);
        click(popupView(), "从相册中选择");
        ImageBucketChooseActivity buckets = leave(draft, ImageBucketChooseActivity.class);
        ListView bucketList = (ListView) buckets.findViewById(R.id.id_imageBucket_listview);
        assertEquals("Camera\n3张\n", row(bucketList, 0));
        bucketList.performItemClick(rowView(bucketList, 0), 0, 0);
        ImageChooseActivity choose = leave(buckets, ImageChooseActivity.class);
        AdapterView<?> pictures = (AdapterView<?>) choose.findViewById(R.id.id_imageChoose_gridview);
        pictures.performItemClick(null, 0, 0);
        pictures.performItemClick(null, 1, 1);
        // click returns the choose screen; pausing it mirrors what happens on a phone once the
        // publish screen it started covers it.
        new Instrumentation().callActivityOnPause(click(choose, "完成(2/9)"));
        // Builds the publish screen from the intent that 完成 started; recreate then runs the
        // save-and-restore of a rotation.
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, shadowOf(choose).getNextStartedActivity())
                .setup().recreate().get(); // and the phone turns
        assertEquals("the draft is kept", "儿童牛仔背带裤 童装", text(publish, R.id.sell_id_publish_et_name) + " "
                + text(publish, R.id.sell_id_publish_tv_size_typeId));
        // The grid adds one add cell after the photos, so two photos give a count of 3.
        assertEquals("two photos and the add cell", 3, grid(publish).getAdapter().getCount());

        grid(publish).performItemClick(null, 1, 1);
        ViewPager zoom = (ViewPager) leave(publish, ImageZoomActivity.class).findViewById(R.id.id_imageZoom_viewpager);
        // Tapping grid position 1 opens the zoom pager on its second page, with both photos in it.
        assertEquals("2 photos, the second shown", "2 1", zoom.getAdapter().getCount() + " " + zoom.getCurrentItem());

        // colours 红 and 卡其 (added by hand), sizes S and M
        SizeinventoryActivity sizes = forResult(publish, R.id.sell_id_publish_ly_size, SizeinventoryActivity.class);
        click(sizes.findViewById(R.id.sell_id_size_color_layout));
        // The colour grid starts with 6 entries and 红 is at index 0; once 卡其 is added, the grid
        // has 7 entries and 卡其 is the last, index 6.
        tick(popupGrid(R.id.sell_id_size_gl, 6), 0);
        ((EditText) popupView().findViewById(R.id.sell_id_size_et)).setText("卡其");
        click(popupView().findViewById(R.id.sell_id_size_btn_add));
        tick(popupGrid(R.id.sell_id_size_gl, 7), 6);
        assertTrue("红 ticked in the grid built again", box(popupGrid(R.id.sell_id_size_gl, 7), 0).isChecked());
        click(popupView().findViewById(R.id.sell_id_size_btn_save));
        click(sizes.findViewById(R.id.sell_id_size_size_layout));
        tick(popupGrid(R.id.sell_id_size_size_gl, 6), 0);
        tick(popupGrid(R.id.sell_id_size_size_gl, 6), 1);
        assertTrue("S ticked when drawn again", box(popupGrid(R.id.sell_id_size_size_gl, 6), 0).isChecked());
        click(popupView().findViewById(R.id.sell_id_size_size_btn_save));
        // Two colours times two sizes give four inventory rows.
        assertEquals("colour x size rows", 4, ((ListView) sizes.findViewById(R.id.sell_id_size_listview)).getCount());
        // both popups opened again and cancelled: the saved choice stays
        click(sizes.findViewById(R.id.sell_id_size_color_layout));
        popupGrid(R.id.sell_id_size_gl, 6);
        click(popupView().findViewById(R.id.sell_id_size_btn_cancel));
        click(sizes.findViewById(R.id.sell_id_size_size_layout));
        popupGrid(R.id.sell_id_size_size_gl, 6);
        click(popupView().findViewById(R.id.sell_id_size_size_btn_cancel));
        click(sizes.findViewById(R.id.sell_id_size_btn_submit));
        giveResult(publish, sizes);
        // The summary joins the colours and the sizes with commas and puts a slash between the two
        // groups. Splitting on either sign and comparing as sets ignores the order.
        assertEquals(set("红", "卡其", "S", "M"), set(text(publish, R.id.sell_id_publish_tv_sizeinventory2).split("[,/]")));

        click(publish, "发布");
        waitFor("上传成功", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The seed holds 31 goods, so the new good gets fid 32.
        JSONObject good = record("goods", 32);
        // The typed price 48.5 is expected back as 48.50, and fadvertId 3 is the upcoming period
        // chosen through publishForUpcoming.
        assertEquals("儿童牛仔背带裤 全棉牛仔，三色可选 48.50 1 1 3 3",
                fields(good, "fname", "finfo", "fsupplierPrice", "fstatus", "fsupplierId", "fadvertId", "ftypeId"));
        // The "" entry means the joined text splits into one empty piece, as a comma right before
        // the slash would give.
        assertEquals(set("红", "卡其", "", "S", "M"), set((good.getString("fcolor") + "/" + good.getString("fsize")).split("[,/]")));
        for (Object img : Arrays.asList(good.getJSONArray("imgs").get(0), good.getJSONArray("imgs").get(1))) {
            // Both image names must be served with a non-zero length from the uploadImg/goods path
            // of the server.
            assertTrue("served", new URL(MyApp.SERVER + "/uploadImg/goods/" + img).openConnection().getContentLength() > 0);
        }
        assertTrue("the draft is cleared", text(publish, R.id.sell_id_publish_et_name).isEmpty() && PublishActivity.mDataList.isEmpty());

        // the admin sees it under review (newest first) and approves it
        ListView review = (ListView) login("13800000003", AdminActivity.class).findViewById(R.id.id_admin_listview);
        waitFor("goods to review", () -> rows(review) == 10);
        // The newest good comes first, so the new good is row 0; (?s) lets .* span the newlines of
        // the middle fields.
        assertTrue(row(review, 0), row(review, 0).matches("儿童牛仔背带裤\n(?s).*\n正在审核\n点击通过审核\n"));
        click(rowView(review, 0), "点击通过审核");
        confirm("确认通过该商品审核吗？");
        // After approval, the list must reload to a full first page whose top row now offers 下架.
        waitFor("approved and listed again", () -> record("goods", 32).getInt("fstatus") == 2 && rows(review) == 10
                && row(review, 0).endsWith("已上架\n点击下架\n"));

        // the period opens, and a buyer finds the good among its goods
        synchronized (server.store()) {
            // Setting the third advert's start time to a minute ago turns it from upcoming into
            // running before the buyer logs in.
            server.store().table("adverts").get(2).put("fstartTime", System.currentTimeMillis() - 60000);
        }
        BuyMainActivity buyer = login("13800000001", BuyMainActivity.class);
        ListView running = (ListView) buyer.findViewById(R.id.id_dcphShopChildBuy_listview);
        // The moved period is the third of three running periods and is opened from row 2.
        waitFor("running periods", () -> rows(running) == 3);
        assertTrue(row(running, 2).contains("童装预告专场"));
        running.performItemClick(rowView(running, 2), 2, 2);
        AdapterView<?> goods = (AdapterView<?>) follow(buyer, GoodsArray.class).findViewById(R.id.id_dcphGoodsArray_gridview);
        waitFor("the period's goods", () -> goods.getAdapter().getCount() == 1);
        assertTrue(row(goods, 0).contains("儿童牛仔背带裤"));
    }

    /**
     * Adds four order lines so the supplier's orders span three pages (10, 20 and 21 rows). It
     * then accepts the first line, and refuses the second while checking that no reload starts
     * before the server answers.
     */
    @Test
    public void incomingOrdersPagedAcceptedAndRefused() throws Exception {
        moreOrderLines();
        OrderReceivingActivity orders = follow(click(supplierMyTab(), "我要接单"), OrderReceivingActivity.class);
        ListView list = (ListView) orders.findViewById(R.id.sell_id_OrderReceiving_listview);
        waitFor("first page", () -> rows(list) == 10);
        assertTrue(row(list, 0).startsWith("毛呢短裙\n颜色：粉 尺寸：均码\n"));
        assertTrue(button(list, 0, R.id.sell_id_order_acceptBtn).isEnabled());
        // Row 6 is already refused in the seed, so its accept button is disabled.
        assertFalse("line 18 was refused", button(list, 6, R.id.sell_id_order_acceptBtn).isEnabled());
        swipeToEnd(list);
        waitFor("second page", () -> rows(list) == 20);
        assertTrue(row(list, 16).startsWith("纯棉T恤\n"));
        swipeToEnd(list);
        waitFor("third page", () -> rows(list) == 21);

        click(button(list, 0, R.id.sell_id_order_acceptBtn));
        confirm("确定接受订单吗？");
        waitFor("line 15 accepted", () -> record("orderLines", 15).getInt("fstatus") == 2
                && "已接单".equals(ShadowToast.getTextOfLatestToast()));
        // Accepting reloads from page one, so the list shrinks back to ten rows.
        waitFor("page 1 again", () -> rows(list) == 10);
        assertFalse("line 15 shown accepted", button(list, 0, R.id.sell_id_order_acceptBtn).isEnabled());
        click(button(list, 1, R.id.sell_id_order_Refusebtn));
        // Waits for the earlier list request to end, so that the check made under the lock sees
        // only requests started by the refusal.
        waitFor("no list request left", () -> !requesting("getSupplierOrder"));
        synchronized (server.store()) { // the server holds its answers while the requests sent are looked at
            confirm("确定拒绝订单吗？");
            // Running the main looper lets the dialog's click handler and any work it posts run,
            // so a reload started too early would already have its request thread by the
            // assertion.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("no reload before the answer", requesting("getSupplierOrder"));
        }
        waitFor("line 16 refused", () -> record("orderLines", 16).getInt("fstatus") == 0
                && "已拒单，货款已退回买家".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("line 16 shown refused", () -> rows(list) == 10 && !button(list, 1, R.id.sell_id_order_Refusebtn).isEnabled());
        // Refusing is expected to refund the line (2 pieces at 85.00) to buyer 1, whose ftotal
        // becomes 5170.00.
        assertEquals("the buyer gets 2 x 85.00 back", "5170.00", record("vips", 1).getString("ftotal"));
        // The line's order is expected to reach status 13 once none of its lines is left to
        // decide.
        assertEquals("order DC20160008 waits for shipping", 13, record("orders", 8).getInt("fstatusId"));
    }

    /**
     * The back-order list uses the same list and button ids as the incoming-orders screen and
     * pages the same 21 lines.
     */
    @Test
    public void backOrderListShowsLinesWithTheirStatus() throws Exception {
        moreOrderLines();
        BackOrderListActivity back = follow(click(supplierMyTab(), "退单列表"), BackOrderListActivity.class);
        ListView list = (ListView) back.findViewById(R.id.sell_id_OrderReceiving_listview);
        waitFor("first page", () -> rows(list) == 10);
        assertTrue(row(list, 0).startsWith("毛呢短裙\n颜色：粉 尺寸：均码\n"));
        click(button(list, 0, R.id.sell_id_order_acceptBtn));
        // On this screen the accept button only shows a toast and does not send a request.
        assertEquals("有货", ShadowToast.getTextOfLatestToast());
        assertFalse("line 18 was refused", button(list, 6, R.id.sell_id_order_Refusebtn).isEnabled());
        swipeToEnd(list);
        waitFor("second page", () -> rows(list) == 20);
        assertFalse("line 2 was accepted", button(list, 16, R.id.sell_id_order_acceptBtn).isEnabled());
        swipeToEnd(list);
        waitFor("third page", () -> rows(list) == 21);
    }

    /**
     * Rebuilds the expected chart from the store and compares it with the chart's x labels,
     * columns and line for the last seven days.
     */
    @Test
    public void salesChartShowsTheLastSevenDaysOfPaidLines() throws Exception {
        AnalyzeActivity analyze = follow(click(supplierMyTab(), "销售分析"), AnalyzeActivity.class);
        ComboLineColumnChartView chart = (ComboLineColumnChartView) analyze.findViewById(R.id.chart);
        waitFor("the chart's days", () -> chart.getComboLineColumnChartData().getAxisXBottom().getValues().size() == 7);
        ComboLineColumnChartData data = chart.getComboLineColumnChartData();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        double[] amount = new double[7], pieces = new double[7];
        // For each order line, the day its order was paid is compared with each of the seven days;
        // only lines with fstatus 1 or 2 are counted.
        for (JSONObject l : server.store().table("orderLines")) {
            JSONObject o = record("orders", l.getInt("forderId"));
            // Orders without fpayTime give "", which never equals a formatted day, so unpaid lines
            // are skipped.
            String paid = o.has("fpayTime") ? day.format(new Date(o.getLong("fpayTime"))) : "";
            for (int d = 0; d < 7; d++) {
                // Day index 6 is today and index 0 is six days back; for example, d = 4 looks at
                // now minus 2 × 86400000 ms.
                if (paid.equals(day.format(new Date(System.currentTimeMillis() - (6 - d) * 86400000L)))
                        && (l.getInt("fstatus") == 1 || l.getInt("fstatus") == 2)) {
                    // The amount per day is the sum of supplier price times pieces; for example, 2
                    // pieces at 85.00 add 170.00.
                    amount[d] += l.getDouble("supplierPrice") * l.getInt("fnum");
                    pieces[d] += l.getInt("fnum");
                }
            }
        }
        for (int d = 0; d < 7; d++) {
            String date = day.format(new Date(System.currentTimeMillis() - (6 - d) * 86400000L));
            // The chart labels drop the year: substring(5) cuts the leading "yyyy-" from the
            // formatted day.
            assertEquals(date.substring(5), new String(data.getAxisXBottom().getValues().get(d).getLabelAsChars()));
            assertEquals(date, pieces[d], data.getColumnChartData().getColumns().get(d).getValues().get(0).getValue(), 0.001);
            assertEquals(date, amount[d], data.getLineChartData().getLines().get(0).getValues().get(d).getY(), 0.001);
        }
        // Guards against a pass in which every expected and shown value is zero.
        assertTrue("the seed has paid lines this week", Arrays.stream(amount).sum() > 0);
        assertEquals(analyze.getResources().getColor(R.color.black), data.getAxisXBottom().getTextColor());
    }

    /**
     * The admin toggles POLO衫 off and on again, loads all four pages, and opens row 3's detail,
     * which must hide the buy bar.
     */
    @Test
    public void adminTakesOffPutsBackPagesAndOpensDetailWithoutBuyBar() throws Exception {
        AdminActivity admin = login("13800000003", AdminActivity.class);
        ListView list = (ListView) admin.findViewById(R.id.id_admin_listview);
        // The second condition waits until the list has laid out child views, not just filled its
        // adapter.
        waitFor("all goods, page 1", () -> rows(list) == 10 && list.getChildCount() > 1);
        assertEquals("POLO衫\n颜色：黑,白 尺寸：M,L\n拼团数：40\n￥40.00\n3\n已上架\n点击下架\n", row(list, 2));
        click(rowView(list, 2), "点击下架");
        confirm("确认下架商品吗？");
        waitFor("POLO衫 shown off the shelf", () -> record("goods", 29).getInt("fstatus") == 0 && rows(list) == 10
                && row(list, 2).endsWith("已下架\n点击上架\n"));
        click(rowView(list, 2), "点击上架");
        confirm("确认上架商品吗？");
        waitFor("POLO衫 back on the shelf", () -> record("goods", 29).getInt("fstatus") == 2 && rows(list) == 10
                && row(list, 2).endsWith("已上架\n点击下架\n"));

        for (int page = 2; page <= 4; page++) {
            // 31 goods at ten a page give 10, 20, 30 and then 31 rows; min caps the last page.
            int shown = Math.min(31, 10 * page);
            swipeToEnd(list);
            waitFor("page " + page, () -> rows(list) == shown);
        }
        // After all pages are loaded, row 3 is 修身西裤, goods 28.
        list.performItemClick(rowView(list, 3), 3, list.getAdapter().getItemId(3));
        GoodsDetail detail = follow(admin, GoodsDetail.class);
        waitFor("修身西裤 (goods 28)", () -> "修身西裤".equals(text(detail, R.id.id_dcphGoodsDetail_title)));
        assertEquals("no buy bar", View.GONE, detail.findViewById(R.id.linearLayout).getVisibility());
    }

    /**
     * Checks the publish screen's checks in order: the empty title, then the missing sizes, then
     * an empty size pick, then the defaults kept after back, then a camera photo, then an empty
     * supplier id. Only after all of these does it publish.
     */
    @Test
    public void publishChecksDefaultsEmptySizeAnswerSupplierIdAndCamera() throws Exception {
        PublishActivity.mDataList.clear();
        SellMainActivity main = login("13800000002", SellMainActivity.class);
        // Starting a publish for a period and then backing out must not leave that period on the
        // later publish.
        PublishActivity discarded = publishForUpcoming(main); // begun for a period, then left with back
        discarded.onBackPressed();
        new Instrumentation().callActivityOnPause(discarded);
        PublishActivity publish = follow(click(myTab(main), "发布商品"), PublishActivity.class);
        assertEquals("商品标题不能为空", toastAfter(publish, "发布"));
        fill(publish, "草编遮阳帽", "夏季透气", "12");
        assertEquals("no colours and sizes yet", "商品尺寸不能为空", toastAfter(publish, "发布"));

        SizeinventoryActivity sizes = forResult(publish, R.id.sell_id_publish_ly_size, SizeinventoryActivity.class);
        click(sizes.findViewById(R.id.sell_id_size_btn_submit));
        giveResult(publish, sizes);
        // With no colours and no sizes picked, only the slash between the two groups remains.
        assertEquals("nothing picked", "/", text(publish, R.id.sell_id_publish_tv_sizeinventory2));
        assertEquals("商品尺寸不能为空", toastAfter(publish, "发布"));

        sizes = forResult(publish, R.id.sell_id_publish_ly_size, SizeinventoryActivity.class);
        sizes.onBackPressed();
        giveResult(publish, sizes);
        // Leaving the size screen with back keeps the default colour and size.
        assertEquals("the defaults", "如图/均码", text(publish, R.id.sell_id_publish_tv_sizeinventory2));

        grid(publish).performItemClick(null, 0, 0);
        click(popupView(), "拍照");
        IntentForResult camera = shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes a real image file at the EXTRA_OUTPUT path the app passed to the camera, then
        // delivers RESULT_OK with no data intent, as a camera does when it saves to that path.
        writeImage(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0x43A047);
        shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("the photo and the add cell", 2, grid(publish).getAdapter().getCount());

        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // An empty supplier id must stop the upload with a toast; the goods table still holding 31
        // records proves that nothing was sent.
        app.setFsupplierid("");
        assertEquals("登录信息过期，请重新登录", toastAfter(publish, "发布"));
        assertEquals(31, server.store().table("goods").size());
        app.setFsupplierid("1");
        click(publish, "发布");
        waitFor("上传成功", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject good = record("goods", 32);
        assertEquals("草编遮阳帽 如图, 均码,  0 1", fields(good, "fname", "fcolor", "fsize", "fadvertId", "ftypeId") + " "
                + good.getJSONArray("imgs").length());
    }

    private static SellMainActivity supplierMyTab() throws Exception {
        return myTab(login("13800000002", SellMainActivity.class));
    }

    /**
     * Child 3 of the tab widget is the My tab; the wares layout appearing shows that its page was
     * built.
     */
    private static SellMainActivity myTab(SellMainActivity main) throws Exception {
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(3).performClick();
        waitFor("the My tab", () -> main.findViewById(R.id.sell_id_wares_layout) != null);
        return main;
    }

    /** Taps 我要拼货 on the first upcoming period (童装预告专场, advert 3). */
    private static PublishActivity publishForUpcoming(SellMainActivity main) throws Exception {
        // Two upcoming periods are expected, with 童装预告专场 first.
        ListView upcoming = (ListView) click(main, "拼货预告").findViewById(R.id.id_dcphShopChildPreview_listview);
        waitFor("upcoming periods", () -> rows(upcoming) == 2);
        assertTrue(row(upcoming, 0).contains("童装预告专场"));
        click(rowView(upcoming, 0).findViewById(R.id.item_dcphChildPreView_upLoading));
        return follow(main, PublishActivity.class);
    }

    /** Logs in and opens the main screen it starts, passing over the forward to a stored login's screen. */
    private static <T extends Activity> T login(String phone, Class<T> main) throws Exception {
        // typeLogin is given this phone number and the seed password.
        Activity login = AppStartTest.typeLogin(phone, "123456");
        Intent[] next = new Intent[1];
        // Each poll takes one started intent off the queue, so intents for other screens are
        // consumed until one names the expected main class; the one-element array lets the lambda
        // hand that intent out.
        waitFor(main.getSimpleName() + " after login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(main.getName()));
        return start(main, next[0]);
    }

    /** Taps the visible view labelled so, or its nearest clickable parent. */
    private static <T extends Activity> T click(T screen, String label) {
        click(screen.getWindow().getDecorView(), label);
        return screen;
    }

    private static void click(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("no \"" + label + "\" in\n" + screenText(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        click(v);
    }

    /**
     * Searches depth first in child order and returns the first text view whose trimmed text
     * equals the label. A view that is not VISIBLE hides its whole subtree.
     */
    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(label)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View v) {
        // A disabled view fails the test here, instead of ignoring the click quietly.
        assertTrue(v + " enabled", v.isEnabled());
        v.performClick();
    }

    private static String toastAfter(Activity screen, String label) {
        // Clearing the toasts first means the result is null when the click shows no toast, rather
        // than an older toast's text.
        ShadowToast.reset();
        click(screen, label);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the title, details and supplier price. */
    private static void fill(Activity publish, String... texts) {
        int[] ids = {R.id.sell_id_publish_et_name, R.id.sell_id_publish_et_info, R.id.sell_id_publish_et_supplierPrice};
        // Expects at least three texts, in title, details and price order.
        for (int i = 0; i < 3; i++) ((EditText) publish.findViewById(ids[i])).setText(texts[i]);
    }

    private static String fields(JSONObject r, String... keys) {
        StringBuilder b = new StringBuilder();
        // opt gives null for a missing key, which appears as "null" in the joined text.
        for (String k : keys) b.append(r.opt(k)).append(' ');
        return b.toString().trim();
    }

    private static AdapterView<?> grid(PublishActivity publish) {
        return (AdapterView<?>) publish.findViewById(R.id.gridview);
    }

    private static void confirm(String message) {
        // Only the most recently shown dialog is checked, so confirm must follow the click that
        // opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View popupView() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static AdapterView<?> popupGrid(int id, int count) throws Exception {
        AdapterView<?> grid = (AdapterView<?>) popupView().findViewById(id);
        // Returns only once the grid's adapter holds the expected number of entries.
        waitFor("popup grid of " + count, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    private static CheckBox box(AdapterView<?> grid, int position) {
        return (CheckBox) rowView(grid, position).findViewById(R.id.id_grid_checkbox);
    }

    private static void tick(AdapterView<?> grid, int position) {
        CheckBox box = box(grid, position);
        box.performClick();
        // Fails if a click on an already ticked box turned it off.
        assertTrue(box.isChecked());
    }

    /** Opens the screen the first one started; on a phone the first one is paused then (PublishActivity saves its draft). */
    private static <T extends Activity> T leave(Activity from, Class<T> to) throws Exception {
        new Instrumentation().callActivityOnPause(from);
        return follow(from, to);
    }

    /**
     * Clicks the given row, takes the for-result start off the queue, and also takes the same
     * start off the plain queue so that a later follow does not see it. Then it pauses the caller
     * and starts the target from the intent.
     */
    private <T extends Activity> T forResult(Activity from, int row, Class<T> to) {
        click(from.findViewById(row));
        asked = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), asked.intent.getComponent().getClassName());
        new Instrumentation().callActivityOnPause(from);
        return start(to, asked.intent);
    }

    private void giveResult(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        // Passes the finished screen's result code and intent back through the caller's result
        // handling for the asked intent.
        shadowOf(to).receiveResult(asked.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static int rows(AdapterView<?> list) {
        // Footer views such as the load-more row are counted by the adapter, so they are
        // subtracted; an adapter that is not yet set gives 0.
        int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - footers;
    }

    private static View rowView(AdapterView<?> list, int i) {
        // Binds a fresh row view from the adapter without a view to reuse, so the row can be read
        // or clicked whether or not it is on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static String row(AdapterView<?> list, int i) {
        return screenText(rowView(list, i));
    }

    private static Button button(ListView list, int row, int id) {
        return (Button) rowView(list, row).findViewById(id);
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // Each name is the first line of its row's text.
        for (int i = 0; i < rows(list); i++) out.add(row(list, i).split("\n")[0]);
        return out;
    }

    private static ListView waresTab(WaresActivity wares, String label, int position) throws Exception {
        ViewPager pager = (ViewPager) click(wares, label).findViewById(R.id.sell_id_wares_viewpager);
        assertEquals(position, pager.getCurrentItem());
        // For a position already created, instantiateItem returns the existing fragment, whose
        // view holds that tab's list.
        View tab = ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
        // The tab is treated as loaded once its footer text reads 已是全部.
        waitFor(label + " loaded", () -> "已是全部".equals(((TextView) tab.findViewById(R.id.tv_load_more)).getText().toString()));
        return (ListView) tab.findViewById(R.id.sell_id_wares_listview);
    }

    /** Drags the list up (at least once), lifting the finger at rest each time, until its last row shows. */
    private static void swipeToEnd(ListView list) throws Exception {
        waitFor("the list laid out", () -> list.getChildCount() > 1);
        // Drags at least once and at most 30 times, and stops when the last visible position
        // reaches the last adapter position, footers included.
        for (int n = 0; n == 0 || n < 30 && list.getLastVisiblePosition() < list.getCount() - 1; n++) {
            long t = SystemClock.uptimeMillis();
            // down, moves up the list, a pause, up: {action, ms, y as a share of the height}
            for (float[] e : new float[][]{{0, 0, .9f}, {2, 10, .7f}, {2, 20, .5f}, {2, 30, .3f}, {2, 40, .1f}, {2, 1000, .1f}, {1, 1000, .1f}}) {
                // Y is a share of the list height, so each drag moves the finger from 90% down to
                // 10%.
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + (long) e[1], (int) e[0], list.getWidth() / 2f, list.getHeight() * e[2], 0));
            }
        }
    }

    /** Four more lines like line 2, the last one listed, so the supplier's orders fill three pages. */
    private static void moreOrderLines() throws Exception {
        for (int fid = 101; fid <= 104; fid++) {
            JSONObject line = record("orderLines", 2).put("fid", fid);
            synchronized (server.store()) {
                server.store().table("orderLines").add(line);
            }
        }
    }

    private static boolean requesting(String api) {
        // Request threads are found by their name, "HttpUtils " followed by the API URL, and count
        // only while they are alive.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getName().equals("HttpUtils " + MyApp.SERVER + "/api/" + api));
    }

    private static JSONObject record(String table, int fid) throws Exception {
        synchronized (server.store()) {
            // Copies the record through its text, so callers can read or change it outside the
            // lock without touching the store.
            for (JSONObject r : server.store().table(table)) if (r.getInt("fid") == fid) return new JSONObject(r.toString());
        }
        throw new AssertionError("no " + table + " " + fid);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** Photos in the phone's gallery: image files, listed in MediaStore under the bucket. */
    private static void gallery(String bucket, int count) throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        for (int i = 0; i < count; i++) {
            File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket + "/IMG_" + i + ".png");
            // The three colours allow at most three images per bucket.
            writeImage(f, new int[]{0xE53935, 0x1E88E5, 0xFDD835}[i]);
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, f.getPath());
            v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
            // DATE_ADDED grows with i, so a descending sort lists the last image written first.
            v.put(MediaStore.Images.Media.DATE_ADDED, 1000 + i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
    }

    private static void writeImage(File f, int rgb) throws Exception {
        f.getParentFile().mkdirs();
        // Each image is a solid 320 by 240 picture in the given colour.
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", f);
    }

    /**
     * Stand-in for the phone's MediaStore images table, as the photo picker queries it: the rows the test
     * inserts, answered with the asked columns in the asked "column DESC" order.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Keeps the rows in insertion order; query sorts a copy and leaves this list unchanged.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The returned id is the new row count: 1 for the first insert, 2 for the second, and
            // so on.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<ContentValues> sorted = new ArrayList<>(rows);
            // Only an order of the form "column DESC" is sorted; any other order, and every
            // selection, leaves the rows in insertion order.
            if (sortOrder != null && sortOrder.endsWith(" DESC")) {
                String key = sortOrder.substring(0, sortOrder.length() - 5);
                // Compares the column as longs, largest first; for example, DATE_ADDED 1002, 1001,
                // 1000.
                sorted.sort((a, b) -> Long.compare(b.getAsLong(key), a.getAsLong(key)));
            }
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues r : sorted) {
                Object[] values = new Object[projection.length];
                // Each row is given in the asked column order, and a column the row lacks is
                // filled with null.
                for (int i = 0; i < projection.length; i++) values[i] = r.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
