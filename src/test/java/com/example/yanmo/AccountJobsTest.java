/*
 * Drives the account screens through real clicks and typed text against the test server that
 * AppTest starts fresh for each test, with nobody logged in. Small helpers type into views, click,
 * and wait for the next toast; AppTest's next waits for the activity a screen starts. Each test
 * follows one path: login, registration, password reset, profile editing, logout and deactivation,
 * and the text screens. The tests check toasts, started activities, the in-memory user in
 * ActivityCollector, the rows of user.db, the Phoneid.txt file and replies read straight from the
 * server.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Jobs 1, 3, 4, 5, 17 (logout, deactivate), 21, 23: the account screens, reached as a person does. */
public class AccountJobsTest extends AppTest {

    /**
     * Casts to TextView so the same helper fills EditText fields; an id missing from the layout
     * ends in a NullPointerException.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the activity so a click can be passed straight into next(...).
     */
    private static Activity clickOn(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return activity;
    }

    /** Clicks the view and returns the next toast it leads to. */
    private static String toastOf(Activity activity, int id) {
        // Counting toasts before the click means an earlier toast with the same text is not taken
        // as the answer; waitFor fails after ten seconds.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * With no user set, FirstActionActivity must open LoginActivity, so next fails if it goes
     * anywhere else.
     */
    private static LoginActivity start() {
        return next(Robolectric.buildActivity(FirstActionActivity.class).setup().get(), LoginActivity.class);
    }

    /**
     * Opens the login screen directly, skipping FirstActionActivity, for tries after the first
     * start.
     */
    private static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Tries a login that must fail and returns its toast. */
    private static String loginToast(String username, String password) {
        LoginActivity login = loginScreen();
        type(login, R.id.editUsername, username);
        type(login, R.id.editPassword, password);
        // One click ticks the agreement box, so the toast returned is the one about the
        // credentials, not the agreement.
        login.findViewById(R.id.login_yscheck).performClick();
        return toastOf(login, R.id.btn_login);
    }

    /** Logs in, opens 我的 and its settings button. */
    private static SettingActivity settings(String username) {
        // 123456 is the password these test accounts log in with here; any other makes next time
        // out.
        MainActivity main = login(username, "123456");
        main.findViewById(R.id.main_tab_my).performClick();
        // The My tab's views exist only after its page is laid out, so the settings button is
        // looked up after waiting.
        waitFor(() -> main.findViewById(R.id.im_sz) != null);
        main.findViewById(R.id.im_sz).performClick();
        return next(main, SettingActivity.class);
    }

    private static void back(Activity activity) {
        // tv_cencel is the back button on these screens; clicking it must finish the activity.
        activity.findViewById(R.id.tv_cencel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginNeedsTheAgreementAndTheRightPassword() throws Exception {
        LoginActivity login = start();
        type(login, R.id.editUsername, "13800000001");
        type(login, R.id.editPassword, "123456");
        login.findViewById(R.id.login_yscheck).performClick();
        // Two clicks leave the box unticked, so login is refused with the agreement toast before
        // the password is checked.
        login.findViewById(R.id.login_yscheck).performClick();
        assertEquals("请点击下方同意协议按钮！", toastOf(login, R.id.btn_login));

        type(login, R.id.editPassword, "654321");
        // A single click ticks the box again, so this time the refusal comes from the wrong
        // password.
        login.findViewById(R.id.login_yscheck).performClick();
        assertEquals("输入有误，请重新输入", toastOf(login, R.id.btn_login));
        // A refused login must start nothing and leave ActivityCollector without a user.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(ActivityCollector.getInstance().getUser());

        type(login, R.id.editPassword, "123456");
        login.findViewById(R.id.btn_login).performClick();
        MainActivity main = next(login, MainActivity.class);
        assertEquals("13800000001", ActivityCollector.getInstance().getUser().getUsername());
        // The user's private id field has no getter, so it is read by reflection.
        assertEquals(1, (int) ReflectionHelpers.getField(ActivityCollector.getInstance().getUser(), "id"));
        login("13800000001", "123456"); // a second login, with Phoneid.txt there: each row keeps its uuid
        // Opening DBHelper with the app's file name and version 1 reads the app's own database;
        // two logins make two rows, and each row's uuid must equal the text of Phoneid.txt.
        try (Cursor rows = new DBHelper(main, "user.db", null, 1).getReadableDatabase().query("user", null, null, null, null, null, null)) {
            assertEquals(2, rows.getCount());
            while (rows.moveToNext()) {
                assertEquals(new String(Files.readAllBytes(new File(main.getFilesDir(), "Phoneid.txt").toPath())),
                        rows.getString(rows.getColumnIndexOrThrow("uuid")));
            }
        }
        main.findViewById(R.id.main_tab_my).performClick();
        waitFor(() -> main.findViewById(R.id.tv_name) != null);
        // The My tab shows the account's profile name once its page is laid out.
        assertEquals("王墨", text(main, R.id.tv_name));
    }

    @Test
    public void registerCreatesANewAccountAndRefusesATakenOne() {
        RegisterActivity register = next(clickOn(start(), R.id.zhuce), RegisterActivity.class);
        type(register, R.id.register_username, "13700000000");
        type(register, R.id.register_password, "abc123");
        // A mismatched confirmation is refused by toast before anything reaches the server.
        type(register, R.id.register_password_again, "abc124");
        assertEquals("两次密码不相同", toastOf(register, R.id.btn_register));
        type(register, R.id.register_password_again, "abc123");
        assertEquals("注册成功", toastOf(register, R.id.btn_register));
        // A successful registration finishes the screen, and the next line proves the new account
        // can log in.
        assertTrue(register.isFinishing());
        login("13700000000", "abc123");

        // This account already exists: registration fails, the screen stays open, and the typed
        // password must not replace the old one, as the failed login below shows.
        register = next(clickOn(loginScreen(), R.id.zhuce), RegisterActivity.class);
        type(register, R.id.register_username, "13800000002");
        type(register, R.id.register_password, "abc123");
        type(register, R.id.register_password_again, "abc123");
        assertEquals("注册失败", toastOf(register, R.id.btn_register));
        assertFalse(register.isFinishing());
        assertEquals("输入有误，请重新输入", loginToast("13800000002", "abc123"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheTextedCode() {
        WangjipwActivity wj = next(clickOn(start(), R.id.wangjimima), WangjipwActivity.class);
        type(wj, R.id.pw_tv_accout, "13600000000");
        // An unknown account is refused when a code is asked for.
        assertEquals("该账号查询失败", toastOf(wj, R.id.tv_getyzm));

        type(wj, R.id.pw_tv_accout, "13800000003");
        wj.findViewById(R.id.tv_getyzm).performClick();
        // The server records each code it texts, so the test waits until one exists for this
        // account.
        waitFor(() -> server.smsCode("13800000003") != null);
        String code = server.smsCode("13800000003");
        assertTrue(code, code.matches("\\d{4}"));
        int[] boxes = {R.id.yzm_1, R.id.yzm_2, R.id.yzm_3, R.id.yzm_4};
        for (int i = 0; i < 4; i++) {
            // The fourth box gets the last digit plus one, modulo 10, so the code is wrong; for
            // example 3819 is typed as 3810, since (9 + 1) % 10 = 0.
            type(wj, boxes[i], i == 3 ? String.valueOf((code.charAt(3) - '0' + 1) % 10) : code.substring(i, i + 1));
        }
        wj.findViewById(R.id.pw_btn_qr).performClick();
        // A wrong code starts no activity; retyping only the fourth digit makes it right.
        assertNull(shadowOf(wj).getNextStartedActivity());
        type(wj, R.id.yzm_4, code.substring(3));
        wj.findViewById(R.id.pw_btn_qr).performClick();
        ChangepwActivity change = next(wj, ChangepwActivity.class);

        // On ChangepwActivity the id pw_tv_accout is the new-password field, with
        // pw_tv_accout_agin as its confirmation.
        type(change, R.id.pw_tv_accout, "newpw1");
        type(change, R.id.pw_tv_accout_agin, "newpw2");
        assertEquals("获取失败", toastOf(change, R.id.pw_btn_qr));
        type(change, R.id.pw_tv_accout_agin, "newpw1");
        assertEquals("修改成功", toastOf(change, R.id.pw_btn_qr));
        // After a reset the screen returns to login, the old password is refused and the new one
        // works.
        next(change, LoginActivity.class);
        assertEquals("输入有误，请重新输入", loginToast("13800000003", "123456"));
        login("13800000003", "newpw1");
    }

    @Test
    public void profileIsSavedOnTheServerAndShownByMe() throws Exception {
        // The profile screen opens with the name from the account's profile already filled in.
        ZLActivity zl = next(clickOn(settings("13800000004"), R.id.setting_zl), ZLActivity.class);
        assertEquals("陈雨", text(zl, R.id.edit_name));
        type(zl, R.id.edit_name, "陈老师");
        type(zl, R.id.deit_jj, "新的简介");
        assertEquals("修改完成", toastOf(zl, R.id.btn_tijiao));
        // The in-memory user is updated only after the server answers, so its name is waited for
        // rather than read at once.
        waitFor(() -> "陈老师".equals(ActivityCollector.getInstance().getUser().getName()));
        back(zl);
        // Asks the server directly, so the check covers what was stored and not only what the
        // screen shows.
        String saved = post("/usernew/selUser", "username", "13800000004");
        assertTrue(saved, saved.contains("陈老师") && saved.contains("新的简介"));

        // A new start restores the user from user.db (old name); 我的 shows the server's.
        ActivityCollector.getInstance().setUser(null);
        MainActivity main = next(Robolectric.buildActivity(FirstActionActivity.class).setup().get(), MainActivity.class);
        main.findViewById(R.id.main_tab_my).performClick();
        waitFor(() -> main.findViewById(R.id.tv_name) != null && text(main, R.id.tv_name).equals("陈老师"));
        assertEquals("新的简介", text(main, R.id.tv_jj));
    }

    /**
     * Counts the user.db rows for one username using a bound selection argument;
     * try-with-resources closes the cursor.
     */
    private static int savedRows(Activity activity, String username) {
        try (Cursor rows = new DBHelper(activity, "user.db", null, 1).getReadableDatabase()
                .query("user", null, "username=?", new String[]{username}, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void logoutForgetsTheSavedLoginAndDeactivationLocksTheAccount() {
        SettingActivity setting = settings("13800000005");
        File phoneid = new File(setting.getFilesDir(), "Phoneid.txt");
        // Logging in created Phoneid.txt and one saved row; logging out must remove both.
        assertTrue(phoneid.exists());
        assertEquals(1, savedRows(setting, "13800000005"));
        setting.findViewById(R.id.exit_btn_setting).performClick();
        next(setting, LoginActivity.class);
        assertFalse(phoneid.exists());
        assertEquals(0, savedRows(setting, "13800000005"));
        // A MainActivity built afterwards has no user, so its My tab shows the log-in prompt.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_my).performClick();
        waitFor(() -> main.findViewById(R.id.tv_name) != null);
        assertEquals("点击登录", text(main, R.id.tv_name));
        // With no saved login left, a new start must lead to the login screen.
        start();

        setting = settings("13800000006");
        // Deactivation asks for confirmation in an AlertDialog; its positive button sends the
        // request.
        setting.findViewById(R.id.setting_6).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "注销成功".equals(ShadowToast.getTextOfLatestToast()));
        next(setting, LoginActivity.class);
        // After deactivation the user is cleared and login is refused for that account.
        assertNull(ActivityCollector.getInstance().getUser());
        assertEquals("输入有误，请重新输入", loginToast("13800000006", "123456"));
        assertEquals("输入有误，请重新输入", loginToast("13800000006", "YOUR_DEACTIVATION_PASSWORD"));
    }

    @Test
    public void textScreensShowTheirTextAndClose() {
        LoginActivity login = start();
        // Both text screens open from the login page: the user agreement is plain text, and the
        // privacy page is a WebView.
        ShowyhxyActivity yhxy = next(clickOn(login, R.id.tv_yhxieyi), ShowyhxyActivity.class);
        assertTrue(text(yhxy, R.id.ysbh_tv).startsWith("研墨用户协议"));
        back(yhxy);
        ShowysActivity ys = next(clickOn(login, R.id.ys), ShowysActivity.class);
        // The WebView must load exactly the server's root address.
        assertEquals(server.url(), shadowOf((WebView) ys.findViewById(R.id.ys_show)).getLastLoadedUrl());
        back(ys);

        SettingActivity setting = settings("13800000007");
        // The settings page opens the same privacy page as the login page.
        ys = next(clickOn(setting, R.id.setting_4), ShowysActivity.class);
        assertEquals(server.url(), shadowOf((WebView) ys.findViewById(R.id.ys_show)).getLastLoadedUrl());
        back(ys);
        AboutActivity about = next(clickOn(setting, R.id.setting_5), AboutActivity.class);
        assertEquals("研墨 1.0", text(about, R.id.about_tv));
        // The privacy policy opens from the About screen, so it is closed before About.
        YSBHActivity ysbh = next(clickOn(about, R.id.about_ysbh), YSBHActivity.class);
        assertTrue(text(ysbh, R.id.ysbh_tv).startsWith("研墨隐私保护政策"));
        back(ysbh);
        back(about);
        XXQDActivity xxqd = next(clickOn(setting, R.id.setting_3), XXQDActivity.class);
        // The data list must show the account's username, name and profile text.
        String data = text(xxqd, R.id.xxqd_tv);
        assertTrue(data, data.contains("13800000007") && data.contains("孙巧") && data.contains("手工老师"));
        back(xxqd);
        // Closing the settings last shows that each back click finished only the screen on top.
        back(setting);
    }
}
