/*
 * Robolectric tests that drive the product detail screen against the shop server set up by
 * ShopTestCase. A detail screen is opened by tapping the home list, and the tests then check its
 * intent, the read_date table, the cart database, the favourite icon and the intents it starts.
 * The first test needs no login. It shows that a second opening on the same day adds no read row
 * and keeps the cart badge. The other two tests store a token first, so a favourite tap reaches
 * the server instead of the login screen.
 */
package com.beldanix;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldanix.activitys.LoginActivity;
import com.beldanix.activitys.MainActivity;
import com.beldanix.activitys.ProductDetailActivity;
import com.beldanix.bll.CartDb;
import com.beldanix.model.CartProductModel;
import com.beldanix.model.ProductModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.DateTime;
import com.beldanix.utils.MySqlOpenHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The product detail screen opened from the home list. */
public class ProductDetailTest extends ShopTestCase {

    /** Taps the first product row of the home list and opens the detail screen it starts. */
    static ProductDetailActivity openFirstProduct(MainActivity main) throws Exception {
        // Searches the decor view for the first ListView that is shown.
        final ListView list = find(main.getWindow().getDecorView(), ListView.class);
        // Waits for at least three children so that the row at position 1 exists once the server's
        // products have loaded.
        idleUntil("home list", () -> list.getChildCount() > 2);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // waitForStarted skips any other started intents until it finds one for
        // ProductDetailActivity, and start runs that activity through setup.
        return start(ProductDetailActivity.class, waitForStarted(main, ProductDetailActivity.class));
    }

    private static ProductModel product(ProductDetailActivity detail) {
        return (ProductModel) detail.getIntent().getSerializableExtra("product_model");
    }

    /**
     * Counts today's read_date rows for the title. The first test expects 1 after the first
     * opening and still 1 after the second.
     */
    private static int todaysReads(String title) {
        Cursor c = new MySqlOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("read_date", null, "date=? and title=?", new String[]{DateTime.getDate(), title}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static int favouriteIcon(ProductDetailActivity detail) {
        ImageView iv = detail.findViewById(R.id.ivFavorite);
        // Gives the resource id the drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailShowsPageRecordsReadAddsToCartSharesAndOpensCart() throws Exception {
        MainActivity main = launchApp();
        ProductDetailActivity detail = openFirstProduct(main);
        ProductModel p = product(detail);
        assertEquals("香辣牛肉干", p.getProductName());
        assertEquals(server.webUrl() + "ProductInfo.aspx?Pid=101", p.getProductUrl());
        assertEquals(p.getProductUrl(), shadowOf(detail.<android.webkit.WebView>findViewById(R.id.wvShow)).getLastLoadedUrl());
        assertEquals(1, todaysReads("香辣牛肉干"));

        // Two taps on the same product leave one cart row whose number is 2, and the badge shows
        // "2".
        click(detail, R.id.addtocart);
        click(detail, R.id.addtocart);
        assertEquals("2", ((TextView) detail.findViewById(R.id.cartnumber)).getText().toString());
        List<CartProductModel> cart = CartDb.getCartProductModelList(detail);
        assertEquals(1, cart.size());
        assertEquals(101, cart.get(0).getPid());
        assertEquals(2, cart.get(0).getNumber());

        // No token is stored in this test, so the favourite tap opens LoginActivity.
        click(detail, R.id.llFavorite);  // logged out
        waitForStarted(detail, LoginActivity.class);

        click(detail, R.id.id_right_btn);
        // waitForStarted already consumed the login intent, so the next intent started is the
        // share chooser.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(true, send.getStringExtra(Intent.EXTRA_TEXT).contains(p.getProductUrl()));

        click(detail, R.id.cart);
        Intent toCart = waitForStarted(detail, MainActivity.class);
        assertEquals(2, toCart.getIntExtra("selectedTabsId", -1));
        assertEquals(true, detail.isFinishing());

        // A new detail screen reads the same cart, so its badge also starts at "2".
        ProductDetailActivity again = openFirstProduct(main);  // second opening the same day
        assertEquals(1, todaysReads("香辣牛肉干"));
        assertEquals("2", ((TextView) again.findViewById(R.id.cartnumber)).getText().toString());
    }

    @Test
    public void favouriteTogglesOnServerAndShowsOnNextOpening() throws Exception {
        loggedInUser("13800000001");
        MainActivity main = launchApp();
        ProductDetailActivity detail = openFirstProduct(main);

        click(detail, R.id.llFavorite);
        waitForToast("您已成功收藏了此产品");
        assertEquals(R.drawable.i_cusser_on, favouriteIcon(detail));

        // The icon state is loaded from the server after the screen opens, so the test polls for
        // it rather than asserting at once.
        ProductDetailActivity reopened = openFirstProduct(main);
        idleUntil("on icon", () -> favouriteIcon(reopened) == R.drawable.i_cusser_on);

        // Clears the recorded toasts so that waitForToast sees only the toast from this tap.
        ShadowToast.reset();
        click(reopened, R.id.llFavorite);
        waitForToast("您已取消了此产品的收藏");
        assertEquals(R.drawable.i_cusser_off, favouriteIcon(reopened));
    }

    /** With the server out of reach the screen still opens and a favourite tap fails quietly (both once crashed). */
    @Test
    public void unreachableServerCrashesNeitherOpeningNorFavouriting() throws Exception {
        loggedInUser("13800000002");
        MainActivity main = launchApp();
        String api = AppConfig.API_SERVER;
        // The url is swapped only after the home list loaded from the real server, so that just
        // the detail screen's requests fail.
        AppConfig.API_SERVER = unreachableApi();
        ProductDetailActivity detail = openFirstProduct(main);
        idleUntil("favourite check failed", () -> logged("ProductDetailActivity", "当前返回值：") > 0);

        click(detail, R.id.llFavorite);
        // The client tries five more times before it fails; once a reply comes, the tap works.
        idleUntil("last retry", () -> logged("AsyncHttpRH", "Request retry no. 5") >= 2);
        // Restores the saved url so that the next tap reaches the running server.
        AppConfig.API_SERVER = api;
        click(detail, R.id.llFavorite);
        waitForToast("您已成功收藏了此产品");
    }
}
