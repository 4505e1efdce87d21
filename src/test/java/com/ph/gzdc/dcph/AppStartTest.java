/*
 * Checks the launcher and the main screens. Each seeded account logs in to its own main screen,
 * and a stored login skips the login form. The four bottom tabs show one fragment each, and a main
 * screen's background poll ends when the screen is recreated or destroyed. typeLogin, also used by
 * AccountTest, clears MyApp's saved state before opening the launcher, so each call starts logged
 * out. Poll threads are counted from live stack traces, which is why those checks sleep before
 * counting.
 */
package com.ph.gzdc.dcph;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ph.gzdc.dcph.activity.AdminActivity;
import com.ph.gzdc.dcph.activity.LoginActivity;
import com.ph.gzdc.dcph.buy_client.BuyMainActivity;
import com.ph.gzdc.dcph.buy_client.fragment.UserFragment;
import com.ph.gzdc.dcph.fragment.GroupFragment;
import com.ph.gzdc.dcph.fragment.NotifyFragment;
import com.ph.gzdc.dcph.fragment.ShopFragment;
import com.ph.gzdc.dcph.sell_client.fragment.MyFragment;
import com.ph.gzdc.dcph.utils.MyApp;
import com.ph.gzdc.dcph.sell_client.SellMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher, and logging in as each seeded role. Also the README's start command. */
public class AppStartTest extends AppTest {

    /** Opens the launcher as after a log-out (MyApp reset as UserinfoActivity does it) and taps 登录. */
    static LoginActivity typeLogin(String phone, String password) {
        // clearShared and setinitial reset MyApp, so the launcher shows the form instead of
        // forwarding a stored login.
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        app.clearShared();
        app.setinitial();
        LoginActivity login = start(LoginActivity.class);
        // Prints the launcher's visible text to the test output.
        System.out.println("== " + login.getClass().getSimpleName() + "\n" + screenText(login.getWindow().getDecorView()));
        ((TextView) login.findViewById(R.id.id_Login_username)).setText(phone);
        ((TextView) login.findViewById(R.id.id_Login_password)).setText(password);
        ((Button) login.findViewById(R.id.id_sign_in_button)).performClick();
        // Returns right after the tap; callers wait for the answer themselves.
        return login;
    }

    @Test
    public void logsInAsEachRole() throws Exception {
        // Three seeded phones, three roles, three main screens.
        BuyMainActivity buyer = follow(typeLogin("13800000001", "123456"), BuyMainActivity.class);
        System.out.println("== buyer\n" + screenText(buyer.getWindow().getDecorView()));
        SellMainActivity supplier = follow(typeLogin("13800000002", "123456"), SellMainActivity.class);
        System.out.println("== supplier\n" + screenText(supplier.getWindow().getDecorView()));
        AdminActivity admin = follow(typeLogin("13800000003", "123456"), AdminActivity.class);
        System.out.println("== admin\n" + screenText(admin.getWindow().getDecorView()));
        assertTrue(screenText(buyer.getWindow().getDecorView()).contains("商城"));
    }

    @Test
    public void storedLoginForwardsAtOnce() throws Exception {
        follow(typeLogin("13800000001", "123456"), BuyMainActivity.class);
        // A second launch with the session still stored forwards straight to the main screen of
        // the last account.
        follow(start(LoginActivity.class), BuyMainActivity.class);
        follow(typeLogin("13800000002", "123456"), SellMainActivity.class);
        follow(start(LoginActivity.class), SellMainActivity.class);
    }

    @Test
    public void tabsSwitchTheFourFragments() throws Exception {
        BuyMainActivity buyer = follow(typeLogin("13800000001", "123456"), BuyMainActivity.class);
        assertTabs(buyer, ShopFragment.class, GroupFragment.class, NotifyFragment.class, UserFragment.class);
        SellMainActivity supplier = follow(typeLogin("13800000002", "123456"), SellMainActivity.class);
        assertTabs(supplier, ShopFragment.class, GroupFragment.class, NotifyFragment.class, MyFragment.class);
    }

    @Test
    public void aRecreatedOrClosedMainScreenStopsItsNewsPoll() throws Exception {
        stopsItsPoll("13800000001", BuyMainActivity.class);
        stopsItsPoll("13800000002", SellMainActivity.class);
    }

    /** Recreated (as on rotation), the screen polls from one thread; destroyed, from none. */
    private static void stopsItsPoll(String phone, Class<? extends Activity> main) throws Exception {
        follow(typeLogin(phone, "123456"), main);
        // Counted after the followed screen is running, so its poll is already part of before.
        int before = polls(main);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(main).setup();
        // Recreating must stop the old instance's poll and start a new one. That leaves one thread
        // more than before; with before at 1, the check expects 2.
        screen.recreate();
        // Half a second for threads to start or end before counting.
        Thread.sleep(500);
        assertEquals(before + 1, polls(main));
        // Once destroyed, the new screen must leave no poll, bringing the count back to before.
        screen.pause().stop().destroy();
        Thread.sleep(500);
        assertEquals(before, polls(main));
    }

    /** The live threads running a runnable of the screen's class: its news polls. */
    private static int polls(Class<?> main) {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Class names starting with the screen's name and $ are its nested and anonymous
                // classes; break counts each thread once.
                if (frame.getClassName().startsWith(main.getName() + "$")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private static void assertTabs(FragmentActivity main, Class<?>... tabs) throws Exception {
        ViewGroup widget = (ViewGroup) main.findViewById(R.id.tab_widget);
        // Last to first, so each click leaves the tab shown before, ending on the first.
        for (int i = tabs.length - 1; i >= 0; i--) {
            widget.getChildAt(i).performClick();
            waitFor("tab " + i, () -> true);
            Class<?> shown = null;
            // Exactly one visible fragment is allowed; a second one fails the null check.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    assertEquals(null, shown);
                    shown = f.getClass();
                }
            }
            assertEquals(tabs[i], shown);
        }
    }
}
