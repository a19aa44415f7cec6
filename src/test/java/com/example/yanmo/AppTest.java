package com.example.yanmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import yanmo.stub.StubServer;

/** Shared set-up: a fresh backend stand-in per test, the app pointed at it, nobody logged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RealTabHost.class, AppTest.RealTabSpec.class, AppTest.FileImages.class})
public abstract class AppTest {
    /** Replaces Robolectric's TabHost shadow, which has no TabWidget for a fragment's TabHost, by the real code. */
    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Robolectric decodes no image from a file descriptor (ImageView.setImageURI on a file): read it as a stream. */
    @Implements(ImageDecoder.class)
    public static class FileImages extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
        }
    }

    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        System.setProperty("yanmo.server", server.url());
        ActivityCollector.getInstance().setUser(null);
        ActivityCollector.getInstance().setYuer(null);
    }

    @After
    public void stopServer() {
        // Calls still running answer in this test, not on the next test's main looper.
        Retrofit retrofit = ReflectionHelpers.getStaticField(ApiUtils.class, "retrofit");
        long end = System.currentTimeMillis() + 5000;
        while (retrofit != null && ((OkHttpClient) retrofit.callFactory()).dispatcher().runningCallsCount() > 0
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The device's gallery for tests: answers nothing until a test overrides what it needs. */
    public static class GalleryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Waits until the activity starts another one, then creates and shows that one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!expected.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Logs in through LoginActivity as a person does and returns the MainActivity it opens. */
    protected static MainActivity login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.login_yscheck).performClick();
        login.findViewById(R.id.btn_login).performClick();
        return next(login, MainActivity.class);
    }

    /** Posts a form to the backend stand-in (e.g. /yuer/chaye to give a test user money) and returns the reply. */
    protected String post(String path, String... keysAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path.substring(1)).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    protected static String waitForToast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
