/*
 * End-to-end tests of the Group, Notify and User tabs, each starting from a login through
 * AppStartTest.typeLogin and then driving the screens with clicks, finger drags and list item
 * clicks. Seed data is changed inside a lock on the stub server's store before the screens ask for
 * it, and stored rows are read back afterwards to check what the app sent. The helpers wait on the
 * HTTP client's threads by name. quiet() ignores the main screens' message poll, and waitLong/idle
 * give that poll time to fire. Main screens are never destroyed, so their polling carries over
 * into later tests.
 */
package com.ph.gzdc.dcph;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ph.gzdc.dcph.activity.AboutusActivity;
import com.ph.gzdc.dcph.activity.AnnoActivity;
import com.ph.gzdc.dcph.activity.AnnoListActivity;
import com.ph.gzdc.dcph.activity.ConfirmPay;
import com.ph.gzdc.dcph.activity.GroupinfoActivity;
import com.ph.gzdc.dcph.activity.NewsListActivity;
import com.ph.gzdc.dcph.activity.OrderActivity;
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.sell_client.SellMainActivity;
import com.ph.gzdc.dcph.sell_client.photopicker.activity.PostsActivity;
import com.ph.gzdc.dcph.service.UpdateService;
import com.ph.gzdc.dcph.utils.MyApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8 from the app's start: posts (Group tab), announcements, the FAQ row, messages and the
 * customer-service dialog (Notify tab), message notifications from the main screens' polling, and
 * the version check with the update download (about row of the User/My tab).
 */
public class NoticeTest extends AppTest {

    @Test
    public void postsPageOnScrollToTheLast() throws Exception {
        // The list expects 10 posts per page plus one footer row, so the row counts are 11, 21,
        // and finally 24 for 23 posts. The footer row alone, a count of 1, is what an empty or
        // failed load leaves.
        synchronized (server.store()) { // 23 posts: 11 older ones after the seed's 12
            for (int i = 1; i <= 11; i++) {
                server.store().table("posts").add(new JSONObject().put("fid", 100 + i).put("fuserId", 1).put("ftitle", "旧帖" + i)
                        .put("fcontent", "旧帖").put("fcreateTime", 1000 - i).put("fclickCount", 0).put("freplyCount", 0));
            }
        }
        // Tab index 1 of the bottom tab widget is the Group tab, whose list is looked up in the
        // visible fragment's view.
        ListView list = tab(buyer(), 1, R.id.id_group_listview);
        waitFor("first page", () -> list.getAdapter().getCount() == 11);
        String first = rowText(list, 0);
        assertTrue(first, first.contains("大家的收货地址怎么设置") && first.contains("赵销售"));
        // rowField builds a fresh row view, so the read count is read from the adapter's data, not
        // from a recycled view.
        assertEquals("58", rowField(list, 0, R.id.id_group_read));
        assertTrue(rowText(list, 9).contains("牛仔裤尺码怎么选"));
        // Reaching the footer and letting the list rest there is what asks for the next page. A
        // setSelection call alone is not enough here, which is why toFooter also drags.
        toFooter(list);
        waitFor("second page", () -> list.getAdapter().getCount() == 21);
        assertTrue(rowText(list, 10).contains("分享一件超好穿的T恤"));
        assertTrue(rowText(list, 11).contains("有人一起拼春装吗"));
        toFooter(list);
        // The last page has 3 posts (23 minus 20), giving 24 rows. Row 22 is the oldest added
        // post, which has the smallest fcreateTime, 1000 - 11, and after the last page the footer
        // reads "已是全部".
        waitFor("third page", () -> list.getAdapter().getCount() == 24);
        assertTrue(rowText(list, 22).contains("旧帖11"));
        assertEquals("已是全部", ((TextView) list.findViewById(R.id.tv_load_more)).getText().toString());
    }

    @Test
    public void readingAPostCountsARead() throws Exception {
        BuyMainActivity buyer = buyer();
        ListView list = tab(buyer, 1, R.id.id_group_listview);
        waitFor("posts", () -> list.getAdapter().getCount() == 11);
        // Row 1 shows 53 reads. Opening it must raise both the detail screen and the stored row,
        // index 10 of the posts table, to 54.
        assertEquals("53", rowField(list, 1, R.id.id_group_read));
        click(list, 1);
        GroupinfoActivity post = follow(buyer, GroupinfoActivity.class);
        waitFor("post 11", () -> screenText(post.getWindow().getDecorView()).contains("阅读 54"));
        assertTrue(screenText(post.getWindow().getDecorView()).contains("退款很顺利"));
        assertEquals(54, server.store().table("posts").get(10).getInt("fclickCount"));
        // The list does not update by itself. Only a pull-to-refresh reloads the first page, and
        // after that row 1 shows the new count.
        pullToRefresh(list);
        waitFor("list read count", () -> list.getAdapter().getCount() == 11 && "54".equals(rowField(list, 1, R.id.id_group_read)));
    }

    @Test
    public void aNewPostHeadsTheListAfterRefresh() throws Exception {
        SellMainActivity supplier = supplier();
        ListView list = tab(supplier, 1, R.id.id_group_listview);
        waitFor("posts", () -> list.getAdapter().getCount() == 11);
        // The right title button of the visible tab's view opens the post-writing screen.
        shownView(supplier).findViewById(R.id.title_tv_right).performClick();
        PostsActivity write = follow(supplier, PostsActivity.class);
        ((TextView) write.findViewById(R.id.id_posts_title)).setText("供应商新品预告");
        ((TextView) write.findViewById(R.id.id_posts_content)).setText("下周上新夏装");
        write.findViewById(R.id.id_posts_submit).performClick();
        // The writing screen finishes only after the server accepts the post, so isFinishing marks
        // a successful submit.
        waitFor("posted", write::isFinishing);
        assertEquals("发帖成功", ShadowToast.getTextOfLatestToast());
        pullToRefresh(list);
        // The count stays 11 because a page still holds 10 posts. The new post is newest, so it
        // pushes the oldest one onto page two.
        waitFor("new post first", () -> list.getAdapter().getCount() == 11
                && rowText(list, 0).contains("供应商新品预告"));
        assertTrue(rowText(list, 0).contains("李供应"));
        // Index 12 is the row appended after the seed's 12 posts, and its fuserId of 2 is the
        // supplier who logged in with 13800000002.
        JSONObject stored = server.store().table("posts").get(12);
        assertEquals(2, stored.getInt("fuserId"));
        assertEquals("下周上新夏装", stored.getString("fcontent"));
    }

    @Test
    public void announcementsListedAndOneOpened() throws Exception {
        Calendar c = Calendar.getInstance(); // 退款说明 on its seed day, at 16:59:30
        // Going back 300 hours and then fixing the clock time gives a past date whose time of day
        // is known exactly. That lets the expected text be built as the date plus " 16:59:30".
        c.add(Calendar.HOUR, -300);
        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 30);
        synchronized (server.store()) {
            server.store().table("announcements").get(2).put("fcreatTime", c.getTimeInMillis());
        }
        String afternoon = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " 16:59:30";
        BuyMainActivity buyer = buyer();
        ListView list = tab(buyer, 2, R.id.id_dcphAnnolist_listview);
        // Six rows: the two fixed rows ("常见问题" and "消息提醒") come first, then the four stored
        // announcements.
        waitFor("announcements", () -> list.getAdapter().getCount() == 6);
        assertEquals("常见问题\n", rowText(list, 0));
        assertEquals("消息提醒\n", rowText(list, 1));
        assertTrue(rowText(list, 2).startsWith("提现说明\n"));
        // Row 3 is the store's announcement at index 2, whose id the detail screen receives as the
        // string extra "3".
        assertEquals("退款说明\n" + afternoon + "\n", rowText(list, 3));
        click(list, 3);
        AnnoActivity anno = follow(buyer, AnnoActivity.class);
        assertEquals("3", anno.getIntent().getStringExtra("annoId"));
        waitFor("announcement", () -> "退款说明".equals(text(anno, R.id.id_dcphAnno_title)));
        assertEquals(afternoon, text(anno, R.id.id_dcphAnno_time));
        WebView web = (WebView) anno.findViewById(R.id.id_dcphAnno_webview);
        // The body is checked as the HTML the screen passed to loadDataWithBaseURL, wrapped in
        // html and body tags.
        assertEquals("<html><body><p>供应商拒单后，货款将原路退回您的余额。</p></body></html>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void faqRowOpensTheAnnouncementList() throws Exception {
        SellMainActivity supplier = supplier();
        ListView list = tab(supplier, 2, R.id.id_dcphAnnolist_listview);
        waitFor("announcements", () -> list.getAdapter().getCount() == 6);
        click(list, 0);
        AnnoListActivity faq = follow(supplier, AnnoListActivity.class);
        ListView all = (ListView) faq.findViewById(R.id.id_dcphAnnolist_listview);
        // The FAQ screen lists only the four announcements, without the two fixed rows.
        waitFor("list", () -> all.getAdapter().getCount() == 4);
        assertTrue(rowText(all, 3).startsWith("平台上线公告\n"));
        click(all, 3);
        AnnoActivity anno = follow(faq, AnnoActivity.class);
        waitFor("announcement 1", () -> "平台上线公告".equals(text(anno, R.id.id_dcphAnno_title)));
    }

    @Test
    public void customerServiceOffersQqAndThePhoneAndCloses() throws Exception {
        BuyMainActivity buyer = buyer();
        tab(buyer, 2, R.id.id_dcphAnnolist_listview);
        // On the Notify tab, the right title button opens the customer-service dialog.
        shownView(buyer).findViewById(R.id.title_tv_right).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.zb1).performClick();
        // getNextStartedActivity removes the intent it returns, so each click below is checked
        // against its own intent.
        Intent qq = shadowOf(buyer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10000001", qq.getDataString());
        // Both phone rows start a call to the same number.
        for (int id : new int[]{R.id.zb3, R.id.zb4}) {
            dialog.findViewById(id).performClick();
            Intent call = shadowOf(buyer).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:010-55501234", call.getDataString());
        }
        // zb5 dismisses the dialog without starting anything.
        dialog.findViewById(R.id.zb5).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPaidOrderIsNotifiedOnce() throws Exception {
        // A buyer of this test alone, with the stored messages and the unpaid order DC20160009:
        // main screens left polling by earlier tests (never destroyed, they keep polling) ask for other persons.
        synchronized (server.store()) {
            // The new vip 801 is a copy of vip 0 that differs only in fid and phone, so it logs in
            // with the same password. Moving every news row and order index 8 to it keeps other
            // tests' polling screens from taking these messages.
            server.store().table("vips").add(new JSONObject(server.store().table("vips").get(0).toString())
                    .put("fid", 801).put("fphone", "13800000801"));
            for (JSONObject n : server.store().table("news")) {
                n.put("fuserId", 801);
            }
            server.store().table("orders").get(8).put("fuserId", 801);
        }
        BuyMainActivity buyer = follow(AppStartTest.typeLogin("13800000801", "123456"), BuyMainActivity.class);
        NotificationManager nm = (NotificationManager) buyer.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first poll brings the four stored messages, newest first.
        waitLong("stored messages", () -> shadowOf(nm).size() == 4);
        assertEquals("订单 DC20160008 已支付，等待供应商确认", content(shadowOf(nm).getNotification(0)));
        Intent open = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(NewsListActivity.class.getName(), open.getComponent().getClassName());
        // Clearing the notifications first lets the next count of 1 mean exactly one new message,
        // the payment's.
        nm.cancelAll();
        pay("9", "DC20160009", 85, 10, "111111");
        waitLong("payment message", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("订单消息", n.extras.getString(Notification.EXTRA_TITLE));
        // The notified amount is price plus fare, 85 + 10 = 95, formatted as ￥95.00.
        assertEquals("订单 DC20160009 已支付 ￥95.00，等待供应商确认", content(n));
        nm.cancelAll();
        // Twelve seconds covers at least one more 10-second poll. No notification afterwards shows
        // that a message already notified is not shown again.
        idle(12000);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void messagesListOpensOrders() throws Exception {
        BuyMainActivity buyer = buyer();
        ListView list = tab(buyer, 2, R.id.id_dcphAnnolist_listview);
        waitFor("announcements", () -> list.getAdapter().getCount() == 6);
        // The fixed second row, "消息提醒", opens the message list.
        click(list, 1);
        NewsListActivity news = follow(buyer, NewsListActivity.class);
        ListView box = (ListView) news.findViewById(R.id.id_News_listview);
        waitFor("messages", () -> box.getAdapter().getCount() == 4);
        assertTrue(rowText(box, 0).startsWith("订单消息\n"));
        assertTrue(rowText(box, 0).endsWith("订单 DC20160008 已支付，等待供应商确认\n"));
        assertTrue(rowText(box, 1).startsWith("提现消息\n"));
        // Row 2 is a message, and clicking it opens the order screen.
        click(box, 2);
        follow(news, OrderActivity.class);
    }

    @Test
    public void aboutChecksTheVersionBothWaysAndDownloadsTheUpdate() throws Exception {
        BuyMainActivity buyer = buyer();
        // Tab 3 is the User tab of the buyer, and its about row opens AboutusActivity.
        tab(buyer, 3, R.id.buy_id_dcphUser_about_layout).performClick();
        AboutusActivity about = follow(buyer, AboutusActivity.class);
        about.findViewById(R.id.check_version).performClick();
        quiet();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Accepting the offered update starts UpdateService with the apk address in the "apkurl"
        // extra.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(about).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        String url = start.getStringExtra("apkurl");
        assertEquals(MyApp.SERVER + "/uploadImg/app/dcph-2.apk", url);
        // Robolectric only records started services, so the service is built and its
        // onStartCommand is called here. The download ends with stopSelf, which the wait below
        // polls for.
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        // The file name is the last segment of the apk address, and the file is written under the
        // service's files directory.
        File apk = new File(service.getFilesDir(), "dcph-2.apk");
        waitFor("download", () -> shadowOf(service).isStoppedBySelf());
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8)
                .startsWith("Update package of the stand-in backend, version 2"));

        synchronized (server.store()) {
            // Setting the server's version to 1 makes the next check report that the app is up to
            // date.
            server.store().system().put("fversion", 1);
        }
        SellMainActivity supplier = supplier();
        tab(supplier, 3, R.id.about_us_layout).performClick();
        AboutusActivity about2 = follow(supplier, AboutusActivity.class);
        quiet();
        // The latest dialog is captured after the screen's own opening requests, so if it is still
        // the latest dialog after the click, the check opened no dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        about2.findViewById(R.id.check_version).performClick();
        quiet();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertTrue(before == ShadowDialog.getLatestDialog());
        // With the server stopped, the version check fails and shows a network-failure toast.
        server.stop();
        about2.findViewById(R.id.check_version).performClick();
        quiet();
        assertEquals("访问网络失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerLeavesTheScreensWithTheirFailureTexts() throws Exception {
        BuyMainActivity buyer = buyer();
        // Stopping the server after login means only the tab loads fail.
        server.stop();
        ListView posts = tab(buyer, 1, R.id.id_group_listview);
        quiet();
        // Only the footer row remains, still in its loading state, because the failed page never
        // replaced it.
        assertEquals(1, posts.getAdapter().getCount());
        assertEquals("正在加载", ((TextView) posts.findViewById(R.id.tv_load_more)).getText().toString());
        ListView annos = tab(buyer, 2, R.id.id_dcphAnnolist_listview);
        quiet();
        assertEquals("访问网络失败", ShadowToast.getTextOfLatestToast());
        // Unlike the posts list, the announcement list shows not even its two fixed rows when its
        // load fails.
        assertEquals(0, annos.getAdapter().getCount());
        // The writing screen is started directly, since the Group tab is not needed to test a
        // submit failure.
        PostsActivity write = start(PostsActivity.class);
        ((TextView) write.findViewById(R.id.id_posts_title)).setText("标题");
        ((TextView) write.findViewById(R.id.id_posts_content)).setText("内容");
        write.findViewById(R.id.id_posts_submit).performClick();
        quiet();
        assertEquals("访问网络失败，请重试", ShadowToast.getTextOfLatestToast());
        // A failed post leaves the screen open so the text can be sent again.
        assertFalse(write.isFinishing());
    }

    @Test
    public void withoutAnnouncementsOnlyTheTwoFixedRowsShow() throws Exception {
        synchronized (server.store()) {
            // With no announcements stored, the list shows just the fixed rows and the FAQ screen
            // shows an empty list.
            server.store().table("announcements").clear();
        }
        BuyMainActivity buyer = buyer();
        ListView list = tab(buyer, 2, R.id.id_dcphAnnolist_listview);
        waitFor("fixed rows", () -> list.getAdapter().getCount() == 2);
        assertEquals("常见问题\n", rowText(list, 0));
        assertEquals("消息提醒\n", rowText(list, 1));
        click(list, 0);
        AnnoListActivity faq = follow(buyer, AnnoListActivity.class);
        quiet();
        assertEquals(0, ((ListView) faq.findViewById(R.id.id_dcphAnnolist_listview)).getAdapter().getCount());
    }

    // ---- helpers

    private static BuyMainActivity buyer() throws Exception {
        // 13800000001 logs in as the buyer and lands on BuyMainActivity.
        return follow(AppStartTest.typeLogin("13800000001", "123456"), BuyMainActivity.class);
    }

    private static SellMainActivity supplier() throws Exception {
        // 13800000002 logs in as the supplier and lands on SellMainActivity.
        return follow(AppStartTest.typeLogin("13800000002", "123456"), SellMainActivity.class);
    }

    /** Clicks bottom tab i of a main screen and answers a view of the tab now shown. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T tab(FragmentActivity main, int i, int id) throws Exception {
        ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(i).performClick();
        // The fragment switch happens on the main looper, so this waits until a visible fragment
        // holds the wanted view.
        waitFor("tab " + i, () -> shownView(main) != null && shownView(main).findViewById(id) != null);
        return (T) shownView(main).findViewById(id);
    }

    /** The view of the main screen's visible tab. */
    private static View shownView(FragmentActivity main) {
        // The first visible fragment is returned, and null entries in the manager's list are
        // skipped. The method returns null when no tab's view is shown yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible()) {
                return f.getView();
            }
        }
        return null;
    }

    /** Pays an order with the wallet on the pay screen, started as the order screen starts it. */
    private static void pay(String fid, String code, double price, double fare, String password) throws Exception {
        // The extras mirror those the order screen passes: order id, order code, goods price and
        // fare.
        Bundle b = new Bundle();
        b.putInt("flagPayWay", 2);
        b.putString("fid", fid);
        b.putString("forderCode", code);
        b.putDouble("price", price);
        b.putDouble("fare", fare);
        ConfirmPay pay = start(ConfirmPay.class, new Intent(RuntimeEnvironment.getApplication(), ConfirmPay.class).putExtras(b));
        // The pay screen loads its data first, and those answers are handled before the pay button
        // is pressed.
        quiet();
        pay.findViewById(R.id.id_dcphConfirmPay_submit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.ed_pay_item_password)).setText(password);
        // The pay screen finishes only after a successful payment.
        dialog.findViewById(R.id.bt_item_sure).performClick();
        waitFor("paid", pay::isFinishing);
    }

    /** Flings the list to its footer, then a slow drag comes to rest there. */
    private static void toFooter(ListView list) {
        // Jumping to the last row brings the footer into view. A short idle then lets the layout
        // apply before the drag.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The finger moves from three quarters to one quarter of the height, an upward drag, which
        // scrolls further down and ends the scroll at rest.
        drag(list, list.getHeight() * 3 / 4, list.getHeight() / 4);
    }

    /**
     * Scrolls the list to its top and pulls it down until the spinner turns. The layout calls its
     * refresh listener when the spinner's animation ends, which needs frames drawn; that call is
     * made here.
     */
    private static void pullToRefresh(ListView list) throws Exception {
        // Dragging downward scrolls toward the top, and the loop stops once the list cannot scroll
        // up, or after 20 drags.
        for (int i = 0; i < 20 && list.canScrollVertically(-1); i++) {
            drag(list, list.getHeight() / 4, list.getHeight() * 3 / 4);
        }
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // A pull across almost the whole height of the refresh layout, starting at the top, sets
        // it refreshing.
        drag(swipe, 10, swipe.getHeight() - 10);
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no animation frames, so the listener is read by reflection from the
        // mListener field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** A slow finger drag from y0 to y1 (no fling), then the finger lifts. */
    private static void drag(View v, float y0, float y1) {
        // All events share one down time, with event times 100 ms apart, so the tracked velocity
        // stays low and no fling starts.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        }
        // The up event comes 3000 ms after the down event, so the final movement has no speed.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, y1, 0));
        // One second of main-looper time lets scrolling and any scroll-state callbacks finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Waits until every request but the news poll has been answered, then runs the answers. */
    private static void quiet() throws Exception {
        waitFor("answers", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The HTTP client names its threads "HttpUtils " plus the call. The getNewsList
                // poll is left out because the main screens restart it all the time, and waiting
                // for it could run into the timeout.
                if (t.isAlive() && t.getName().startsWith("HttpUtils ") && !t.getName().endsWith("getNewsList")) {
                    return false;
                }
            }
            return true;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** waitFor with room for the main screens' 10-second poll. */
    private static void waitLong(String what, Callable<Boolean> condition) throws Exception {
        // Thirty seconds is room for about three 10-second polls.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
        }
    }

    private static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The do-while runs the looper at least once, even for a zero wait.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static String content(Notification n) {
        // String.valueOf turns a missing text into the string "null", which an assertion then
        // shows plainly.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String rowText(ListView list, int position) {
        // Passing null as the recycled view makes the adapter build a new row from its current
        // data.
        return screenText(list.getAdapter().getView(position, null, list));
    }

    private static String rowField(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // The item click gets a freshly built row, the position and the adapter's id, as a finger
        // tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }
}
