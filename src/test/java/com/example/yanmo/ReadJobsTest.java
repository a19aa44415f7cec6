/*
 * Tests the course reader, saving images to the gallery, the list of bought courses and the
 * owner's course edit. State is prepared by posting straight to the backend. Screens are then
 * reached as a person would reach them, through the CourseJobs helpers, and runServices runs the
 * download services the app started. Downloads are checked as files under the app's files
 * directory. shown reads the URI an ImageView was given, so a check can name the page file on
 * screen. Gallery is registered under the media authority and keeps each inserted image in its own
 * temp file.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.mapper.PurchaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Jobs 11 (cover opens the reader, saving images), 13 (bought list), 14 (reader), 22 (course edit). */
public class ReadJobsTest extends CourseJobs {

    /** The device's gallery: keeps each inserted image in a file. */
    public static class Gallery extends GalleryProvider {
        /**
         * The file at index i belongs to the URI with id i + 1.
         */
        final List<File> images = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                // Each insert makes a new temp file, and the returned id is the new count. The
                // third insert, for example, gets id 3 and the file at index 2.
                images.add(File.createTempFile("gallery", ".jpg"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The temp files are removed when the JVM exits.
            images.get(images.size() - 1).deleteOnExit();
            return ContentUris.withAppendedId(uri, images.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Turns the id back into a list index by subtracting one. The mode string, such as
            // "w", is turned into open flags.
            return ParcelFileDescriptor.open(images.get((int) ContentUris.parseId(uri) - 1),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static String shown(ImageView view) {
        // Reads the private mUri field by reflection, which holds the image URI when the view was
        // given one.
        Uri uri = ReflectionHelpers.getField(view, "mUri");
        // Keeps the part after "/files/", which is 7 characters long. For example,
        // ".../files/1001/0_page.png" gives "1001/0_page.png".
        return uri.getPath().substring(uri.getPath().indexOf("/files/") + 7);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String row(View row) {
        // Joins a bought-list row's title, name and price with single spaces, in that order.
        return text(row, R.id.yigou_item_jianjie) + " " + text(row, R.id.yigou_item_name) + " " + text(row, R.id.yigou_item_price);
    }

    @Test
    public void aBuyerOpensTheReaderFromTheCoverAndPagesThroughWithVideo() throws Exception {
        // Records the purchase straight on the backend, so the buyer owns course 1001 before the
        // app starts.
        post("/purchase/insPurchase", "kjid", "1001", "username", "13900000000", "orderNo", "1", "date", "2026-01-01");
        DetailActivity detail = pick(category(login("13900000000", "123456"), 0), "书法入门第一课");
        assertEquals(View.GONE, detail.findViewById(R.id.tv_detail_change).getVisibility());
        detail.findViewById(R.id.image_detail).performClick();
        // Downloads run only when runServices runs them, so the wait repeats it until at least one
        // service has run.
        waitFor(() -> runServices() > 0); // a bought course not yet on this device is fetched first
        // The reader is opened only after the last page and the video have content on disk.
        waitFor(() -> file("1001/1_page.png").length() > 0 && file("vedio/1001_video.mp4").length() > 0);
        ShouPPTActivity reader = next(detail, ShouPPTActivity.class);
        ImageView page = reader.findViewById(R.id.show_image);
        assertEquals("1001/0_page.png", shown(page));
        // Paging up on the first page keeps page 0.
        reader.findViewById(R.id.shou_up).performClick();
        assertEquals("1001/0_page.png", shown(page));
        reader.findViewById(R.id.shou_down).performClick();
        assertEquals("1001/1_page.png", shown(page));
        reader.findViewById(R.id.shou_down).performClick();
        // The course has two pages: paging down from the last one shows 最后一页 and keeps page 1.
        assertEquals("最后一页", ShadowToast.getTextOfLatestToast());
        assertEquals("1001/1_page.png", shown(page));
        reader.findViewById(R.id.shou_up).performClick();
        assertEquals("1001/0_page.png", shown(page));

        assertEquals(View.VISIBLE, reader.findViewById(R.id.shou_video1).getVisibility());
        reader.findViewById(R.id.shou_video1).performClick();
        // The video play button loads the course's downloaded video file.
        assertTrue(shadowOf((VideoView) reader.findViewById(R.id.core_video)).getVideoPath()
                .endsWith("/files/vedio/1001_video.mp4"));
    }

    @Test
    public void theOwnerReadsOwnCourseWhichHasNoVideo() throws Exception {
        // A video file for a different course exists, so the invisible button below shows that the
        // reader goes by the course, not by any video on disk.
        assertTrue(file("vedio").mkdir() && file("vedio/1001_video.mp4").createNewFile()); // another course's video
        DetailActivity detail = pick(category(login("13800000002", "123456"), 1), "国画花鸟小品");
        // For the owner, the detail starts the page downloads as soon as it opens.
        waitFor(() -> runServices() > 0); // the owner's pages are fetched when the detail opens
        waitFor(() -> file("1013/0_page.png").length() > 0 && file("1013/1_page.png").length() > 0);
        detail.findViewById(R.id.image_detail).performClick();
        ShouPPTActivity reader = next(detail, ShouPPTActivity.class);
        assertEquals("1013/0_page.png", shown(reader.findViewById(R.id.show_image)));
        // The button is hidden with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.shou_video1).getVisibility());
        // With page 0 removed, the reader still opens but puts no image on the page view.
        assertTrue(file("1013/0_page.png").delete()); // page 0 still downloading: the reader opens without it
        detail.findViewById(R.id.image_detail).performClick();
        assertNull(((ImageView) next(detail, ShouPPTActivity.class).findViewById(R.id.show_image)).getDrawable());
    }

    @Test
    public void longPressSavesThePreviewAndTheHomeworkToTheGallery() {
        // Registers Gallery under the media authority, so the app's long-press saves insert into
        // it.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
        DetailActivity detail = pick(category(login("13900000000", "123456"), 1), "国画花鸟小品");
        // Saving reads these downloaded files, so both must exist before the long presses.
        waitFor(() -> file("image/1013_yugao").exists() && file("image/1013_zuoye").exists());
        detail.findViewById(R.id.image_yugao).performLongClick();
        waitFor(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the first toast, so the next wait cannot match it.
        ShadowToast.reset();
        detail.findViewById(R.id.image_zuoye).performLongClick();
        waitFor(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, gallery.images.size());
        // Two inserts happened, and the app wrote bytes into each file.
        assertTrue(gallery.images.get(0).length() > 0 && gallery.images.get(1).length() > 0);
    }

    @Test
    public void theBoughtListShowsEachCourseAndOpensIt() throws Exception {
        // Course 1013 is recorded as bought for free. Course 1014 is paid for through the wallet:
        // 9.90 is topped up, a payment password is set and exactly 9.90 is paid to seller
        // 13800000003.
        post("/purchase/insPurchase", "kjid", "1013", "username", "13900000000", "orderNo", "1", "date", "2026-01-01");
        post("/yuer/chaye", "ye", "9.90", "username", "13900000000");
        post("/yuer/setYEPW", "yepw", PAY_PW, "username", "13900000000");
        post("/yuer/changeYuerAll", "username", "13900000000", "kjid", "1014", "pwstr", PAY_PW,
                "yuer", "9.90", "orderNo", "2", "maijiausername", "13800000003");
        BrowseJobsTest.Calls calls = new BrowseJobsTest.Calls(server.url());
        // Deletes 1013's cover from the backend's storage, so the list's cover download for that
        // row has to fail.
        HttpURLConnection gone = (HttpURLConnection) new URL(server.url() + "meiyi-ym/image/1013_1.png").openConnection();
        gone.setRequestMethod("DELETE");
        assertEquals(204, gone.getResponseCode()); // 1013's cover is gone from the bucket
        MainActivity main = login("13900000000", "123456");
        main.findViewById(R.id.main_tab_yigou).performClick();
        waitFor(() -> main.findViewById(R.id.yigou_recycler) != null);
        RecyclerView rows = main.findViewById(R.id.yigou_recycler);
        waitFor(() -> rows.getAdapter() != null);
        // Lays the list out at 480 by 20000 pixels, so both rows are created as children.
        layout(rows);
        assertEquals(2, rows.getChildCount());
        // Each row fills in its price from its own answer, so the wait covers both rows.
        waitFor(() -> text(rows.getChildAt(0), R.id.yigou_item_price).length() > 0
                && text(rows.getChildAt(1), R.id.yigou_item_price).length() > 0);
        // The course paid for through the wallet is in row 0 and the free one is in row 1.
        assertEquals("观察光影，画好一个苹果 张明 9.90", row(rows.getChildAt(0)));
        assertEquals("一枝花一只鸟，学会墨色浓淡 李青 0.00", row(rows.getChildAt(1)));
        // The missing cover is told of; the other one shows once downloaded.
        assertEquals("下载图片失败", waitForToast());
        ImageView cover = rows.getChildAt(0).findViewById(R.id.yigou_item_image);
        waitFor(() -> {
            // Each round moves the main looper's clock on two seconds, so a delayed cover refresh
            // gets its turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return cover.getDrawable() != null;
        });
        // A pull that fails leaves the list as it is.
        calls.pullFailing(main.findViewById(R.id.yigou_smart), "/purchase/selPurchaseLimit username=13900000000&pageno=1&pagesize=10", "");
        assertEquals(2, rows.getAdapter().getItemCount());

        rows.getChildAt(0).performClick();
        DetailActivity detail = next(main, DetailActivity.class);
        assertEquals("9.90", text(detail.getWindow().getDecorView(), R.id.tv_price_detail));
        TextView buy = detail.findViewById(R.id.buy_button);
        // The detail learns from the server that the course is bought and sets the button to 已 购.
        waitFor(() -> "已 购".equals(buy.getText().toString()));

        // A row bound to row 1, then back to row 0 before row 1's answer came, keeps row 0; bound to
        // row 1 again, it gets no cover of row 0 later.
        List<Runnable> answers = new CopyOnWriteArrayList<>();
        // Replaces the adapter's private purchaseService with one whose callbackExecutor stores
        // each answer instead of running it, so the test chooses when, and in what order, answers
        // arrive.
        ReflectionHelpers.setField(rows.getAdapter(), "purchaseService", new Retrofit.Builder().baseUrl(server.url())
                .addConverterFactory(GsonConverterFactory.create()).callbackExecutor(answers::add).build().create(PurchaseService.class));
        RecyclerView.ViewHolder held = rows.getChildViewHolder(rows.getChildAt(0));
        rows.getAdapter().bindViewHolder(held, 1);
        waitFor(() -> answers.size() == 1);
        rows.getAdapter().bindViewHolder(held, 0);
        waitFor(() -> answers.size() == 2);
        // The answer for row 0 runs first, then the older answer for row 1. The row must ignore
        // the older one and keep row 0's text.
        answers.get(1).run();
        answers.get(0).run();
        assertEquals("观察光影，画好一个苹果 张明 9.90", row(held.itemView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows.getAdapter().bindViewHolder(held, 1);
        waitFor(() -> answers.size() == 3);
        answers.get(2).run();
        // Moving the clock one second makes row 0's earlier cover refresh due. The row, now bound
        // to row 1, must not show that cover.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // row 0's refresh is due, row 1's not yet
        assertNull(((ImageView) held.itemView.findViewById(R.id.yigou_item_image)).getDrawable());

        // Ten more bought: a pull reloads the short first page; a failed second page is asked for again.
        for (String kid : "1001 1002 1003 1004 1005 1006 1015 1017 1019 1021".split(" ")) {
            // Ten more purchases bring the total to twelve, more than one page of ten.
            post("/purchase/insPurchase", "kjid", kid, "username", "13900000000", "orderNo", kid);
        }
        // A load-more pull on the short first page reloads it, giving ten rows.
        BrowseJobsTest.loadMore(main.findViewById(R.id.yigou_smart));
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        // The page-2 pull fails once; the next load-more asks for page 2 again and gets the last
        // two rows.
        calls.pullFailing(main.findViewById(R.id.yigou_smart), "/purchase/selPurchaseLimit username=13900000000&pageno=2&pagesize=10", "");
        BrowseJobsTest.loadMore(main.findViewById(R.id.yigou_smart));
        waitFor(() -> rows.getAdapter().getItemCount() == 12);
    }

    @Test
    public void theOwnerChangesPriceAgeAndExplanation() throws Exception {
        // This account owns 素描静物基础 in category 2, so its detail offers the change button.
        MainActivity main = login("13800000003", "123456");
        DetailActivity detail = pick(category(main, 2), "素描静物基础");
        detail.findViewById(R.id.tv_detail_change).performClick();
        ChangeKJActivity change = next(detail, ChangeKJActivity.class);
        View screen = change.getWindow().getDecorView();
        // The edit screen opens with the current price, age range and explanation filled in.
        assertEquals("9.90 8-12 观察光影，画好一个苹果", text(screen, R.id.changekj_price) + " "
                + text(screen, R.id.changekj_age) + " " + text(screen, R.id.changekj_explain));
        ((TextView) change.findViewById(R.id.changekj_price)).setText("12.50");
        ((TextView) change.findViewById(R.id.changekj_age)).setText("9-13");
        ((TextView) change.findViewById(R.id.changekj_explain)).setText("画好一个梨");
        change.findViewById(R.id.changekj_btn).performClick();
        assertEquals("修改成功", waitForToast());
        waitFor(() -> {
            try {
                // Polls the backend directly until the stored course has all three new values.
                String course = post("/purchase/selItemBykjid", "kjid", "1014");
                return course.contains("\"12.50\"") && course.contains("\"9-13\"") && course.contains("画好一个梨");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        DetailActivity reopened = pick(category(main, 2), "素描静物基础");
        // Reopening the course from the grid shows the changed price.
        assertEquals("12.50", text(reopened.getWindow().getDecorView(), R.id.tv_price_detail));
    }
}
