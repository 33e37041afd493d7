/*
 * Robolectric tests of the cart tab, order submission and the payment screens against the test
 * shop server. cartWithTwo builds the shared starting state through the UI: two of the first home
 * product in the cart and the cart tab open. The payment tests instead place an order straight on
 * the server, so they need no cart. Totals are read back from the view text and parsed as numbers,
 * so 79.8 and 79.80 both pass.
 */
package com.beldanix;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.beldanix.activitys.LoginActivity;
import com.beldanix.activitys.MainActivity;
import com.beldanix.activitys.MyOrdersActivity;
import com.beldanix.activitys.ProductDetailActivity;
import com.beldanix.activitys.SubmitOrderActivity;
import com.beldanix.bll.CartDb;
import com.beldanix.wxapi.PayActivity;
import com.beldanix.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart, checkout and payment. */
public class CartCheckoutPayTest extends ShopTestCase {

    /** Adds the first home product (香辣牛肉干 39.9) twice on its detail screen and opens the cart tab. */
    private static MainActivity cartWithTwo() throws Exception {
        // openFirstProduct comes from ProductDetailTest and opens the detail screen of the first
        // product on the home list.
        ProductDetailActivity detail = ProductDetailTest.openFirstProduct(launchApp());
        click(detail, R.id.addtocart);
        click(detail, R.id.addtocart);
        click(detail, R.id.cart);
        // The cart button hands over to MainActivity; the test starts it from the intent the
        // detail screen sent.
        MainActivity main = start(MainActivity.class, waitForStarted(detail, MainActivity.class));
        ListView lv = main.findViewById(R.id.lvCart);
        // Two adds of the same product must merge into one row, so exactly one child is awaited.
        idleUntil("cart rows", () -> lv.getChildCount() == 1);
        return main;
    }

    /** The cart shows the sum of price × number, then 元. */
    private static void assertTotal(MainActivity main, double total) {
        String shown = text(main.getWindow().getDecorView(), R.id.total);
        assertTrue(shown, shown.endsWith("元"));
        // The trailing 元 is cut off and the rest parsed; for example, 2 × 39.9 shown as 79.80
        // parses to 79.8 and matches within 0.001.
        assertEquals(total, Double.parseDouble(shown.substring(0, shown.length() - 1)), 0.001);
    }

    private static void press(MainActivity main, int id) throws Exception {
        ListView lv = main.findViewById(R.id.lvCart);
        // There is only one cart row, so the button is looked up in child 0; performClick returns
        // true only when a click listener ran, so the assert also shows the button is wired.
        assertTrue(lv.getChildAt(0).findViewById(id).performClick());
        // Idling runs whatever the click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the four receiver fields and submits; the tests pass empty strings to reach each
     * required-field check.
     */
    private static void fill(SubmitOrderActivity a, String name, String phone, String region, String street) {
        ((EditText) a.findViewById(R.id.etReceiveName)).setText(name);
        ((EditText) a.findViewById(R.id.etMobilePhone)).setText(phone);
        ((EditText) a.findViewById(R.id.etDestination)).setText(region);
        ((EditText) a.findViewById(R.id.etReceiveAddress)).setText(street);
        click(a, R.id.btnSubmit);
    }

    private static void waitForPrice(android.app.Activity pay, String price) throws Exception {
        // The price shows only after the order has been loaded, so the check idles until the label
        // matches.
        idleUntil("price " + price, () -> price.equals(text(pay.getWindow().getDecorView(), R.id.tvProductsPrice)));
    }

    @Test
    public void cartListsAddedProductAndPlusMinusDeleteChangeCountAndTotal() throws Exception {
        MainActivity main = cartWithTwo();
        View row = ((ListView) main.findViewById(R.id.lvCart)).getChildAt(0);
        assertEquals("香辣牛肉干", text(row, R.id.tvTitle));
        assertEquals("2", text(row, R.id.txtNum));
        assertTotal(main, 79.80);
        // The checkout button counts items, not rows: one row holding 2 shows (2).
        assertEquals("去结算(2)", text(main.getWindow().getDecorView(), R.id.toPay));

        press(main, R.id.ibtnAdd);
        // 3 × 39.9 = 119.70.
        assertTotal(main, 119.70);
        assertEquals("去结算(3)", text(main.getWindow().getDecorView(), R.id.toPay));
        main.findViewById(R.id.rbMainHome).performClick();  // leaving the tab and coming back redraws the rows
        main.findViewById(R.id.rbMainCart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", text(((ListView) main.findViewById(R.id.lvCart)).getChildAt(0), R.id.txtNum));
        press(main, R.id.ibtnReduction);
        assertEquals("2", text(((ListView) main.findViewById(R.id.lvCart)).getChildAt(0), R.id.txtNum));
        press(main, R.id.ibtnReduction);
        press(main, R.id.ibtnReduction);  // never below 1
        assertEquals("1", text(((ListView) main.findViewById(R.id.lvCart)).getChildAt(0), R.id.txtNum));
        // 1 × 39.9 = 39.90, and the stored cart count agrees with the row.
        assertTotal(main, 39.90);
        assertEquals(1, CartDb.getCartAllNum(main));

        // Deleting the last row empties the stored cart and swaps the product box for the empty
        // layout.
        press(main, R.id.ibtnDelete);
        assertEquals(0, CartDb.getCartProductModelList(main).size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.haveProductsBox).getVisibility());
    }

    @Test
    public void checkoutChecksFieldsCreatesOrderEmptiesCartAndOpensPayment() throws Exception {
        loggedInUser("13800000002");
        MainActivity main = cartWithTwo();
        click(main, R.id.toPay);
        SubmitOrderActivity submit = start(SubmitOrderActivity.class, waitForStarted(main, SubmitOrderActivity.class));
        // The total is shown before the rows, which are awaited separately below.
        assertEquals("￥79.80", text(submit.getWindow().getDecorView(), R.id.tvTotalPrice));
        ListView rows = submit.findViewById(R.id.lvProducts);
        idleUntil("order rows", () -> rows.getChildCount() == 1);
        assertEquals("数量：2", text(rows.getChildAt(0), R.id.tvCount));

        // The checks run in field order: with every field empty, only the name message shows.
        fill(submit, "", "", "", "");
        assertEquals("请输入收货人姓名", ShadowToast.getTextOfLatestToast());
        // 1380000 has only seven digits, so the phone format check fails even though every other
        // field is filled.
        fill(submit, "张三", "1380000", "浙江 杭州", "文三路 1 号");
        assertEquals("手机号格式错误！", ShadowToast.getTextOfLatestToast());
        // With the region filled and the street empty, the message asks for the detailed address.
        fill(submit, "张三", "13800000002", "浙江 杭州", "");
        assertEquals("请输入详细地址", ShadowToast.getTextOfLatestToast());

        fill(submit, "张三", "13800000002", "浙江 杭州", "文三路 1 号");
        // A valid submit opens the payment screen with the new order number as the orderNo extra.
        Intent pay = waitForStarted(submit, WXPayEntryActivity.class);
        String orderNo = pay.getStringExtra("orderNo");
        // The server holds the order under the number the screen received.
        assertEquals(1, server.orderState(orderNo));
        // A successful order empties the local cart.
        assertEquals(0, CartDb.getCartAllNum(submit));
        assertTrue(submit.isFinishing());
        // The payment screen shows the same ￥79.80 the cart totalled.
        waitForPrice(start(WXPayEntryActivity.class, pay), "￥79.80");

        // Once the cart is empty, a second submit with valid fields is refused.
        SubmitOrderActivity again = start(SubmitOrderActivity.class, intent(SubmitOrderActivity.class));
        fill(again, "张三", "13800000002", "浙江 杭州", "文三路 1 号");
        assertEquals("购物车是空的", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkoutWithoutLoginOpensLoginAndKeepsCart() throws Exception {
        // No user is logged in: submitting opens login, finishes the form and keeps both items in
        // the cart.
        MainActivity main = cartWithTwo();
        click(main, R.id.toPay);
        SubmitOrderActivity submit = start(SubmitOrderActivity.class, waitForStarted(main, SubmitOrderActivity.class));
        fill(submit, "张三", "13800000002", "浙江 杭州", "文三路 1 号");
        waitForStarted(submit, LoginActivity.class);
        assertTrue(submit.isFinishing());
        assertEquals(2, CartDb.getCartAllNum(submit));
    }

    private String order() {
        // Places an order straight on the server for a new user, so the payment tests need no
        // cart; its price shows as ￥207.80 below.
        return server.submitOrder(loggedInUser("13800000003"), "101:2,104:1,", "张三", "13800000003", "浙江 杭州", "文三路 1 号");
    }

    @Test
    public void paymentShowsPriceFailsAlipayAndWeChatAndLeavesOncePaid() throws Exception {
        String orderNo = order();
        // Built with a controller instead of start, so the test can later pause and resume this
        // same activity.
        ActivityController<WXPayEntryActivity> c = Robolectric.buildActivity(WXPayEntryActivity.class,
                intent(WXPayEntryActivity.class).putExtra("orderNo", orderNo)).setup();
        WXPayEntryActivity pay = c.get();
        waitForPrice(pay, "￥207.80");

        click(pay, R.id.btnAliPay);
        // The Alipay path ends in its failure message, and the screen stays open.
        waitForToast("支付失败，请稍候再试");
        click(pay, R.id.btnWxPay);
        // No WeChat client is installed under Robolectric, so the WeChat button reports that at
        // once, with no wait.
        assertEquals("您没有安装微信客户端！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pay).getNextStartedActivity());  // unpaid: stays

        server.markPaid(orderNo);
        // The screen checks the order again on resume: once the server has marked it paid, it
        // opens my orders and finishes.
        c.pause().resume();
        waitForStarted(pay, MyOrdersActivity.class);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payActivityShowsOrderPrice() throws Exception {
        String orderNo = order();
        // PayActivity shows the same ￥207.80 for an order with the same contents.
        waitForPrice(start(PayActivity.class, intent(PayActivity.class).putExtra("orderNo", orderNo)), "￥207.80");
    }
}
