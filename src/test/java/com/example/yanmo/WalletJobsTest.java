/*
 * Tests the wallet screens reached from 设置 as user U: balance, recharge, binding a withdraw
 * account, withdrawing with a payment password, and setting and changing that password. Keys are
 * given as strings. press looks each character up in KEYS and presses the button at the same index
 * of PAY or CZ, so "x" deletes and "k" confirms. Backend state is prepared with post, and balance
 * reads the stored balance back so amounts can be checked after each step.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.IntFunction;

/** Jobs 18-20 from SettingActivity: wallet, recharge, withdraw, Alipay account, payment password. */
public class WalletJobsTest extends AppTest {
    private static final String U = "13900000000";
    /**
     * Its order must match PAY and CZ. For example, "." is at index 10, which is pay_key_dian and
     * cz_key_dian.
     */
    private static final String KEYS = "0123456789.xk"; // digits, point, delete, confirm
    private static final int[] PAY = {R.id.pay_key_0, R.id.pay_key_1, R.id.pay_key_2, R.id.pay_key_3,
            R.id.pay_key_4, R.id.pay_key_5, R.id.pay_key_6, R.id.pay_key_7, R.id.pay_key_8, R.id.pay_key_9,
            R.id.pay_key_dian, R.id.pay_key_delete, R.id.pay_key_queren};
    private static final int[] CZ = {R.id.cz_key_0, R.id.cz_key_1, R.id.cz_key_2, R.id.cz_key_3,
            R.id.cz_key_4, R.id.cz_key_5, R.id.cz_key_6, R.id.cz_key_7, R.id.cz_key_8, R.id.cz_key_9,
            R.id.cz_key_dian, R.id.cz_key_delete, R.id.cz_key_queren};

    /** Logs in and opens 设置 from 我的, as a person does. */
    private static SettingActivity setting() {
        MainActivity main = login(U, "123456");
        main.findViewById(R.id.main_tab_my).performClick();
        waitFor(() -> main.findViewById(R.id.im_sz) != null);
        return open(main, R.id.im_sz, SettingActivity.class);
    }

    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return next(from, screen);
    }

    private static void press(IntFunction<View> find, int[] keypad, String keys) {
        for (char key : keys.toCharArray()) {
            // A character not in KEYS gives index -1 and throws ArrayIndexOutOfBoundsException.
            find.apply(keypad[KEYS.indexOf(key)]).performClick();
        }
    }

    /** Presses the keys and returns the toast they lead to. */
    private static String toast(IntFunction<View> find, int[] keypad, String keys) {
        // Clears old toasts, so waitForToast returns the one these keys caused.
        ShadowToast.reset();
        press(find, keypad, keys);
        return waitForToast();
    }

    private static String toast(View clicked) {
        ShadowToast.reset();
        clicked.performClick();
        return waitForToast();
    }

    /** Lets pending answers arrive, for checks that something did not happen. */
    private static void settle() {
        long end = System.currentTimeMillis() + 500;
        // Has no condition to meet, only 500 ms to pass, so it can be used for checks that
        // something did not happen.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private String balance() throws Exception {
        // Returns the reply's data field as text, for example "50.00".
        return JsonParser.parseString(post("/yuer/selyuer", "username", U)).getAsJsonObject().get("data").getAsString();
    }

    private void giveMoneyCardAndPassword(String money) throws Exception {
        post("/yuer/chaye", "ye", money, "username", U);
        post("/card/insCard", "card", "alice@example.com", "username", U, "name", "张三");
        post("/yuer/setYEPW", "yepw", "e10adc3949ba59abbe56e057f20f883e", "username", U); // MD5 of 123456
    }

    /** 设置 -> 钱包 -> 提现, with the bound account loaded and chosen. */
    private static TiXianActivity withdrawScreen(SettingActivity setting) {
        TiXianActivity tixian = open(open(setting, R.id.setting_1, MoneyActivity.class), R.id.money_btn_tixian, TiXianActivity.class);
        TextView account = tixian.findViewById(R.id.tv_zfucount);
        // The check button can only choose the bound account once its line has loaded.
        waitFor(() -> account.getText().toString().startsWith("支付宝账号:"));
        tixian.findViewById(R.id.btn_tixi_check).performClick();
        return tixian;
    }

    private static Dialog waitForDialog() {
        // Requires the latest dialog to be showing, so a dismissed earlier dialog is not returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** 账号 with no payment password set: the offer to set one, accepted. */
    private static SetPaypwActivity setPaypw(SettingActivity setting) {
        setting.findViewById(R.id.setting_zh).performClick();
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return next(setting, SetPaypwActivity.class);
    }

    @Test
    public void walletShowsTheServerBalanceAndOpensRechargeAndWithdraw() throws Exception {
        post("/yuer/chaye", "ye", "50.00", "username", U);
        MoneyActivity money = open(setting(), R.id.setting_1, MoneyActivity.class);
        TextView shown = money.findViewById(R.id.money_tv_yuer);
        waitFor(() -> shown.getText().toString().equals("50.00"));
        open(money, R.id.money_btn_chongzhi, ChonZhiActivity.class);
        open(money, R.id.money_btn_tixian, TiXianActivity.class);
    }

    @Test
    public void rechargeKeypadBuildsTheAmountAndTheUnpaidOrderFails() throws Exception {
        post("/yuer/chaye", "ye", "50.00", "username", U);
        MoneyActivity money = open(setting(), R.id.setting_1, MoneyActivity.class);
        ChonZhiActivity recharge = open(money, R.id.money_btn_chongzhi, ChonZhiActivity.class);
        // The second point is ignored, and the 5 is typed then deleted, which leaves "12.".
        press(recharge::findViewById, CZ, "12..5x");
        assertEquals("12.", ((TextView) recharge.findViewById(R.id.cz_tv_input)).getText().toString());
        // Confirming starts an order that is never paid, so it fails and the balance stays the
        // same.
        assertEquals(U + "支付失败", toast(recharge::findViewById, CZ, "k"));
        assertEquals("50.00", balance());
    }

    @Test
    public void cardBindsAnAccountThenChangesItAndWithdrawShowsIt() {
        SettingActivity setting = setting();
        CardActivity card = open(setting, R.id.setting_2, CardActivity.class);
        EditText account = card.findViewById(R.id.card_edit_card), name = card.findViewById(R.id.card_edit_name);
        settle();
        // No account is bound yet, so both fields stay empty after the wait.
        assertEquals("", account.getText().toString() + name.getText());
        account.setText("alice@example.com");
        name.setText("张三");
        assertEquals("保存成功", toast(card.findViewById(R.id.card_btn_save)));

        card = open(setting, R.id.setting_2, CardActivity.class);
        EditText account2 = card.findViewById(R.id.card_edit_card), name2 = card.findViewById(R.id.card_edit_name);
        waitFor(() -> account2.getText().toString().equals("alice@example.com") && name2.getText().toString().equals("张三"));
        account2.setText("bob@example.com");
        name2.setText("李四");
        assertEquals("保存成功", toast(card.findViewById(R.id.card_btn_save)));

        TiXianActivity tixian = withdrawScreen(setting);
        assertEquals("支付宝账号:bob@example.com   实名姓名:李四",
                ((TextView) tixian.findViewById(R.id.tv_zfucount)).getText().toString());
        // An alpha of 255 means the account text is drawn fully opaque.
        assertEquals(255, Color.alpha(((TextView) tixian.findViewById(R.id.tv_zfucount)).getCurrentTextColor())); // chosen: shown, not transparent
    }

    @Test
    public void withdrawChecksTheBalanceAndPasswordThenLowersTheBalance() throws Exception {
        giveMoneyCardAndPassword("50.00");
        TiXianActivity tixian = withdrawScreen(setting());
        // 60 is more than the balance of 50, so no password dialog opens.
        press(tixian::findViewById, CZ, "60k");
        settle();
        assertNull(ShadowDialog.getLatestDialog()); // above the balance: no password dialog

        // The two deletes clear "60"; 20.5 is then withdrawn, and 50.00 minus 20.5 leaves 29.50.
        press(tixian::findViewById, CZ, "xx20.5k");
        Dialog dialog = waitForDialog();
        press(dialog::findViewById, PAY, "654321k");
        settle();
        assertTrue(dialog.isShowing()); // wrong password refused
        assertEquals("50.00", balance());

        // Six deletes clear the wrong password before the right one is typed.
        assertEquals("提现成功", toast(dialog::findViewById, PAY, "xxxxxx123456k"));
        assertTrue(tixian.isFinishing());
        assertEquals("29.50", balance());
    }

    @Test
    public void paymentPasswordIsSetThenChangedAndWithdrawTakesOnlyTheNewOne() throws Exception {
        SettingActivity setting = setting();
        SetPaypwActivity set = setPaypw(setting);
        assertEquals("两次密码不相同", toast(set::findViewById, PAY, "111111k222222k"));
        assertEquals("设置成功", toast(set::findViewById, PAY, "123456k123456k"));

        // Once a password is set, the same 账号 button opens PassWordActivity instead of the dialog.
        PassWordActivity change = open(setting, R.id.setting_zh, PassWordActivity.class);
        assertEquals("密码错误", toast(change::findViewById, PAY, "654321k"));
        press(change::findViewById, PAY, "xxxxxx123456k");
        TextView hint = change.findViewById(R.id.pw_tv_tishi);
        // The hint asks for the new password only after the old one has been accepted.
        waitFor(() -> hint.getText().toString().equals("请输入新密码")); // the old one checked
        assertEquals("修改成功！", toast(change::findViewById, PAY, "888888k888888k"));

        post("/yuer/chaye", "ye", "50.00", "username", U);
        post("/card/insCard", "card", "alice@example.com", "username", U, "name", "张三");
        TiXianActivity tixian = withdrawScreen(setting);
        press(tixian::findViewById, CZ, "10k");
        Dialog dialog = waitForDialog();
        // The old password is refused and the balance stays 50.00; the new one then takes 10,
        // leaving 40.00.
        press(dialog::findViewById, PAY, "123456k");
        settle();
        assertEquals("50.00", balance());
        assertEquals("提现成功", toast(dialog::findViewById, PAY, "xxxxxx888888k"));
        assertEquals("40.00", balance());
    }

    @Test
    public void withdrawAmountIsCutToTwoDecimals() throws Exception {
        giveMoneyCardAndPassword("1.23");
        TiXianActivity tixian = withdrawScreen(setting());
        // "1." is entered and "k" opens the dialog; the point key on the password pad closes it.
        press(tixian::findViewById, CZ, "1..k"); // a second point is ignored; "1." is taken as 1.00
        Dialog dialog = waitForDialog();
        press(dialog::findViewById, PAY, ".");  // closes the dialog
        assertFalse(dialog.isShowing());
        // The amount continues from "1." to "1.239", which is cut to 1.23, exactly the balance, so
        // 0.00 is left.
        press(tixian::findViewById, CZ, "239k"); // 1.239 is cut to 1.23, not rounded up past the balance
        waitForDialog();
        assertEquals("提现成功", toast(dialog::findViewById, PAY, "123456k"));
        assertEquals("0.00", balance());
    }

    @Test
    public void passwordKeypadsKeepSixDigitsAndDeleteTheLast() {
        SettingActivity setting = setting();
        SetPaypwActivity set = setPaypw(setting);
        // The seventh digit is ignored, so the first entry is 123456. In the second, 9 is deleted
        // and 6 typed, which also gives 123456, so the two entries match.
        assertEquals("设置成功", toast(set::findViewById, PAY, "1234567k123459x6k"));

        PassWordActivity change = open(setting, R.id.setting_zh, PassWordActivity.class);
        // The 0 is a seventh digit and is dropped, so the old password 123456 is checked.
        press(change::findViewById, PAY, "1234560k");
        TextView hint = change.findViewById(R.id.pw_tv_tishi);
        waitFor(() -> hint.getText().toString().equals("请输入新密码"));
        // "9x123456" and "1234567" both give 123456, so the new password is entered twice the same
        // and accepted.
        assertEquals("修改成功！", toast(change::findViewById, PAY, "9x123456k1234567k"));
    }
}
