/*
 * Robolectric tests of the account screens through the helpers of ShopTestCase: changing the
 * password, loading and saving the profile, sending feedback, logging out, and the about page with
 * the version label. Each test that needs a user calls loggedInUser with its own mobile number, so
 * no test sees another test's account. Asynchronous loads are awaited with idleUntil or
 * waitForToast before their results are asserted.
 */
package com.beldanix;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.beldanix.activitys.FeedbackActivity;
import com.beldanix.activitys.LoginActivity;
import com.beldanix.activitys.MainActivity;
import com.beldanix.activitys.ModifyPasswordActivity;
import com.beldanix.activitys.MyInfoActivity;
import com.beldanix.activitys.WebViewActivity;
import com.beldanix.utils.Constant;
import com.beldanix.utils.ShareDataUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account centre, my info, change password and feedback. */
public class AccountCentreTest extends ShopTestCase {

    @Test
    public void changePasswordRefusesWrongOldAndNewOneLogsIn() throws Exception {
        loggedInUser("13900000001");
        // The wrong old password must leave the screen open, so this same activity is reused for
        // the second attempt.
        ModifyPasswordActivity mod = start(ModifyPasswordActivity.class, intent(ModifyPasswordActivity.class));
        fill(mod, R.id.etOldPassword, "nope");
        fill(mod, R.id.regist_password_et, "abc999");
        fill(mod, R.id.confirm_password_et, "abc999");
        click(mod, R.id.next_btn);
        waitForToast("原密码错误");
        assertFalse(mod.isFinishing());

        // Only the old password is refilled; both new password fields still hold abc999. The test
        // relies on 123456 being the password of the user loggedInUser sets up.
        fill(mod, R.id.etOldPassword, "123456");
        click(mod, R.id.next_btn);
        waitForToast("您的密码已设置成功！");
        assertTrue(mod.isFinishing());

        // Logging in with abc999 proves the server stored the new password.
        logIn("13900000001", "abc999");
        waitForToast("登录成功");
    }

    @Test
    public void myInfoLoadsAndSavesProfile() throws Exception {
        loggedInUser("13900000002");
        MyInfoActivity info = start(MyInfoActivity.class, intent(MyInfoActivity.class));
        // The profile arrives asynchronously, so the test idles until the mobile label shows this
        // user's number.
        idleUntil("profile", () -> "13900000002".equals(text(info, R.id.tvMobile)));
        RadioGroup sex = info.findViewById(R.id.rgSex);
        // A profile with no saved sex checks rbSex3.
        assertEquals(R.id.rbSex3, sex.getCheckedRadioButtonId());

        fill(info, R.id.nameEt, "小红");
        fill(info, R.id.etEmail, "hong@example.com");
        sex.check(R.id.rbSex2);
        click(info, R.id.btnSubmit);
        waitForToast("您的个人信息修改成功！");
        assertTrue(info.isFinishing());

        // A second activity loads the profile from the server again, so the values asserted below
        // are the saved ones, not the first screen's fields.
        MyInfoActivity again = start(MyInfoActivity.class, intent(MyInfoActivity.class));
        idleUntil("saved profile", () -> "小红".equals(text(again, R.id.nameEt)));
        assertEquals("hong@example.com", text(again, R.id.etEmail));
        // rbSex2's tag 女 was submitted, and the loaded 女 checks rbSex2 again
        assertEquals(R.id.rbSex2, ((RadioGroup) again.findViewById(R.id.rgSex)).getCheckedRadioButtonId());
    }

    @Test
    public void feedbackSubmitsAndUnknownTokenOpensLogin() throws Exception {
        loggedInUser("13900000003");
        FeedbackActivity fb = start(FeedbackActivity.class, intent(FeedbackActivity.class));
        fill(fb, R.id.etContent, "很好用");
        fill(fb, R.id.etContact, "13900000003");
        click(fb, R.id.btnSubmit);
        waitForToast("您的反馈信息已经提交成功！");
        assertTrue(fb.isFinishing());

        // Replacing the stored token with one the server does not know makes the next submit carry
        // a stale token; the screen must then open login and finish.
        ShareDataUtils.setSharedStringData(RuntimeEnvironment.getApplication(), Constant.TOKEN, "bogus");
        FeedbackActivity stale = start(FeedbackActivity.class, intent(FeedbackActivity.class));
        fill(stale, R.id.etContent, "再来一条");
        fill(stale, R.id.etContact, "13900000003");
        click(stale, R.id.btnSubmit);
        waitForStarted(stale, LoginActivity.class);
        assertTrue(stale.isFinishing());
    }

    @Test
    public void logoutShowsLoggedOutPanelAndEntriesNeedLogin() throws Exception {
        loggedInUser("13900000004");
        MainActivity main = launchApp();
        main.findViewById(R.id.rbMainAccount).performClick();
        // The logged-in panel appears only after the account tab has read the user, so it is
        // awaited before logging out.
        idleUntil("logged-in panel", () -> main.findViewById(R.id.llLoginedBox).isShown());

        click(main, R.id.btnExit);
        waitForToast("您的帐号已成功注销");
        assertTrue(main.findViewById(R.id.llNoLoginedBox).isShown());
        // After logout the panels swap: the logged-out panel is shown and the logged-in one is
        // GONE.
        assertEquals(View.GONE, main.findViewById(R.id.llLoginedBox).getVisibility());

        // My orders needs a login, so after logout the entry opens LoginActivity.
        click(main, R.id.llMyOrders);
        waitForStarted(main, LoginActivity.class);
    }

    @Test
    public void aboutUsOpensBundledPageAndVersionShown() throws Exception {
        // No user is logged in here; the about entry and the version label work without one.
        MainActivity main = launchApp();
        main.findViewById(R.id.rbMainAccount).performClick();
        idleUntil("account tab", () -> main.findViewById(R.id.tvVersion).isShown());
        String versionName = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // The name must not be empty, otherwise the label check below would also pass for a label
        // of 版本： alone.
        assertFalse(versionName.isEmpty());
        assertEquals("版本：" + versionName, text(main, R.id.tvVersion));

        click(main, R.id.llbtnAboutUs);
        Intent next = waitForStarted(main, WebViewActivity.class);
        // waitForStarted yields only the intent, so the web screen is started from it to check its
        // title and the url it loaded.
        WebViewActivity web = start(WebViewActivity.class, next);
        assertEquals("关于我们", text(web, R.id.title));
        WebView wv = web.findViewById(R.id.wvContent);
        // The shadow records the last url handed to the WebView, here a page in the app's assets.
        assertEquals("file:///android_asset/html/about.html", shadowOf(wv).getLastLoadedUrl());
        try (InputStream page = web.getAssets().open("html/about.html")) {
            // Reading one byte proves the asset exists and is not empty.
            assertTrue(page.read() >= 0);
        }
    }

}
