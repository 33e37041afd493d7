/*
 * Drives the login, register and find-password screens under Robolectric against the test server
 * in `server`, filling fields, clicking buttons and waiting for toasts or started activities.
 * Results are checked in three places: on screen, in shared preferences through pref, and on the
 * server, where a stored token loads a profile and a reset password logs in. One test points the
 * static AppConfig.API_SERVER at a local stub and must put the saved value back before its later
 * requests.
 */
package com.beldanix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import com.beldanix.activitys.FindPasswordActivity;
import com.beldanix.activitys.LoginActivity;
import com.beldanix.activitys.MainActivity;
import com.beldanix.activitys.MyInfoActivity;
import com.beldanix.activitys.RegisterActivity;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.Constant;
import com.beldanix.utils.ShareDataUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, register, find password, and the links between the three screens. */
public class LoginRegisterTest extends ShopTestCase {

    @Test
    public void registerStoresTokenAndOpensLogin() throws Exception {
        RegisterActivity reg = start(RegisterActivity.class, intent(RegisterActivity.class));
        // A five-digit mobile is refused with the format toast and the register screen stays up.
        fill(reg, R.id.regist_mobile_et, "12345");
        fill(reg, R.id.regist_password_et, "pw1234");
        fill(reg, R.id.confirm_password_et, "pw1234");
        click(reg, R.id.regist_btn);
        waitForToast("手机号格式错误！");

        // Only the mobile is refilled; both password fields still hold "pw1234" from the first
        // attempt.
        fill(reg, R.id.regist_mobile_et, "13800000001");
        click(reg, R.id.regist_btn);
        waitForStarted(reg, LoginActivity.class);
        // A successful register opens login and finishes the register screen.
        assertTrue(reg.isFinishing());
        // the stored token is one the server knows: my info loads this number's profile with it
        MyInfoActivity info = start(MyInfoActivity.class, intent(MyInfoActivity.class));
        idleUntil("profile", () -> "13800000001".equals(text(info, R.id.tvMobile)));

        // Registering the same number a second time is refused with the already-registered toast,
        // and the screen stays open so the number can be changed.
        RegisterActivity again = start(RegisterActivity.class, intent(RegisterActivity.class));
        fill(again, R.id.regist_mobile_et, "13800000001");
        fill(again, R.id.regist_password_et, "x");
        fill(again, R.id.confirm_password_et, "x");
        click(again, R.id.regist_btn);
        waitForToast("该手机号已注册");
        assertFalse(again.isFinishing());
    }

    @Test
    public void loginStoresUserAndAccountTabShowsName() throws Exception {
        // registerUser returns the token the server issued, which the API call below needs.
        String token = server.registerUser("13800000002", "123456");
        // give the user a nickname through the server's API before logging in
        assertTrue(callApi("UserService.ashx?action=ModifyUserInfo", "token=" + token + "&nickName="
                + URLEncoder.encode("小明", "UTF-8")).contains("OK"));

        LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
        // Only the password is filled, so the empty user name is what gets reported.
        fill(login, R.id.login_password_et, "123456");
        click(login, R.id.login_btn);
        waitForToast("请输入用户名！");

        fill(login, R.id.login_name_et, "13800000002");
        // A wrong password is reported and the login screen stays open for another try.
        fill(login, R.id.login_password_et, "bad");
        click(login, R.id.login_btn);
        waitForToast("用户名或密码错误");
        assertFalse(login.isFinishing());

        fill(login, R.id.login_password_et, "123456");
        click(login, R.id.login_btn);
        waitForToast("登录成功");
        assertTrue(login.isFinishing());
        // On success login finishes and stores token, nickname and mobile; the nickname is the one
        // set through ModifyUserInfo above.
        assertFalse(pref(Constant.TOKEN).isEmpty());
        assertEquals("小明", pref(Constant.NICK_NAME));
        assertEquals("13800000002", pref(Constant.MOBILE_PHONE));

        MainActivity main = launchApp();
        main.findViewById(R.id.rbMainAccount).performClick();
        // Once logged in, the account tab shows the logged-in panel with the nickname and hides
        // the not-logged-in one.
        idleUntil("logged-in panel", () -> main.findViewById(R.id.llLoginedBox).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.llNoLoginedBox).getVisibility());
        assertEquals("小明", text(main, R.id.userLoginedName));
    }

    /**
     * The loading dialog closes on a reply that starts with neither key, and when the network
     * drops before the profile request (both once left it up for good).
     */
    @Test
    public void loginClosesItsDialogOnAnOddReplyOrALostNetwork() throws Exception {
        server.registerUser("13800000005", "123456");
        // The real API base is kept so it can be restored after the stub is stopped.
        String api = AppConfig.API_SERVER;
        // Port 0 lets the system pick a free loopback port, read back below through
        // getAddress().getPort().
        HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context at "/" answers every path with the same body, so each request login makes
        // lands here.
        odd.createContext("/", ex -> {
            byte[] body = " {\"root\":[{\"token\":\"t\"}]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        odd.start();
        try {
            // This points login at the stub for this block only.
            AppConfig.API_SERVER = "http://127.0.0.1:" + odd.getAddress().getPort() + "/TyService/";
            LoginActivity login = logIn("13800000005", "123456");
            // Only the dialog closing is awaited; login must not finish on this reply.
            idleUntil("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(login.isFinishing());
        } finally {
            // stop(0) in finally shuts the stub down even when an assertion fails.
            odd.stop(0);
        }

        // With the real base back, the token request succeeds and the profile step is reached.
        AppConfig.API_SERVER = api;
        LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
        fill(login, R.id.login_name_et, "13800000005");
        fill(login, R.id.login_password_et, "123456");
        // The button is pressed with performClick and the network removed straight after, before
        // any idling, so the later profile step finds no active network.
        login.findViewById(R.id.login_btn).performClick();
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // while the token is on its way
        waitForToast("请检查您的网络！");
        // The network toast alone is not enough; the dialog must also be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void findPasswordResetsWithSentCode() throws Exception {
        server.registerUser("13800000003", "123456");
        FindPasswordActivity find = start(FindPasswordActivity.class, intent(FindPasswordActivity.class));
        fill(find, R.id.new_mobile_et, "13800000003");
        click(find, R.id.get_verify_btn);
        waitForToast("验证码发送成功！");
        Button codeBtn = find.findViewById(R.id.get_verify_btn);
        // After sending, the button shows a countdown ending in 秒 and stops taking clicks.
        assertTrue(codeBtn.getText().toString().endsWith("秒"));
        assertFalse(codeBtn.isClickable());
        // lastCode reads the code the server sent for this number.
        String code = server.lastCode("13800000003");

        // The passwords match, so the wrong code is the only thing that can fail.
        fill(find, R.id.verify_code_et, "wrong");
        fill(find, R.id.regist_password_et, "newpw1");
        fill(find, R.id.confirm_password_et, "newpw1");
        click(find, R.id.next_btn);
        waitForToast("验证码错误");
        assertFalse(find.isFinishing());

        // Only the code is refilled; both password fields still hold "newpw1".
        fill(find, R.id.verify_code_et, code);
        click(find, R.id.next_btn);
        waitForToast("您的密码已设置成功！");
        assertTrue(find.isFinishing());

        // Logging in with the new password shows the reset took effect on the server.
        logIn("13800000003", "newpw1");
        waitForToast("登录成功");
    }

    @Test
    public void linksBetweenLoginRegisterAndFindPassword() throws Exception {
        // Both links on login open their screen without finishing login.
        LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
        click(login, R.id.btn_register);
        waitForStarted(login, RegisterActivity.class);
        click(login, R.id.forgetPwdBtn);
        waitForStarted(login, FindPasswordActivity.class);
        assertFalse(login.isFinishing());

        // The link from find password to register finishes find password.
        FindPasswordActivity find = start(FindPasswordActivity.class, intent(FindPasswordActivity.class));
        click(find, R.id.registBtn);
        waitForStarted(find, RegisterActivity.class);
        assertTrue(find.isFinishing());
    }

    /**
     * Reads a string the app stored in shared preferences, through the app's own helper and its
     * Constant keys.
     */
    private static String pref(String key) {
        return ShareDataUtils.getSharedStringData(RuntimeEnvironment.getApplication(), key);
    }
}
