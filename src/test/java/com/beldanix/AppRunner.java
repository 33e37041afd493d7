/*
 * Runs the app with no device: AppConfig is pointed at a local ShopServer, the splash activity is
 * driven until it asks for the next screen, that screen is built from the same intent, and once
 * its visible product list fills, the tabs and products are printed to standard output. Both waits
 * poll the main looper instead of blocking on a callback.
 */
package com.beldanix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beldanix.activitys.MainActivity;
import com.beldanix.model.ProductModel;
import com.beldanix.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: `mvn -q test -Dtest=AppRunner`. Starts the shop server replacement,
 * launches the manifest's launcher activity and prints the main screen that it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        ShopServer server = ShopServer.start();
        // Both urls are set before the launcher is built, so nothing started below uses other
        // servers.
        AppConfig.API_SERVER = server.apiUrl();
        AppConfig.WEB_SERVER = server.webUrl();
        ActivityController<IndexLoadActivity> launcher = Robolectric.buildActivity(IndexLoadActivity.class).setup();
        Activity splash = launcher.get();
        android.content.Intent next = null;
        // Up to 500 rounds of about 10 ms each: every round runs the main looper's pending work
        // and then checks whether the splash asked to start an activity; the sleep gives other
        // threads time to post their results back to the main looper.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(10);
        }
        if (next == null) throw new AssertionError("IndexLoadActivity did not open MainActivity");
        // Building MainActivity from the splash's own intent passes on any extras it set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = null;
        for (int i = 0; i < 500; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            list = findProductList(main.getWindow().getDecorView());
            // More than 2 rows counts as loaded; after 500 rounds the loop stops anyway, and list
            // may then still be null or short.
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 2) break;
            Thread.sleep(10);
        }
        System.out.println("== " + main.getClass().getSimpleName() + " (opened by " + splash.getClass().getSimpleName()
                + ", which finished: " + splash.isFinishing() + ")");
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.content_radiogroup);
        StringBuilder line = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getChildCount(); i++) {
            RadioButton tab = (RadioButton) tabs.getChildAt(i);
            line.append("  ").append(tab.getText()).append(tab.isChecked() ? " [selected]" : "");
        }
        System.out.println(line);
        System.out.println("Products listed:");
        // A null list prints no products; items that are not ProductModel are skipped.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ProductModel) {
                ProductModel p = (ProductModel) item;
                System.out.println("  " + p.getProductName() + "  ￥" + p.getPrice());
            }
        }
        server.stop();
    }

    /**
     * Depth-first search that returns the first ListView for which isShown is true, meaning it and
     * all of its ancestors are visible, so lists on hidden tabs are passed over; returns null when
     * no shown list exists.
     */
    static ListView findProductList(View view) {
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findProductList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
