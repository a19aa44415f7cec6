/*
 * Buys courses through the order screens against the test server, then checks the result by
 * posting straight to server endpoints. paidCourse logs in the buyer and opens one priced course;
 * order taps buy and checks the price shown; type presses keypad keys found by resource name and
 * then confirms. Tests cover a free course being recorded, downloaded and shown as bought; a
 * refused order for lack of balance or payment password; a wrong then right payment password; and
 * the alipay path failing. Downloads are run through runServices, and file checks wait for the
 * pages to be written.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 12 (buying a course) with job 15 (its download). */
public class BuyJobsTest extends CourseJobs {
    private static final String BUYER = "13900000000";

    /** The paid course 1014 (9.90, owned by 13800000003), opened by the buyer. */
    private static DetailActivity paidCourse() {
        // Category row 2, picked by course title.
        return pick(category(login(BUYER, "123456"), 2), "素描静物基础");
    }

    private static DingDanActivity order(DetailActivity detail) {
        detail.findViewById(R.id.buy_button).performClick();
        DingDanActivity order = next(detail, DingDanActivity.class);
        // The order screen shows the course price.
        assertEquals("9.90", ((TextView) order.findViewById(R.id.order_tv)).getText().toString());
        return order;
    }

    private String bought(String kid) throws Exception {
        // In the answers asserted here, the server reports code 200 once this user owns the course
        // and 400 before.
        return post("/purchase/selPurByUsernameAndKjid", "username", BUYER, "kjid", kid);
    }

    private String balance(String username) throws Exception {
        return post("/yuer/selyuer", "username", username);
    }

    private static void type(Dialog keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            // Key ids are looked up by name, "pay_key_" plus the digit, so each character must
            // have a matching key.
            keypad.findViewById(keypad.getContext().getResources()
                    .getIdentifier("pay_key_" + digit, "id", "com.example.yanmo")).performClick();
        }
        // Confirm is pressed after the digits in every call.
        keypad.findViewById(R.id.pay_key_queren).performClick();
    }

    @Test
    public void aFreeCourseIsRecordedDownloadedAndThenShownAsBought() throws Exception {
        MainActivity main = login(BUYER, "123456");
        MainShowActivity grid = category(main, 0);
        DetailActivity detail = pick(grid, "书法入门第一课");
        detail.findViewById(R.id.buy_button).performClick();
        // A free course is bought directly from the detail button, with no order screen.
        assertEquals("购买成功,正在加载", waitForToast());
        assertTrue(bought("1001").contains("\"code\":200"));
        // Started download services are run until at least one has been.
        waitFor(() -> runServices() > 0);
        // The two page images and the video must all be non-empty.
        waitFor(() -> file("1001/0_page.png").length() > 0 && file("1001/1_page.png").length() > 0
                && file("vedio/1001_video.mp4").length() > 0);

        // The course is opened again, and its button changes to the bought label.
        TextView again = pick(grid, "书法入门第一课").findViewById(R.id.buy_button);
        waitFor(() -> "已 购".equals(again.getText().toString()));
        main.findViewById(R.id.main_tab_yigou).performClick();
        waitFor(() -> main.findViewById(R.id.yigou_recycler) != null);
        RecyclerView rows = main.findViewById(R.id.yigou_recycler);
        waitFor(() -> rows.getAdapter() != null);
        // The purchased tab lists just this course.
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void withTooLittleBalanceOrNoPaymentPasswordNothingIsBought() throws Exception {
        DingDanActivity order = order(paidCourse());
        order.findViewById(R.id.btn_order).performClick();
        // With no balance, the order is refused with a toast.
        assertEquals("余额不足", waitForToast());

        post("/yuer/chaye", "ye", "20.00", "username", BUYER);
        order.findViewById(R.id.btn_order).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // With enough balance but no payment password, a dialog asks for one; its positive button
        // opens SetPaypwActivity.
        assertEquals("请前往设置支付密码", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(order, SetPaypwActivity.class);
        // Nothing is recorded and the balance stays at 20.00.
        assertTrue(bought("1014").contains("\"code\":400"));
        assertTrue(balance(BUYER).contains("\"20.00\""));
    }

    @Test
    public void theBalancePathTakesTheRightPasswordOnlyAndThenBuys() throws Exception {
        post("/yuer/chaye", "ye", "20.00", "username", BUYER);
        post("/yuer/setYEPW", "yepw", PAY_PW, "username", BUYER);
        DingDanActivity order = order(paidCourse());
        order.findViewById(R.id.btn_order).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog keypad = ShadowDialog.getLatestDialog();

        // A wrong password leaves the keypad open and nothing bought.
        type(keypad, "654321");
        settle();
        assertTrue(keypad.isShowing());
        assertTrue(bought("1014").contains("\"code\":400"));
        // Six deletes clear the six digits typed.
        for (int i = 0; i < 6; i++) {
            keypad.findViewById(R.id.pay_key_delete).performClick();
        }
        type(keypad, "123456");
        assertEquals("支付成功", waitForToast());
        assertTrue(bought("1014").contains("\"code\":200"));
        // 20.00 − 9.90 = 10.10 left; the owner is credited 9.90.
        assertTrue(balance(BUYER).contains("\"10.10\""));
        assertTrue(balance("13800000003").contains("\"9.90\""));
        waitFor(() -> runServices() > 0);
        waitFor(() -> file("1014/0_page.png").length() > 0 && file("1014/1_page.png").length() > 0);
        // Idling 1.5 s runs the delayed close of the order screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(order.isFinishing());
    }

    @Test
    public void alipayAnswersUnpaidAndTheCourseStaysClosed() throws Exception {
        DetailActivity detail = paidCourse();
        DingDanActivity order = order(detail);
        order.findViewById(R.id.pay_card_ali).performClick();
        order.findViewById(R.id.btn_order).performClick();
        assertEquals("支付失败", waitForToast());
        // The order number the screen registered, read from its private field.
        String tradeNo = ReflectionHelpers.getField(order, "tradeNo");
        // Posting the same number again is refused as a duplicate, showing it reached the server.
        assertTrue(post("/pay/alipay", "subject", "x", "orderNo", tradeNo, "price", "9.90").contains("订单号重复"));
        assertTrue(bought("1014").contains("\"code\":400"));
        // Tapping the course image starts nothing, since the course stays unpaid.
        detail.findViewById(R.id.image_detail).performClick();
        settle();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
