package com.beldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beldanix.activitys.LoginActivity;
import com.beldanix.activitys.MainActivity;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.Constant;
import com.beldanix.utils.ShareDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import shopserver.ShopServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh shop server replacement on 127.0.0.1 that AppConfig points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start();
        AppConfig.API_SERVER = server.apiUrl();
        AppConfig.WEB_SERVER = server.webUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper, letting the requests to the server come back, until the condition holds. */
    protected static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** How many lines logged under the tag start with the text. */
    protected static int logged(String tag, String start) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) n++;
        }
        return n;
    }

    /** Waits for the latest toast to show the given text. */
    protected static void waitForToast(final String text) throws Exception {
        idleUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent waitForStarted(Activity activity, Class<?> target) throws Exception {
        final Intent[] found = new Intent[1];
        idleUntil(target.getSimpleName() + " started", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null && (next.getComponent() == null
                    || !next.getComponent().getClassName().equals(target.getName()))) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            found[0] = next;
            return next != null;
        });
        return found[0];
    }

    /** Starts the app from its launcher activity, as a user does, and returns the main screen it opens. */
    protected static MainActivity launchApp() throws Exception {
        return launchMain().get();
    }

    /** As {@link #launchApp()}, but returns the main screen's controller. */
    protected static ActivityController<MainActivity> launchMain() throws Exception {
        IndexLoadActivity splash = Robolectric.buildActivity(IndexLoadActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, waitForStarted(splash, MainActivity.class)).setup();
    }

    /** An API url on 127.0.0.1 where no server answers any more, as when the connection is lost. */
    protected static String unreachableApi() throws Exception {
        ShopServer gone = ShopServer.start();
        String url = gone.apiUrl();
        gone.stop();
        return url;
    }

    /** Registers a user on the server and stores its token as a login would. */
    protected String loggedInUser(String phone) {
        String token = server.registerUser(phone, "123456");
        ShareDataUtils.setSharedStringData(RuntimeEnvironment.getApplication(), Constant.TOKEN, token);
        return token;
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Opens LoginActivity and taps 登录 with the given phone and password. */
    protected static LoginActivity logIn(String phone, String password) {
        LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
        fill(login, R.id.login_name_et, phone);
        fill(login, R.id.login_password_et, password);
        click(login, R.id.login_btn);
        return login;
    }

    /** Drags the view down by 400 px, as a finger pulling a list down from its top. */
    protected static void dragDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 0, 0));
        for (int y = 20; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 401, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** Posts a form to the server's HTTP API (path relative to its API url) and returns the reply. */
    protected String callApi(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Finds the first view of a type under a root, or null. */
    protected static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
