/*
 * Tests the course detail screen for someone who has not bought the course: the like and follow
 * toggles, what the course's owner sees, and error replies that change nothing. Each test logs in,
 * opens category 1 and taps the first cover through detail. It then taps, waits for the screen to
 * change and checks the result. zan reads the like icon as a drawable resource id, so it can be
 * compared with R.drawable values. failingServer sets the yanmo.server system property so that
 * calls go to a local server that answers every request with 500.
 */
package com.example.yanmo;

import static com.example.yanmo.BrowseJobsTest.category;
import static com.example.yanmo.BrowseJobsTest.row;
import static com.example.yanmo.BrowseJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.yanmo.utils.ApiUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Job 11 without buying: like and follow toggles, and what the owner of a course sees. */
public class DetailJobsTest extends AppTest {
    /**
     * Records the app's calls to the test backend so a test can wait for one exact request.
     */
    private BrowseJobsTest.Calls calls;

    @Before
    public void recordCalls() throws Exception {
        // Made anew before each test, so answered only sees calls made by the current test.
        calls = new BrowseJobsTest.Calls(server.url());
    }

    @Test
    public void likeAndFollowToggleAndTheServerKeepsThem() throws Exception {
        MainActivity main = login("13900000000", "123456");
        MainShowActivity show = category(main, 1);
        DetailActivity detail = detail(show);
        // Opening the detail asks whether the viewer follows the course's author. The wait is for
        // that exact call, with viewer 13900000000 and author 13800000002.
        calls.answered("/atten/selaAtten gzzid=13900000000&bgzid=13800000002");
        assertEquals("一枝花一只鸟，学会墨色浓淡", text(detail, R.id.tv_detail_jianjie));
        assertEquals("李青", text(detail, R.id.tv_detail_name));
        // The viewer is not the author, so the change button stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_detail_change).getVisibility());
        // One tap on each control should turn the like icon to zan_end and the follow text to 已关注.
        toggle(detail, R.drawable.zan_end, "已关注");

        // Reopened, the detail shows what the server keeps; a second tap takes both back.
        DetailActivity again = detail(show);
        // The reopened screen reads the state from the server, and those answers arrive later, so
        // the check has to wait for both values.
        waitFor(() -> zan(again) == R.drawable.zan_end && text(again, R.id.detail_attention).equals("已关注"));
        toggle(again, R.drawable.zan_start_2, "关注");
        // After the second round of taps, the like and follow queries sent straight to the backend
        // still answer with code 200.
        assertTrue(post("/zan/selAzan", "username", "13900000000", "kjid", "1013").contains("\"code\":200"));
        assertTrue(post("/atten/selaAtten", "gzzid", "13900000000", "bgzid", "13800000002").contains("\"code\":200"));
    }

    @Test
    public void theOwnerSeesChangeAndCannotFollowThemself() throws Exception {
        // This is the author from the first test, so here the viewer owns the course.
        MainActivity main = login("13800000002", "123456");
        DetailActivity detail = detail(category(main, 1));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_detail_change).getVisibility());
        TextView follow = detail.findViewById(R.id.detail_attention);
        // The follow control stops being clickable only after an answer arrives, so the check
        // waits; its text stays 关注.
        waitFor(() -> !follow.isClickable());
        assertEquals("关注", follow.getText().toString());
        detail.findViewById(R.id.tv_detail_change).performClick();
        assertEquals(ChangeKJActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorRepliesLeaveTheDetailAsItWas() throws Exception {
        MainShowActivity show = category(login("13900000000", "123456"), 1);
        HttpServer down = failingServer();
        // Built on the server the app is pointed at now, so it counts the failed replies.
        BrowseJobsTest.Calls failing = new BrowseJobsTest.Calls(ApiUtils.getServer());
        DetailActivity detail = detail(show);
        detail.findViewById(R.id.detail_zan).performClick();
        detail.findViewById(R.id.detail_attention).performClick();
        // Waits for six answered calls, so the checks below run only after the error replies have
        // been handled.
        waitFor(() -> failing.answered.get() == 6);
        assertEquals("购买 关注", text(detail, R.id.buy_button) + " " + text(detail, R.id.detail_attention));
        assertEquals(R.drawable.zan_start_2, zan(detail));
        // Stops the failing server and frees its port. The system property still points at it.
        down.stop(0);
    }

    /** Points the app at a backend that answers every call with HTTP 500; stop it after. */
    static HttpServer failingServer() throws IOException {
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> {
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        down.start();
        // Builds the base URL from the port that was actually bound, with a trailing slash.
        System.setProperty("yanmo.server", "http://127.0.0.1:" + down.getAddress().getPort() + "/");
        return down;
    }

    private static void toggle(DetailActivity detail, int zanIcon, String followText) {
        detail.findViewById(R.id.detail_zan).performClick();
        detail.findViewById(R.id.detail_attention).performClick();
        // Waits for the icon and the text together, because each changes only when its own answer
        // comes back.
        waitFor(() -> zan(detail) == zanIcon && text(detail, R.id.detail_attention).equals(followText));
    }

    /** Taps the first course's cover in a category list. */
    private static DetailActivity detail(MainShowActivity show) {
        row(show.findViewById(R.id.mainshou_recycler), 0).findViewById(R.id.item_image).performClick();
        return next(show, DetailActivity.class);
    }

    private static int zan(DetailActivity detail) {
        // Robolectric records the resource id each drawable was made from, and that id is what
        // gets compared with R.drawable values.
        return shadowOf(((ImageView) detail.findViewById(R.id.detail_zan)).getDrawable()).getCreatedFromResId();
    }
}
