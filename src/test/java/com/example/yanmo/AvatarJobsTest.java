package com.example.yanmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.example.yanmo.utils.ActivityCollector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** Job 16 (avatar): an OSS avatar shown in 我的, and changing it from the gallery. */
public class AvatarJobsTest extends AppTest {

    /** The device's gallery: answers a pick with a file of the test's own. */
    public static class Gallery extends GalleryProvider {
        static File picked;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picked.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** A gallery that gives no file path for its images, as newer systems may. */
    public static class PathlessGallery extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{null});
            return cursor;
        }
    }

    private static MainActivity my(MainActivity main) {
        main.findViewById(R.id.main_tab_my).performClick();
        waitFor(() -> main.findViewById(R.id.im_my) != null);
        return main;
    }

    /** An object of the stand-in's bucket, or null when there is none. */
    private byte[] oss(String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "meiyi-ym/" + key).openConnection();
        if (c.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The colour the avatar view shows, 0 while it shows no bitmap. */
    private static int shownColor(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    /** The next activity started for a result with this action (earlier starts are recorded there too). */
    private static Intent next(ShadowActivity shadow, String action) {
        Intent intent;
        do {
            intent = shadow.getNextStartedActivityForResult().intent;
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    /** The device's permission dialog: answers the pending request as the system does; returns what was asked. */
    private static String answer(ShadowActivity shadow, int grant) {
        Intent request = next(shadow, "android.content.pm.action.REQUEST_PERMISSIONS");
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
        return names[0];
    }

    @Test
    public void anUploadedAvatarIsDownloadedShownAndCopied() throws Exception {
        MainActivity main = login("13800000012", "123456");
        ImageView avatar;
        synchronized (ReflectionHelpers.getField(server, "oss")) { // the bucket answers once the page is drawn, as on a device
            avatar = my(main).findViewById(R.id.im_my);
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }
        File copy = new File(main.getFilesDir(), "header13800000012.jpg");
        waitFor(() -> copy.length() > 0 && shownColor(avatar) != 0);
        assertEquals(0xFF8A4FC8, shownColor(avatar)); // the stand-in's purple avatar object
        assertArrayEquals(oss("header/13800000012head.png"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void tappingTheAvatarAsksForStorageThenUploadsThePickedImage() throws Exception {
        MainActivity main = my(login("13800000012", "123456"));
        ImageView avatar = main.findViewById(R.id.im_my);
        ShadowActivity shadow = shadowOf(main);

        ShadowToast.reset();
        avatar.performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answer(shadow, PackageManager.PERMISSION_DENIED));
        assertEquals("你拒绝使用存储权限！", waitForToast());
        avatar.performClick();
        answer(shadow, PackageManager.PERMISSION_GRANTED);
        Intent pick = next(shadow, Intent.ACTION_PICK);

        // The gallery answers with a picture of its own: the stand-in's blue cover image.
        Gallery.picked = new File(main.getCacheDir(), "blue.png");
        byte[] blue = oss("image/1001_1.png");
        Files.write(Gallery.picked.toPath(), blue);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));

        waitFor(() -> shownColor(avatar) == 0xFF4682B4);
        assertArrayEquals(blue, oss("header/13800000012blue.png"));
        assertNull(oss("header/13800000012head.png"));
        assertTrue(post("/usernew/selUser", "username", "13800000012").contains("\"url\":\"header/13800000012blue.png\""));

        // A second change, to the green preview image, deletes the first upload.
        Gallery.picked = new File(main.getCacheDir(), "green.png");
        Files.write(Gallery.picked.toPath(), oss("image/1001_yugao"));
        change(avatar, shadow, "content://gallery/images/2", 0xFF3CA05A);
        assertNull(oss("header/13800000012blue.png"));
        // Another picture of the same name replaces it and stays.
        byte[] orange = oss("image/1001_zuoye");
        Files.write(Gallery.picked.toPath(), orange);
        change(avatar, shadow, "content://gallery/images/3", 0xFFE68C28);
        assertArrayEquals(orange, oss("header/13800000012green.png"));
        // One from a gallery that gives no file path is uploaded from its uri; the next start shows it.
        Files.write(Gallery.picked.toPath(), blue);
        Robolectric.setupContentProvider(PathlessGallery.class, "pathless");
        change(avatar, shadow, "content://pathless/images/blue.png", 0xFF4682B4);
        assertArrayEquals(blue, oss("header/13800000012blue.png"));
        assertNull(oss("header/13800000012green.png"));
        ActivityCollector.getInstance().setUser(null); // the next start restores the saved login
        ImageView rebuilt = my(next(Robolectric.buildActivity(FirstActionActivity.class).setup().get(), MainActivity.class)).findViewById(R.id.im_my);
        assertEquals("header/13800000012blue.png", ActivityCollector.getInstance().getUser().getUrl());
        Uri shown = ReflectionHelpers.getField(rebuilt, "mUri"); // the local copy
        assertEquals(new File(main.getFilesDir(), "header13800000012.jpg").getPath(), shown.getPath());
        assertEquals(0xFF4682B4, BitmapFactory.decodeFile(shown.getPath()).getPixel(0, 0));
    }

    /** Taps the avatar (storage is granted by now) and picks this image; waits until it shows in that colour. */
    private static void change(ImageView avatar, ShadowActivity shadow, String image, int color) {
        avatar.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the permission answer comes at once
        shadow.receiveResult(next(shadow, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.parse(image)));
        waitFor(() -> shownColor(avatar) == color);
    }

    @Test
    public void loggedOutTheAvatarTapAsksToLogIn() {
        // MainActivity with nobody logged in, as it stays behind after 注销 sends a person to login.
        MainActivity main = my(Robolectric.buildActivity(MainActivity.class).setup().get());
        main.findViewById(R.id.im_my).performClick();
        assertEquals("暂未登录，请登录后再试！！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }
}
