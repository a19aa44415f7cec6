package com.example.yanmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

/** Helpers of the buying and reading tests: reach a course as a person does, run started services. */
abstract class CourseJobs extends AppTest {
    /** A payment password as the app sends it: the MD5 hex of 123456. */
    protected static final String PAY_PW = "e10adc3949ba59abbe56e057f20f883e";

    /** 首页 精选: taps the category row at `category` and returns the grid it opens. */
    protected static MainShowActivity category(MainActivity main, int category) {
        return BrowseJobsTest.category(main, category);
    }

    /** Taps the cover of the course titled `title` in a category grid and returns the detail it opens. */
    protected static DetailActivity pick(MainShowActivity grid, String title) {
        RecyclerView cells = grid.findViewById(R.id.mainshou_recycler);
        waitFor(() -> cells.getAdapter() != null);
        layout(cells);
        runServices(); // the grid's cover downloads, which make files/image/
        waitFor(() -> file("image").isDirectory());
        for (int i = 0; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            if (title.equals(((TextView) cell.findViewById(R.id.item_jianjie)).getText().toString())) {
                cell.findViewById(R.id.item_image).performClick();
                return next(grid, DetailActivity.class);
            }
        }
        throw new AssertionError("no course " + title);
    }

    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 20000);
    }

    /** Runs the services the app started (Robolectric only records them); returns how many. */
    @SuppressWarnings("unchecked")
    protected static int runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        for (Intent intent; (intent = app.getNextStartedService()) != null; count++) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return count;
    }

    protected static File file(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    /** Idles the main looper for a while, for answers that change nothing on screen. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 800;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
