/*
 * Drives the browsing screens in Robolectric against the test server, checking what each list
 * shows and exactly which backend requests it sends. Before each test, a Calls recorder replaces
 * the Retrofit instance held in ApiUtils. It logs every request as its path plus decoded form
 * body, can answer a request once with a canned failure or body, and counts answers the app has
 * handled on the main looper. Tests wait until that count equals the number sent before asserting.
 * Package-visible static helpers lay lists out tall enough to bind every row, read row texts, fire
 * the load-more listener and open category screens.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.Tab3Adapter;
import com.example.yanmo.pojo.User;
import com.example.yanmo.service.MainShowDownFileService;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Jobs 2, 6-10 and 16: the bottom bar, home tabs, categories, good teachers, search and the me page. */
public class BrowseJobsTest extends AppTest {
    /** Every backend call the app makes ("/path decoded-form"), and how many answers it has handled. */
    static final class Calls {
        /**
         * Copy-on-write, because the interceptor may append while a waitFor condition on another
         * thread scans the list.
         */
        final List<String> sent = new CopyOnWriteArrayList<>();
        /**
         * Raised only after the app's callback has run, for successes and failures alike, so
         * equality with sent.size() means every request has been fully handled.
         */
        final AtomicInteger answered = new AtomicInteger();
        /** One-off answers by request instead of the server's: "" is HTTP 500, "down" no answer, other text the body. */
        final Map<String, String> canned = new ConcurrentHashMap<>();

        /** Gives the app's ApiUtils a Retrofit like its own (main-looper callbacks) that records. */
        Calls(String url) throws Exception {
            Handler main = new Handler(Looper.getMainLooper());
            // Each request is recorded first and then either sent to the real server or
            // short-circuited with a canned answer.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Buffer body = new Buffer();
                // The form body is copied into a buffer so it can be read as text; the request
                // itself still goes on unchanged through proceed.
                chain.request().body().writeTo(body);
                // For example, a page-2 category fetch is recorded as "/usernew/sellimit
                // pageno=2&pagesize=10&flag=0". Decoding turns percent-encoded search words back
                // into readable text so tests can compare them directly.
                String request = chain.request().url().encodedPath() + " " + URLDecoder.decode(body.readUtf8(), "UTF-8");
                sent.add(request);
                // remove makes each canned answer one-shot, so the identical request asked again
                // goes to the real server. This is how tests check that a failed page is retried.
                String answer = canned.remove(request);
                if ("down".equals(answer)) {
                    // Throwing makes Retrofit report a failure rather than an HTTP error, so the
                    // app's onFailure path runs.
                    throw new IOException("down");
                }
                // An empty canned string becomes a 500 with an empty JSON body; any other text is
                // returned as a 200 body.
                return answer == null ? chain.proceed(chain.request()) : new Response.Builder().request(chain.request())
                        .protocol(Protocol.HTTP_1_1).code(answer.isEmpty() ? 500 : 200).message("canned")
                        .body(ResponseBody.create(MediaType.get("application/json"), answer)).build();
            }).build();
            // The field is private and static, hence reflection and set(null, ...); it must be
            // replaced before a screen makes its first call for that call to be recorded.
            Field retrofit = ApiUtils.class.getDeclaredField("retrofit");
            retrofit.setAccessible(true);
            retrofit.set(null, new Retrofit.Builder().baseUrl(url).client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(r -> main.post(() -> {
                        r.run();
                        // Counted after r.run(), so anything the callback does synchronously is
                        // finished before a waiting test sees the new count.
                        answered.incrementAndGet();
                    })).build());
        }

        /** Pulls up once while this request fails ("" HTTP 500, "down" no answer), and waits until the app has handled that. */
        void pullFailing(SmartRefreshLayout layout, String request, String failure) throws Exception {
            // Queued before the pull so the very next matching request gets the failure.
            canned.put(request, failure);
            loadMore(layout);
            // The entry disappears once the request is sent; together with equal counts, this
            // means the failure has been delivered and handled.
            waitFor(() -> !canned.containsKey(request) && answered.get() == sent.size());
        }

        /** Waits until the app has sent this request and handled every answer. */
        void answered(String request) {
            // Both conditions are needed: the request alone may still be in flight, and equal
            // counts alone may hold before it is sent.
            waitFor(() -> sent.contains(request) && answered.get() == sent.size());
        }
    }

    private Calls calls;
    /**
     * An alias of calls.sent, used by the count and frequency checks.
     */
    private List<String> sent;

    @Before
    public void recordCalls() throws Exception {
        // A fresh recorder per test, so sent and answered start empty; server comes from the base
        // class.
        calls = new Calls(server.url());
        sent = calls.sent;
    }

    @Test
    public void bottomBarSwapsTheFourScreensAndLoggedOutAsksToLogIn() {
        // Built without logging in, so the tabs show their logged-out behaviour.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main) instanceof MainFragment);
        main.findViewById(R.id.main_tab_haoke).performClick();
        waitFor(() -> shown(main) instanceof HaoKeFragment);
        main.findViewById(R.id.main_tab_yigou).performClick();
        waitFor(() -> shown(main) instanceof YiGouFragment);
        // Opening the purchased tab with no user only raises a toast; the fragment is still
        // swapped in.
        assertEquals("暂未登录，请前往登录！", waitForToast());
        main.findViewById(R.id.main_tab_my).performClick();
        waitFor(() -> shown(main) instanceof MyFragment);
        TextView name = main.findViewById(R.id.tv_name);
        // With no user, the name field shows a placeholder, and tapping it opens the login screen.
        assertEquals("点击登录", name.getText().toString());
        name.performClick();
        next(main, LoginActivity.class);
    }

    @Test
    public void aCategoryRowListsThatCategoryAndLoadsMoreUntilAShortPage() throws Exception {
        MainActivity main = login("13900000000", "123456");
        // Home lists one row per category, eleven in all.
        assertEquals(11, ((RecyclerView) main.findViewById(R.id.main_recycler_tab1)).getAdapter().getItemCount());
        // Row 9's list holds exactly these two courses, sorted because the screen's order is not
        // asserted.
        assertEquals(Arrays.asList("篆刻刀法入门", "篆刻印章欣赏"),
                sorted(texts(category(main, 9).findViewById(R.id.mainshou_recycler), R.id.item_jianjie)));

        MainShowActivity show = category(main, 0);
        RecyclerView grid = show.findViewById(R.id.mainshou_recycler);
        // The first page is a full page of ten.
        assertEquals(10, grid.getAdapter().getItemCount());
        // A page that fails is asked for again on the next pull.
        calls.pullFailing(show.findViewById(R.id.smartrefresh), "/usernew/sellimit pageno=2&pagesize=10&flag=0", "");
        // The retried page 2 holds two courses, so 10 + 2 = 12.
        loadMore(show.findViewById(R.id.smartrefresh));
        waitFor(() -> grid.getAdapter().getItemCount() == 12);
        // Page 3 is still requested but adds nothing, so the count stays 12.
        loadMore(show.findViewById(R.id.smartrefresh));
        calls.answered("/usernew/sellimit pageno=3&pagesize=10&flag=0");
        assertEquals(12, grid.getAdapter().getItemCount());

        // A cell bound to another course shows no cover of the first, not even when it arrives later.
        List<Map<String, Map<String, String>>> data = ReflectionHelpers.getField(grid.getAdapter(), "arrayList");
        File first = new File(RuntimeEnvironment.getApplication().getFilesDir(), data.get(0).get("courseware").get("fmurl"));
        first.getParentFile().mkdirs();
        RecyclerView.ViewHolder cell = laidOut(grid).findViewHolderForAdapterPosition(0);
        // An empty file at that path makes the first course's cover count as present on the
        // device.
        assertTrue(first.createNewFile());
        // Binding position 0 and then 1 on the same holder is what a recycled cell goes through.
        grid.getAdapter().bindViewHolder(cell, 0);
        grid.getAdapter().bindViewHolder(cell, 1);
        // Idling two seconds runs any delayed main-looper work, so a late cover load for position
        // 0 has had its chance to land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // mUri is ImageView's private record of setImageURI; null means no URI was left on the
        // cell.
        assertNull(ReflectionHelpers.getField(cell.itemView.findViewById(R.id.item_image), "mUri"));
    }

    @Test
    public void newestListsAllCoursesNewestFirstAndFreeOnlyFreeOnes() throws Exception {
        // Seeded covers keep the lists from waiting on downloads.
        seedCovers();
        MainActivity main = login("13900000000", "123456");
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Tab index 1 is the newest list.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        RecyclerView newest = main.findViewById(R.id.tab2_recycler);
        waitFor(() -> newest.getAdapter() != null);
        assertEquals(10, newest.getAdapter().getItemCount());
        assertEquals(Arrays.asList("写一副自己的春联", "铅笔字也能写得端正漂亮"), texts(newest, R.id.yigou_item_jianjie).subList(0, 2));
        // Page 2 fails once with a 500; the next pull retries it.
        calls.pullFailing(main.findViewById(R.id.tab2_swipe), "/cour/tab2limit pageno=2&pagesize=10", "");
        loadMore(main.findViewById(R.id.tab2_swipe));
        // Page 2 is full (10 + 10); page 3 adds four, for 24, and its last row is the oldest
        // course.
        waitFor(() -> newest.getAdapter().getItemCount() == 20);
        loadMore(main.findViewById(R.id.tab2_swipe));
        waitFor(() -> newest.getAdapter().getItemCount() == 24);
        assertEquals("从握笔姿势讲起，零基础也能学", texts(newest, R.id.yigou_item_jianjie).get(23));

        // Tab index 2 lists free courses only.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        RecyclerView free = main.findViewById(R.id.tab3_recycler);
        waitFor(() -> free.getAdapter() != null);
        assertEquals(10, free.getAdapter().getItemCount());
        // This time page 2 gets no answer at all rather than an error.
        calls.pullFailing(main.findViewById(R.id.tab3_swipe), "/cour/tab3limit pageno=2&pagesize=10", "down");
        loadMore(main.findViewById(R.id.tab3_swipe));
        waitFor(() -> free.getAdapter().getItemCount() == 12);
        // All twelve rows show the zero price.
        assertEquals(Collections.nCopies(12, "0.00"), texts(free, R.id.yigou_item_price));
        coverComesLater(free, R.id.yigou_item_image);
        // The user is saved so it can be restored for the Tab3Adapter check below.
        User me = ActivityCollector.getInstance().getUser();
        ActivityCollector.getInstance().setUser(null); // logged out, a tap asks for a login
        row(free, 0).performClick();
        assertEquals("暂未登录，请前往登录！", ShadowToast.getTextOfLatestToast());
        // A logged-out tap starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        ActivityCollector.getInstance().setUser(me);

        // The same rows in Tab3Adapter: a tap opens the tapped row, not the one bound last.
        free.setAdapter(new Tab3Adapter(ReflectionHelpers.getField(free.getAdapter(), "arrayList")));
        String first = texts(free, R.id.yigou_item_jianjie).get(0);
        row(free, 0).performClick();
        // The detail screen shows the tapped row's blurb, proving the click used the tapped
        // position.
        assertEquals(first, text(next(main, DetailActivity.class), R.id.tv_detail_jianjie));
    }

    @Test
    public void goodTeachersShowUpToFourCoursesAndOtherOpensTheTeachersList() throws Exception {
        MainActivity main = login("13900000000", "123456");
        // A failed first page leaves the list empty; the next time one teacher, without courses, is left out.
        String first = "/usernew/selhaokeItem pageno=1&pagesize=10";
        // The first page answers 500, so the list stays empty.
        calls.canned.put(first, "");
        main.findViewById(R.id.main_tab_haoke).performClick();
        calls.answered(first);
        // The real first page, fetched straight from the server; the third teacher's course list
        // is emptied and canned as the next answer.
        JsonObject page = JsonParser.parseString(post("/usernew/selhaokeItem", "pageno", "1", "pagesize", "10")).getAsJsonObject();
        page.getAsJsonArray("data").get(2).getAsJsonObject().add("list", new JsonArray());
        calls.canned.put(first, page.toString());
        main.findViewById(R.id.main_tab_haoke).performClick();
        waitFor(() -> main.findViewById(R.id.haoketab_recycler) != null);
        RecyclerView teachers = main.findViewById(R.id.haoketab_recycler);
        waitFor(() -> teachers.getAdapter() != null);
        // Ten teachers minus the one without courses.
        assertEquals(9, teachers.getAdapter().getItemCount());
        calls.pullFailing(main.findViewById(R.id.haoketab_smart), "/usernew/selhaokeItem pageno=2&pagesize=10", "");
        loadMore(main.findViewById(R.id.haoketab_smart));
        // After the retried page 2, 9 + 2 = 11 rows.
        waitFor(() -> teachers.getAdapter().getItemCount() == 11);
        int at = texts(teachers, R.id.haoke_item_name).indexOf("王墨");
        View wang = row(teachers, at);
        // A teacher with four courses shows the fourth cover slot; tv_price1 carries the first
        // course's title.
        assertEquals(View.VISIBLE, wang.findViewById(R.id.image4).getVisibility());
        assertEquals("书法入门第一课", ((TextView) wang.findViewById(R.id.tv_price1)).getText());
        View li = row(teachers, texts(teachers, R.id.haoke_item_name).indexOf("李青"));
        // A teacher with fewer courses hides the unused slot as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, li.findViewById(R.id.image2).getVisibility());

        // A missing cover is fetched by MainShowDownFileService into files/image.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainShowDownFileService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(MainShowDownFileService.class, download).create().startCommand(0, 1);
        String fmurl = download.getStringExtra("fmurl");
        // Everything after the first six characters of the fmurl extra is the file name under
        // files/image.
        File cover = new File(RuntimeEnvironment.getApplication().getFilesDir(), "image/" + fmurl.substring(6));
        waitFor(cover::exists);

        // The teachers' list started here is collected after the rebind check below.
        row(teachers, at).findViewById(R.id.haoke_item_other).performClick();
        // A row reused for a course whose cover is not on the device shows no earlier cover.
        seedCovers();
        // With one cover removed, the second row's course has nothing on the device.
        assertTrue(new File(cover.getParentFile(), "1013_1.png").delete());
        noCoverAfterRebind(teachers, at, texts(teachers, R.id.haoke_item_name).indexOf("李青"), R.id.image1);
        HaokeItemRecyclerActivity list = next(main, HaokeItemRecyclerActivity.class);
        RecyclerView courses = list.findViewById(R.id.haoke_item_recycler);
        waitFor(() -> courses.getAdapter() != null);
        assertEquals(10, courses.getAdapter().getItemCount());
        // The teacher's course list pages by username; its page 2 gets no answer once and is then
        // retried.
        calls.pullFailing(list.findViewById(R.id.haoke_item_smart), "/cour/selCourlimitByUser pageno=2&pagesize=10&username=13800000001", "down");
        loadMore(list.findViewById(R.id.haoke_item_smart));
        waitFor(() -> courses.getAdapter().getItemCount() == 12);
        // The cover of the second row's course is deleted so rebinding row 0's holder to row 1
        // must clear the image.
        assertTrue(new File(cover.getParentFile(), "1002_1.png").delete());
        noCoverAfterRebind(courses, 0, 1, R.id.yigou_item_image);
        // Row 11 is the last course from the retried page 2.
        row(courses, 11).performClick();
        assertEquals("用毛笔画出有趣的小动物", text(next(list, DetailActivity.class), R.id.tv_detail_jianjie));
    }

    @Test
    public void searchFromHomeFindsCoursesByAWordAndOpensTheDetail() throws Exception {
        seedCovers();
        MainActivity main = login("13900000000", "123456");
        main.findViewById(R.id.main_search).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        ((SearchView) search.findViewById(R.id.main_searchactivity)).setQuery("篆刻入门", true);
        RecyclerView found = search.findViewById(R.id.coursearch_recycler);
        waitFor(() -> found.getAdapter() != null);
        assertEquals(Arrays.asList("欣赏古代印章的布局", "认识印石与刻刀，学会基本刀法"), sorted(texts(found, R.id.tv_coursearch_jianjie)));
        coverComesLater(found, R.id.iv_search_cour_item);
        // The first keyword runs out on page 2 (asked again after a failure), so the second one is
        // asked for: of its three courses the two not listed yet are added.
        calls.pullFailing(search.findViewById(R.id.coursearch_smart), "/cour/likeSelCour field=篆刻&pageno=2&pagesize=10", "");
        loadMore(search.findViewById(R.id.coursearch_smart));
        calls.answered("/cour/likeSelCour field=入门&pageno=1&pagesize=10");
        // Sent twice: the failed try and the retry.
        assertEquals(2, Collections.frequency(sent, "/cour/likeSelCour field=篆刻&pageno=2&pagesize=10"));
        // Two first-keyword results plus the two new ones from the second keyword.
        assertEquals(4, found.getAdapter().getItemCount());
        row(found, 0).performClick();
        assertEquals("王墨", text(next(search, DetailActivity.class), R.id.tv_detail_name));

        // Another query on the same screen starts over from page 1 and shows only its own rows, or none.
        SearchView query = search.findViewById(R.id.main_searchactivity);
        // A new query on the same screen replaces the rows.
        query.setQuery("楷书", true);
        waitFor(() -> sorted(texts(found, R.id.tv_coursearch_jianjie)).equals(Arrays.asList(
                "在楷书之后认识行书的连笔", "楷书基本字形与间架", "铅笔字也能写得端正漂亮")));
        query.setQuery("无此", true);
        // A query with no matches empties the list.
        waitFor(() -> found.getAdapter().getItemCount() == 0);
    }

    @Test
    public void searchFromGoodTeachersFindsTeachersByNameAndSplitsTheQueryIntoTwoKeywords() throws Exception {
        MainActivity main = login("13900000000", "123456");
        main.findViewById(R.id.main_tab_haoke).performClick();
        waitFor(() -> main.findViewById(R.id.haoke_search) != null);
        // A query of four or more characters: its first two, then its next two on load more, which
        // adds the teachers not listed yet (nine of the first ten with 老师).
        assertEquals(Arrays.asList("/usernew/likeSelUser field=书法&pageno=1&pagesize=10",
                "/usernew/likeSelUser field=书法&pageno=2&pagesize=10",
                "/usernew/likeSelUser field=老师&pageno=1&pagesize=10"), searchTeachers(main, "书法老师", 11, "何墨", "王墨"));
        // Three characters: the first two, then the second one. Two or fewer: the query itself both times.
        assertEquals("/usernew/likeSelUser field=墨&pageno=1&pagesize=10", searchTeachers(main, "何墨x", 2, "何墨").get(2));
        // A two-character query is searched again as a whole.
        assertEquals("/usernew/likeSelUser field=王墨&pageno=1&pagesize=10", searchTeachers(main, "王墨", 1, "王墨").get(2));
    }

    /** Searches teachers, pulls up once and checks how many are listed then; returns the searches sent. */
    private List<String> searchTeachers(MainActivity main, String query, int more, String... names) throws Exception {
        main.findViewById(R.id.haoke_search).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        // Requests before this point are skipped, so earlier searches in the same test are not
        // counted.
        int from = sent.size();
        ((SearchView) search.findViewById(R.id.main_searchactivity)).setQuery(query, true);
        RecyclerView found = search.findViewById(R.id.coursearch_recycler);
        waitFor(() -> found.getAdapter() != null);
        assertEquals(Arrays.asList(names), sorted(texts(found, R.id.haoke_item_name)));
        loadMore(search.findViewById(R.id.coursearch_smart));
        List<String> searches = new ArrayList<>();
        // The list is rebuilt on each poll, since waitFor evaluates the condition repeatedly.
        waitFor(() -> {
            searches.clear();
            sent.stream().skip(from).filter(r -> r.startsWith("/usernew/likeSelUser")).forEach(searches::add);
            // Every case sends exactly three searches: two pages of the first keyword, then page 1
            // of the second.
            return searches.size() == 3 && calls.answered.get() == sent.size();
        });
        assertEquals(more, found.getAdapter().getItemCount());
        return searches;
    }

    @Test
    public void mePageShowsTheServersProfileCountsAndBothGridsPagedUntilAShortPage() throws Exception {
        String me = "13800000001";
        // Seeds the profile on the server: a balance, two followed users, three followers and
        // twelve likes.
        post("/yuer/chaye", "ye", "50.00", "username", me);
        for (String other : Arrays.asList("13800000002", "13800000003")) {
            post("/atten/insAtten", "gzzid", me, "bgzid", other);
        }
        for (String fan : Arrays.asList("13800000004", "13800000005", "13800000006")) {
            post("/atten/insAtten", "gzzid", fan, "bgzid", me);
        }
        for (int kid = 1013; kid <= 1024; kid++) {
            post("/zan/iszan", "username", me, "kjid", String.valueOf(kid));
        }
        MainActivity main = login(me, "123456");
        main.findViewById(R.id.main_tab_my).performClick();
        waitFor(() -> shown(main) instanceof MyFragment);
        // The four values come from separate requests, so all are waited for together.
        waitFor(() -> text(main, R.id.my_tv_yuer).equals("50.00") && text(main, R.id.tv_myfansi).equals("粉丝3")
                && text(main, R.id.tv_myatten).equals("关注2") && text(main, R.id.tv_myzan).equals("点赞12"));
        assertEquals("王墨", text(main, R.id.tv_name));
        assertEquals("书法老师，教小朋友写毛笔字", text(main, R.id.tv_jj));
        ImageView avatar = main.findViewById(R.id.im_my);
        // The avatar comes from a drawable resource, not a download.
        assertEquals(R.drawable.headimage02, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        RecyclerView mine = main.findViewById(R.id.mytab_recycler);
        RecyclerView liked = main.findViewById(R.id.liketab_recycler);
        meLoaded(me);
        assertEquals(10, mine.getAdapter().getItemCount());
        assertEquals(10, liked.getAdapter().getItemCount());
        loadMore(main.findViewById(R.id.mytab_smart));
        loadMore(main.findViewById(R.id.liketab_smart));
        // Both second pages hold two courses: 10 + 2 = 12.
        waitFor(() -> mine.getAdapter().getItemCount() == 12 && liked.getAdapter().getItemCount() == 12);

        // Page 2 came back short, so later likes are not paged in: loading stops there.
        for (int kid = 1001; kid <= 1010; kid++) {
            post("/zan/iszan", "username", me, "kjid", String.valueOf(kid));
        }
        loadMore(main.findViewById(R.id.liketab_smart));
        calls.answered("/zan/selLikeLimit pageno=3&pagesize=10&username=" + me);
        // Page 3 is asked for but adds no rows.
        assertEquals(12, liked.getAdapter().getItemCount());

        // Leaving (a course opened) and coming back shows both grids from their first page again.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        waitFor(() -> mine.getAdapter().getItemCount() == 10 && liked.getAdapter().getItemCount() == 10);
    }

    @Test
    public void mePageKeepsItsCountsWhenTheServerAnswersErrors() throws Exception {
        MainActivity main = login("13800000001", "123456");
        // Its returned server is stopped at the end of the test.
        HttpServer down = DetailJobsTest.failingServer();
        // A second recorder, built on the app's own server address, replaces the first in
        // ApiUtils, so its counter sees only the me page's calls.
        Calls failing = new Calls(ApiUtils.getServer());
        main.findViewById(R.id.main_tab_my).performClick();
        waitFor(() -> failing.answered.get() == 14); // seven calls on create and again on resume
        // Failed answers leave all three counts at zero instead of changing them.
        assertEquals("点赞0 关注0 粉丝0", text(main, R.id.tv_myzan) + " " + text(main, R.id.tv_myatten) + " " + text(main, R.id.tv_myfansi));
        assertEquals("子项数据下载错误", ShadowToast.getTextOfLatestToast());
        down.stop(0);
    }

    /** MyFragment loads both grids twice (on create and on resume): waits for all four. */
    private void meLoaded(String me) {
        // Each first page is sent twice, once on create and once on resume.
        waitFor(() -> Collections.frequency(sent, "/zan/selLikeLimit pageno=1&pagesize=10&username=" + me) == 2
                && Collections.frequency(sent, "/usernew/sellimitByusername pageno=1&pagesize=10&username=" + me) == 2
                && calls.answered.get() == sent.size());
    }

    /** 首页 精选 row n: that category's course list, once its first page is in. */
    static MainShowActivity category(MainActivity main, int n) {
        // Row n of the home category list; the activity it starts is collected next.
        row(main.findViewById(R.id.main_recycler_tab1), n).performClick();
        MainShowActivity show = next(main, MainShowActivity.class);
        waitFor(() -> ((RecyclerView) show.findViewById(R.id.mainshou_recycler)).getAdapter() != null);
        return show;
    }

    private static Fragment shown(MainActivity main) {
        // The fragment currently in the main frame, i.e. the selected bottom tab.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list; callers pass lists built fresh by texts.
        Collections.sort(list);
        return list;
    }

    /** Calls the load-more listener the screen set, as pulling up the list does. */
    static void loadMore(SmartRefreshLayout layout) throws Exception {
        // The listener is private in SmartRefreshLayout; the screen must have set one before this
        // is called.
        Field f = SmartRefreshLayout.class.getDeclaredField("mLoadMoreListener");
        f.setAccessible(true);
        ((OnLoadMoreListener) f.get(layout)).onLoadMore(layout);
    }

    /** Lays the list out tall enough to bind every row. */
    static RecyclerView laidOut(RecyclerView list) {
        int w = View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY);
        // A 720 by 100000 exact layout gives every row a view holder; otherwise
        // findViewHolderForAdapterPosition returns null for rows that are off screen.
        list.measure(w, View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 100000);
        return list;
    }

    static View row(RecyclerView list, int position) {
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a view in every row, in list order. */
    static List<String> texts(RecyclerView list, int id) {
        laidOut(list);
        List<String> out = new ArrayList<>();
        // Reads row by row in adapter position order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Binds one row's view to row `from`, whose cover is on the device, then to `to`, whose cover is not. */
    private static void noCoverAfterRebind(RecyclerView list, int from, int to, int image) {
        RecyclerView.ViewHolder held = laidOut(list).findViewHolderForAdapterPosition(from);
        list.getAdapter().bindViewHolder(held, from);
        // The first bind must show a cover, so the null check below is meaningful.
        assertNotNull(((ImageView) held.itemView.findViewById(image)).getDrawable());
        list.getAdapter().bindViewHolder(held, to);
        assertNull(((ImageView) held.itemView.findViewById(image)).getDrawable());
    }

    /** With no cover on the device, binding row 0 does not wait for the download; its cover shows once downloaded. */
    private static void coverComesLater(RecyclerView list, int image) {
        // Empties files/image so row 0's cover must be downloaded.
        for (File cover : new File(RuntimeEnvironment.getApplication().getFilesDir(), "image").listFiles()) {
            assertTrue(cover.delete());
        }
        RecyclerView.ViewHolder held = laidOut(list).findViewHolderForAdapterPosition(0);
        ((ImageView) held.itemView.findViewById(image)).setImageDrawable(null); // as a view that showed no cover yet
        long start = System.currentTimeMillis();
        list.getAdapter().bindViewHolder(held, 0);
        // A bind under one second shows it does not block on the download.
        assertTrue(System.currentTimeMillis() - start < 1000);
        // The row is looked up again, since the download may rebind it.
        waitFor(() -> ((ImageView) row(list, 0).findViewById(image)).getDrawable() != null);
    }

    /** Covers already in files/image, so lists that wait for missing ones do not stall. */
    void seedCovers() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "image");
        dir.mkdirs();
        // Covers for courses 1001 to 1024, copied from the server's image path under the same file
        // names.
        for (int kid = 1001; kid <= 1024; kid++) {
            try (InputStream in = new URL(server.url() + "meiyi-ym/image/" + kid + "_1.png").openStream()) {
                Files.write(new File(dir, kid + "_1.png").toPath(), in.readAllBytes());
            }
        }
    }
}
