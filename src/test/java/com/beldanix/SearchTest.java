package com.beldanix;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beldanix.activitys.MainActivity;
import com.beldanix.activitys.ProductsActivity;
import com.beldanix.pullRefreshViewX.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static com.beldanix.HomeTabTest.detailProduct;
import static com.beldanix.HomeTabTest.productIds;
import static com.beldanix.HomeTabTest.pullDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classes tab and the keyword search (ProductsActivity). */
public class SearchTest extends ShopTestCase {

    /** A word in two names lists those two and a tap opens one; a word found nowhere says so. */
    @Test
    public void searchFromClassesTabListsMatchesOrSaysNone() throws Exception {
        MainActivity main = classesTab();
        ProductsActivity results = search(main, "茶");
        ListView list = ((PullToRefreshListView) results.findViewById(R.id.prlProductList)).getRefreshableView();
        idleUntil("two teas", () -> Arrays.asList(104, 105).equals(productIds(list)));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(105, detailProduct(results).getId());

        ProductsActivity none = search(main, "咖喱");
        TextView tip = none.findViewById(R.id.tvNoDataTip);
        idleUntil("no-result tip", () -> tip.getVisibility() == View.VISIBLE);
        assertEquals("抱歉，没有搜索到商品", tip.getText().toString());
        assertEquals(View.GONE, none.findViewById(R.id.prlProductList).getVisibility());

        // No name holds "腰果&芒果"; the "&" once cut the keyword, which then found 腰果.
        ProductsActivity whole = search(main, "腰果&芒果");
        idleUntil("no-result tip", () -> whole.findViewById(R.id.tvNoDataTip).isShown());
    }

    /** With seven matches, a pull-down after the first page shows page 1 again, not page 2. */
    @Test
    public void pullDownShowsFirstPageAgain() throws Exception {
        ProductsActivity results = search(classesTab(), "精选");
        PullToRefreshListView prl = results.findViewById(R.id.prlProductList);
        ListView list = prl.getRefreshableView();
        idleUntil("first page", () -> productIds(list).size() == 6);
        List<Integer> firstPage = productIds(list);
        pullDown(prl);
        assertEquals(firstPage, productIds(list));
    }

    /** Tapping a sub-class opens the home tab on that class's top tab with its products. */
    @Test
    public void tappingClassOpensHomeTabOnThatClass() throws Exception {
        tapKitchenClass(classesTab());
    }

    /** Turning the phone keeps the main screen as it was, so a class tap after it still works. */
    @Test
    public void tappingClassAfterTurningThePhoneOpensHomeTab() throws Exception {
        ActivityController<MainActivity> main = launchMain();
        Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(landscape);
        tapKitchenClass(classesTab(main.get()));
    }

    private static void tapKitchenClass(MainActivity main) throws Exception {
        ViewGroup classes = main.findViewById(R.id.llClasses);
        for (int i = 0; i < classes.getChildCount(); i++) {
            if ("厨房用品".equals(((TextView) classes.getChildAt(i)).getText().toString())) {
                classes.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) main.findViewById(R.id.rbMainHome)).isChecked());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.content_viewpager)).getCurrentItem());
        RadioGroup tabs = main.findViewById(R.id.rgTopTabs);
        assertEquals("厨房用品", ((TextView) tabs.findViewById(tabs.getCheckedRadioButtonId())).getText().toString());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.vpIndex)).getCurrentItem());
        HomeTabTest.waitForIds(HomeTabTest.page(main, 3).getRefreshableView(), 107, 108);
    }

    private static MainActivity classesTab() throws Exception {
        return classesTab(launchApp());
    }

    private static MainActivity classesTab(MainActivity main) {
        main.findViewById(R.id.rbMainProductClass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.content_viewpager)).getCurrentItem());
        return main;
    }

    /** Types the word into the classes tab's search box, taps its button and opens the screen it starts. */
    private static ProductsActivity search(MainActivity main, String word) throws Exception {
        EditText keywords = main.findViewById(R.id.etKeywords);
        keywords.setText(word);
        ((View) keywords.getParent()).findViewById(R.id.btnSearch).performClick();
        Intent intent = waitForStarted(main, ProductsActivity.class);
        assertEquals(word, intent.getStringExtra("keywords"));
        return start(ProductsActivity.class, intent);
    }
}
