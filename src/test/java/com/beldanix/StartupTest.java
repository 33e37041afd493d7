package com.beldanix;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beldanix.activitys.MainActivity;
import com.beldanix.model.AdvImgsModel;
import com.beldanix.model.TopProductClassModel;
import com.beldanix.utils.AppConfig;

import org.junit.Test;
import org.kymjs.kjframe.KJDB;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The startup chain and the main screen. */
public class StartupTest extends ShopTestCase {

    /** Launcher → cached classes and adverts → MainActivity; a second start replaces the rows; one back press warns. */
    @Test
    public void launcherCachesClassesAndAdvertsThenOpensMain() throws Exception {
        for (int run = 0; run < 2; run++) {
            IndexLoadActivity splash = Robolectric.buildActivity(IndexLoadActivity.class).setup().get();
            Intent next = waitForStarted(splash, MainActivity.class);
            assertTrue(splash.isFinishing());
            KJDB db = KJDB.create(RuntimeEnvironment.getApplication(), false);
            List<String> rows = new ArrayList<>();
            for (TopProductClassModel m : db.findAll(TopProductClassModel.class)) rows.add(m.getClassId() + m.getTitle());
            assertEquals(Arrays.asList("258首页", "11休闲零食", "12茶饮冲调", "21厨房用品", "22收纳整理",
                    "31手机配件", "32电脑配件"), rows);
            List<String> adverts = new ArrayList<>();
            for (AdvImgsModel m : db.findAll(AdvImgsModel.class)) adverts.add(m.getProductId() + m.getTitle());
            assertEquals(Arrays.asList("104春茶上新", "107厨房好物", "114数码焕新"), adverts);
            if (run == 1) {
                MainActivity main = start(MainActivity.class, next);
                assertTrue(((RadioButton) main.findViewById(R.id.rbMainHome)).isChecked());
                assertNull("no network dialog when online", ShadowDialog.getLatestDialog());
                // One press only: a second press within 2 s exits the process.
                main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // Other toasts (a list reaching its end) may come after it, so look at every toast shown.
                idleUntil("back toast", () -> ShadowToast.showedToast("再按一次退出程序"));
                assertFalse(main.isFinishing());
            }
        }
    }

    /** The extra selectedTabsId 2 opens the cart tab; offline → the dialog, and the receiver's toast on a broadcast. */
    @Test
    public void mainOpensRequestedTabAndWarnsWhenOffline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        MainActivity main = start(MainActivity.class, intent(MainActivity.class).putExtra("selectedTabsId", 2));
        assertTrue(((RadioButton) main.findViewById(R.id.rbMainCart)).isChecked());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.content_viewpager)).getCurrentItem());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getWindow().getDecorView(), "网络状态提醒"));

        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForToast("检测到当前并未连接网络......");

        // A Wi-Fi-only tablet has no mobile network info at all (the receiver once threw on it).
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        ShadowToast.reset();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForToast("检测到当前并未连接网络......");
    }

    /**
     * With no carousel entries the main screen still opens and lists the products; with the
     * server down a start tells the user and opens the main screen on the cached classes (both
     * once stayed on the splash screen).
     */
    @Test
    public void startupOpensMainWithoutAdvertsOrServer() throws Exception {
        server.keepAdverts(0);
        HomeTabTest.waitForIds(HomeTabTest.page(launchApp(), 0).getRefreshableView(), 101, 106);

        AppConfig.API_SERVER = unreachableApi();
        MainActivity main = launchApp();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.default_error)));
        assertEquals(7, ((RadioGroup) main.findViewById(R.id.rgTopTabs)).getChildCount());
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
