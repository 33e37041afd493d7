package com.beldanix;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beldanix.activitys.MainActivity;
import com.beldanix.activitys.ProductDetailActivity;
import com.beldanix.conentFrament.IndexFrament;
import com.beldanix.conentFrament.ProductListFrament;
import com.beldanix.control.TouTiaoViewPager;
import com.beldanix.model.ProductModel;
import com.beldanix.pullRefreshViewX.ILoadingLayout;
import com.beldanix.pullRefreshViewX.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The home tab's product lists, paging, carousel and class tabs. */
public class HomeTabTest extends ShopTestCase {

    /** First page with the carousel, scroll paging to the end, and a pull-down that restarts at page 1. */
    @Test
    public void homeListPagesToTheEndAndRefreshRestartsPaging() throws Exception {
        PullToRefreshListView prl = page(launchApp(), 0);
        ListView list = prl.getRefreshableView();
        waitForIds(list, 101, 106);
        View carousel = list.getChildAt(0);
        assertEquals(3, ((LinearLayout) carousel.findViewById(R.id.toutitao_lunbo_ll)).getChildCount());
        assertEquals("春茶上新", ((TextView) carousel.findViewById(R.id.toutiao_lunbo_title)).getText().toString());

        scrollToEnd(list);
        waitForIds(list, 101, 112);
        scrollToEnd(list);
        waitForIds(list, 101, 115);
        int toasts = ShadowToast.shownToastCount();
        scrollToEnd(list);
        idleUntil("no more data", () -> footer(list).getState() == ILoadingLayout.State.NO_MORE_DATA
                && ShadowToast.shownToastCount() > toasts);
        assertEquals("已经到底了", ShadowToast.getTextOfLatestToast());
        assertEquals(15, productIds(list).size());

        pullDown(prl);
        waitForIds(list, 101, 106);
        scrollToEnd(list);
        waitForIds(list, 101, 112);
    }

    /** Tapping a product or a carousel image opens its detail; another class tab lists only that class. */
    @Test
    public void tapsOpenDetailsAndClassTabListsItsClass() throws Exception {
        MainActivity main = launchApp();
        ListView list = page(main, 0).getRefreshableView();
        waitForIds(list, 101, 106);
        // The carousel header itself (position 0) opens nothing; it once crashed the app.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Position 2: the carousel header is position 0, so this is the second product.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(102, detailProduct(main).getId());

        // Swipe the carousel on and tap the image it shows (its timer may also move it on meanwhile).
        View header = list.getChildAt(0);
        TouTiaoViewPager carousel = header.findViewById(R.id.toutiao_lunbo_viewpager);
        int advert = swipeAndTapShownImage(carousel, 3);
        assertEquals(new String[] {"春茶上新", "厨房好物", "数码焕新"}[advert],
                ((TextView) header.findViewById(R.id.toutiao_lunbo_title)).getText().toString());
        assertEquals(new int[] {104, 107, 114}[advert], detailProduct(main).getId());

        RadioGroup tabs = main.findViewById(R.id.rgTopTabs);
        assertEquals("茶饮冲调", ((TextView) tabs.getChildAt(2)).getText().toString());
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vpIndex)).getCurrentItem());
        waitForIds(page(main, 2).getRefreshableView(), 104, 106);
    }

    /**
     * With two carousel images each of the three pages the pager keeps shows one (the page after
     * the current one was once left blank), and the carousel's timer thread ends with the screen.
     */
    @Test
    public void twoImageCarouselFillsEveryPageAndItsTimerEndsWithTheScreen() throws Exception {
        server.keepAdverts(2);
        Set<Thread> before = carouselTimers();
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        ListView list = page(main, 0).getRefreshableView();
        waitForIds(list, 101, 106);
        TouTiaoViewPager carousel = list.getChildAt(0).findViewById(R.id.toutiao_lunbo_viewpager);
        for (int swipe = 0; swipe < 2; swipe++) {
            int advert = swipeAndTapShownImage(carousel, 2);
            assertEquals(new int[] {104, 107}[advert], detailProduct(main).getId());
        }

        Set<Thread> timers = carouselTimers();
        timers.removeAll(before);
        assertEquals(1, timers.size());
        controller.pause().stop().destroy();
        for (Thread timer : timers) {
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
    }

    /** Swipes the carousel on one page, taps the image it shows and returns that image's index. */
    private static int swipeAndTapShownImage(TouTiaoViewPager carousel, int images) {
        // Its timer may also move it on meanwhile, so the shown page is read after the swipe.
        carousel.setCurrentItem(carousel.getCurrentItem() + 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View image = carousel.getChildAt(i);
            if (image.getLeft() == carousel.getScrollX()) image.performClick();
        }
        return carousel.getCurrentItem() % images;
    }

    /** The live timer threads of the carousels. */
    private static Set<Thread> carouselTimers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(ProductListFrament.class.getName() + "$")) timers.add(t);
        }
        return timers;
    }

    static PullToRefreshListView page(MainActivity main, int position) throws Exception {
        IndexFrament index = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof IndexFrament) index = (IndexFrament) f;
        }
        String tag = "android:switcher:" + R.id.vpIndex + ":" + position;
        IndexFrament home = index;
        idleUntil("page " + position, () -> home.getChildFragmentManager().findFragmentByTag(tag) != null
                && home.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        return home.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.prlProductList);
    }

    static List<Integer> productIds(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            ids.add(((ProductModel) list.getItemAtPosition(i)).getId());
        }
        return ids;
    }

    /** Waits until the list shows exactly the products first..last. */
    static void waitForIds(ListView list, int first, int last) throws Exception {
        List<Integer> expected = new ArrayList<>();
        for (int id = first; id <= last; id++) expected.add(id);
        idleUntil("products " + expected, () -> expected.equals(productIds(list)));
    }

    static void scrollToEnd(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's loading footer (its last row). */
    static ILoadingLayout footer(ListView list) {
        return (ILoadingLayout) ((HeaderViewListAdapter) list.getAdapter()).getView(list.getCount() - 1, null, list);
    }

    /** Drags the list down from its top; asserts the refresh started and waits for it to finish. */
    static void pullDown(PullToRefreshListView prl) throws Exception {
        prl.getRefreshableView().setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        dragDown(prl);
        ILoadingLayout header = (ILoadingLayout) prl.getChildAt(0);
        assertEquals(ILoadingLayout.State.REFRESHING, header.getState());
        idleUntil("refresh done", () -> header.getState() != ILoadingLayout.State.REFRESHING);
    }

    static ProductModel detailProduct(android.app.Activity from) throws Exception {
        return (ProductModel) waitForStarted(from, ProductDetailActivity.class).getSerializableExtra("product_model");
    }
}
