/*
 * Covers my orders, order detail and favourites: each test logs a user in, keeps the token,
 * creates orders or favourites on the test server, then opens the screens and compares what they
 * list. rows builds one string per data row from chosen TextView ids, so a whole list can be
 * compared with one assertEquals against row(...) strings. nextPage scrolls to the last data row
 * to ask for the next page, and pullDown drags a refresh box and runs 1100 ms of looper time.
 * order and favourite read the token field, so each test sets it first.
 */
package com.beldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beldanix.activitys.MainActivity;
import com.beldanix.activitys.MyFavoritedProductsActivity;
import com.beldanix.activitys.MyOrderDetailActivity;
import com.beldanix.activitys.MyOrdersActivity;
import com.beldanix.activitys.ProductDetailActivity;
import com.beldanix.model.ProductModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My orders, order detail and favourites. */
public class OrdersAndFavouritesTest extends ShopTestCase {
    /**
     * Token of the user logged in by the current test; order and favourite send it with every
     * request.
     */
    private String token;

    /** Each order entry of the account tab lists the orders of its state under its title. */
    @Test
    public void accountEntriesListTheOrdersOfTheirState() throws Exception {
        token = loggedInUser("13800000001");
        // Three orders of one unit each; their order numbers are kept to match rows and to change
        // state on the server.
        String waiting = order("101:1,"), paid = order("102:1,"), cancelled = order("103:1,");
        server.markPaid(paid);
        // substring(8) drops the first eight characters of the order number and parses the rest as
        // the numeric id the cancel call takes.
        callApi("UserService.ashx?action=CancelUserOder", "orderId=" + Integer.parseInt(cancelled.substring(8)) + "&token=" + token);
        // The server must have recorded the cancel (state 4) before the screens are checked.
        assertEquals(4, server.orderState(cancelled));

        MainActivity main = launchApp();
        ((RadioButton) main.findViewById(R.id.rbMainAccount)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // My orders lists all three in the order they were submitted; the entries below pass
        // states 1, 2 and -1 and list one order each.
        entry(main, R.id.llMyOrders, 0, "我的订单",
                row(waiting, "待付款"), row(paid, "待发货"), row(cancelled, "已取消"));
        entry(main, R.id.llWaitPay, 1, "待支付的订单", row(waiting, "待付款"));
        entry(main, R.id.llWaitSend, 2, "待收货的订单", row(paid, "待发货"));
        entry(main, R.id.llCanceled, -1, "已取消的订单", row(cancelled, "已取消"));
    }

    /**
     * Paging: seven orders come as six, then one more on scrolling; exactly six stay listed
     * after the empty second page (that page once hid the list and showed the tip); only an empty
     * first page shows the tip.
     */
    @Test
    public void ordersPageOnScrollingAndOnlyAnEmptyFirstPageShowsTheTip() throws Exception {
        token = loggedInUser("13800000002");
        List<String> nos = new ArrayList<>();
        // Products 101 to 107 give seven orders, enough for a first page of six and a second page
        // of one.
        for (int i = 0; i < 7; i++) nos.add(order("10" + (i + 1) + ":1,"));

        ListView all = ordersList(orders(0));
        idleUntil("first page", () -> rows(all, R.id.tvName).size() == 6);
        nextPage(all);
        // The seventh order arrives last and still waits for payment.
        idleUntil("second page", () -> rows(all, R.id.tvName).size() == 7);
        assertEquals(row(nos.get(6), "待付款"), rows(all, R.id.tvName, R.id.tvOrderStatus).get(6));

        // The paid order leaves exactly six waiting, one full page, so the second page comes back
        // empty.
        server.markPaid(nos.get(6)); // six orders wait for payment now
        MyOrdersActivity six = orders(1);
        ListView list = ordersList(six);
        idleUntil("first page", () -> rows(list, R.id.tvName).size() == 6);
        nextPage(list);
        // An empty second page is seen by the load-more row being hidden.
        idleUntil("empty second page", () -> loadmore(list).getVisibility() == View.GONE);
        // The six rows stay listed and the tip stays hidden after the empty page.
        assertEquals(6, rows(list, R.id.tvName).size());
        assertTrue(list.isShown());
        assertFalse(six.findViewById(R.id.tvNoOrderTip).isShown());

        // Nothing is cancelled yet in this test, so the cancelled list's first page is empty and
        // shows the tip instead of the list.
        MyOrdersActivity none = orders(-1);
        TextView tip = none.findViewById(R.id.tvNoOrderTip);
        idleUntil("no-order tip", tip::isShown);
        assertEquals("您还没有相关订单", tip.getText().toString());
        assertFalse(ordersList(none).isShown());
        // An order cancelled since shows on a pull-down in place of the tip (the tip once stayed).
        callApi("UserService.ashx?action=CancelUserOder", "orderId=" + Integer.parseInt(nos.get(0).substring(8)) + "&token=" + token);
        // prlBox is the refresh container around the list; the pull reloads page 1.
        pullDown(none.findViewById(R.id.prlBox));
        idleUntil("cancelled order", () -> rows(ordersList(none), R.id.tvName).size() == 1);
        assertTrue(ordersList(none).isShown());
        assertFalse(tip.isShown());
    }

    /** A pull-down reloads page 1, so an order added after the first load appears. */
    @Test
    public void pullingTheOrdersDownReloadsTheFirstPage() throws Exception {
        token = loggedInUser("13800000003");
        String first = order("101:1,");
        MyOrdersActivity orders = orders(0);
        ListView list = ordersList(orders);
        idleUntil("first load", () -> rows(list, R.id.tvName).size() == 1);
        // Added after the first load, so only the pull-down below can bring it in.
        String second = order("104:1,");
        pullDown(orders.findViewById(R.id.prlBox));
        idleUntil("reload", () -> rows(list, R.id.tvName).size() == 2);
        assertEquals(Arrays.asList(row(first, "待付款"), row(second, "待付款")),
                rows(list, R.id.tvName, R.id.tvOrderStatus));
    }

    /** Tapping an order opens its detail; 去付款 opens payment; 取消 cancels it on the server. */
    @Test
    public void anOrderOpensItsDetailWhichPaysOrCancelsIt() throws Exception {
        token = loggedInUser("13800000004");
        // Two of product 104 and one of 113; the total 2 × 128.00 + 79.00 = 335 is what
        // tvProductsPayPrice shows.
        String no = server.submitOrder(token, "104:2,113:1,", "张三", "13912345678", "广东省,深圳市,", "科技园路1号");
        MyOrdersActivity orders = orders(0);
        ListView list = ordersList(orders);
        idleUntil("orders", () -> rows(list, R.id.tvName).size() == 1);
        // Position 0 is the only order; this list has no header row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = waitForStarted(orders, MyOrderDetailActivity.class);
        assertEquals(no, open.getStringExtra("orderNo"));

        // Each step starts a fresh detail from the same intent, since paying and cancelling each
        // finish the current one.
        MyOrderDetailActivity detail = detail(open);
        assertEquals("张三", text(detail, R.id.nameEt));
        assertEquals("13912345678", text(detail, R.id.mobileEt));
        // The comma-separated province and city are shown joined with the street and no
        // separators.
        assertEquals("广东省深圳市科技园路1号", text(detail, R.id.streetEt));
        assertEquals("订单号：" + no, text(detail, R.id.tvOrderNo));
        assertEquals("您的订单 待付款", text(detail, R.id.tvOrderStatus));
        assertEquals("等待支付中", text(detail, R.id.tvOrderStatusTitle));
        assertEquals("￥335.0", text(detail, R.id.tvProductsPayPrice));
        assertEquals(Arrays.asList("西湖龙井绿茶 数量：2 ￥128.00", "无线充电器 数量：1 ￥79.00"),
                rows(detail.findViewById(R.id.lvCart), R.id.tvTitle, R.id.tvCount, R.id.tvPrice));

        click(detail, R.id.btnGoPay);
        // 去付款 hands the same order number to the payment screen and finishes the detail.
        assertEquals(no, waitForStarted(detail, WXPayEntryActivity.class).getStringExtra("orderNo"));
        assertTrue(detail.isFinishing());

        detail = detail(open);
        click(detail, R.id.btnCancelOrder);
        waitForToast("您的订单已成功取消！");
        // The cancel must reach the server, which then holds state 4.
        assertEquals(4, server.orderState(no));
        assertTrue(detail.isFinishing());

        detail = detail(open); // a cancelled order can be neither paid nor cancelled again
        assertEquals("已取消", text(detail, R.id.tvOrderStatusTitle));
        assertFalse(detail.findViewById(R.id.btnGoPay).isShown());
        assertFalse(detail.findViewById(R.id.btnCancelOrder).isShown());
    }

    /**
     * 我的收藏 lists what was favourited, a tap opens its detail, a pull-down reloads page 1
     * and scrolling then pages on (a refresh once left the seventh favourite out of reach).
     */
    @Test
    public void favouritesListWhatWasFavourited() throws Exception {
        token = loggedInUser("13800000005");
        // Favourites are listed in the order they were made, so 104 comes before 113.
        favourite(104);
        favourite(113);
        MainActivity main = launchApp();
        ((RadioButton) main.findViewById(R.id.rbMainAccount)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.llMyFavorite);
        MyFavoritedProductsActivity favs = start(MyFavoritedProductsActivity.class,
                waitForStarted(main, MyFavoritedProductsActivity.class));
        ListView list = ordersList(favs);
        idleUntil("favourites", () -> rows(list, R.id.tvProductName).size() == 2);
        assertEquals("我的收藏", text(favs, R.id.title));
        assertEquals(Arrays.asList("西湖龙井绿茶", "无线充电器"), rows(list, R.id.tvProductName));
        assertTrue(list.isShown());
        assertFalse(favs.findViewById(R.id.tvNoOrderTip).isShown());

        // Position 1 is the second favourite, product 113.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = waitForStarted(favs, ProductDetailActivity.class);
        assertEquals(113, ((ProductModel) detail.getSerializableExtra("product_model")).getId());

        // Five more make seven, so the reload fills a first page of six and the seventh needs a
        // scroll.
        for (int id : new int[] {107, 101, 102, 103, 105}) favourite(id);
        pullDown(favs.findViewById(R.id.prlBox));
        idleUntil("reload", () -> rows(list, R.id.tvProductName).size() >= 6);
        // Index 2 is the third favourite made, product 107.
        assertEquals("不粘炒锅", rows(list, R.id.tvProductName).get(2));
        nextPage(list);
        idleUntil("second page", () -> rows(list, R.id.tvProductName).size() == 7);
        // The seventh favourite, product 105, arrives with the second page.
        assertEquals("云南普洱茶饼", rows(list, R.id.tvProductName).get(6));
    }

    /**
     * Favourites made after an empty list show on coming back (the empty tip once stayed),
     * and a page that failed to load loads on scrolling again (loading once hung there).
     */
    @Test
    public void favouritesShowAfterAnEmptyListAndRetryAFailedPage() throws Exception {
        token = loggedInUser("13800000006");
        // The controller is kept so the test can pause and resume the screen.
        ActivityController<MyFavoritedProductsActivity> favs = Robolectric.buildActivity(
                MyFavoritedProductsActivity.class, intent(MyFavoritedProductsActivity.class)).setup();
        ListView list = ordersList(favs.get());
        TextView tip = favs.get().findViewById(R.id.tvNoOrderTip);
        idleUntil("empty tip", tip::isShown);

        for (int id : new int[] {101, 102, 103, 104, 105, 106, 107}) favourite(id);
        // Coming back through pause and resume reloads the list; the 1100 ms idle lets delayed
        // looper work from that reload run.
        favs.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        idleUntil("favourites", () -> rows(list, R.id.tvProductName).size() == 6);
        assertTrue(list.isShown());
        assertFalse(tip.isShown());

        String api = AppConfig.API_SERVER;
        // unreachableApi makes the next page request fail; logged counts matching log lines to see
        // the failure happened.
        AppConfig.API_SERVER = unreachableApi();
        nextPage(list);
        idleUntil("failed page", () -> logged("MyFavoritedProductsActivity", "getMyFavoriteProducts onFailure") > 0);
        AppConfig.API_SERVER = api;
        // Scrolling is repeated on each check until the seventh favourite arrives, so the test
        // does not depend on which scroll starts the retried load.
        idleUntil("second page", () -> {
            nextPage(list);
            return rows(list, R.id.tvProductName).size() == 7;
        });
    }

    // ---------------------------------------------------------------- helpers

    private void entry(MainActivity main, int id, int state, String title, String... expected) throws Exception {
        // The default 99 makes a missing orderState extra fail the state check.
        click(main, id);
        Intent intent = waitForStarted(main, MyOrdersActivity.class);
        assertEquals(state, intent.getIntExtra("orderState", 99));
        MyOrdersActivity orders = start(MyOrdersActivity.class, intent);
        assertEquals(title, text(orders, R.id.title));
        ListView list = ordersList(orders);
        // Each entry must list exactly the expected rows, with the list shown and the no-order tip
        // hidden.
        idleUntil(title, () -> rows(list, R.id.tvName).size() == expected.length);
        assertEquals(Arrays.asList(expected), rows(list, R.id.tvName, R.id.tvOrderStatus));
        assertTrue(list.isShown());
        assertFalse(orders.findViewById(R.id.tvNoOrderTip).isShown());
    }

    private MyOrdersActivity orders(int state) {
        // orderState selects which orders the screen lists: 0 all, 1 awaiting payment, 2 awaiting
        // delivery, -1 cancelled, as the entries use them.
        return start(MyOrdersActivity.class, intent(MyOrdersActivity.class).putExtra("orderState", state));
    }

    /**
     * Orders and favourites screens both use the lvOrdersList id for their list.
     */
    private static ListView ordersList(Activity activity) {
        return activity.findViewById(R.id.lvOrdersList);
    }

    private static MyOrderDetailActivity detail(Intent intent) throws Exception {
        MyOrderDetailActivity detail = start(MyOrderDetailActivity.class, intent);
        // A filled name field shows the detail request has returned.
        idleUntil("order detail", () -> text(detail, R.id.nameEt).length() > 0);
        return detail;
    }

    private String order(String products) {
        // Products are "id:count," pairs; receiver and address are fixed for every order made
        // here.
        return server.submitOrder(token, products, "李四", "13700000000", "浙江省,杭州市,", "西湖路2号");
    }

    private static String row(String orderNo, String state) {
        // Matches rows(list, tvName, tvOrderStatus), where tvName shows "订单号：" plus the number.
        return "订单号：" + orderNo + " " + state;
    }

    /** The given texts of each data row, as the list's adapter shows them. */
    private static List<String> rows(ListView list, int... ids) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter counts as no rows; footer rows are left out so only data rows remain.
        int count = adapter == null ? 0 : adapter.getCount() - list.getFooterViewsCount();
        for (int i = 0; i < count; i++) {
            // A new row view is built for each position, so rows scrolled out of view still count.
            View row = adapter.getView(i, null, list);
            StringBuilder b = new StringBuilder();
            // Texts are joined with single spaces, e.g. tvTitle, tvCount and tvPrice give "西湖龙井绿茶
            // 数量：2 ￥128.00".
            for (int id : ids) b.append(b.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
            out.add(b.toString());
        }
        return out;
    }

    private static void nextPage(ListView list) {
        // Idling first applies pending data, then the last data row is selected and idling again
        // runs the load this starts.
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The PullableListView's "正在加载..." row inside its footer. */
    private static View loadmore(ListView list) {
        // The footer is the list's last row; its first child is the load-more row.
        return ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
    }

    private static void pullDown(View v) {
        dragDown(v);
        // 1100 ms of looper time lets delayed messages posted by the refresh run before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private void favourite(int productId) throws Exception {
        // A successful reply contains the quoted "favorited" key.
        assertTrue(callApi("UserService.ashx?action=FavoriteProduct", "productId=" + productId + "&token=" + token).contains("\"favorited\""));
    }
}
