/*
 * Tests the launcher. With no saved login, it opens LoginActivity and holds no user. After a
 * login, it restores that user and opens MainActivity on tab1.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TabHost;

import com.example.yanmo.utils.ActivityCollector;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launcher restores a saved login or opens the login screen. */
public class StartTest extends AppTest {

    @Test
    public void withNothingSavedTheStartOpensLogin() {
        FirstActionActivity first = Robolectric.buildActivity(FirstActionActivity.class).setup().get();
        next(first, LoginActivity.class);
        assertNull(ActivityCollector.getInstance().getUser());
    }

    @Test
    public void afterALoginTheStartRestoresTheUserAndShowsTheTabs() {
        // A real login, so the launcher has saved state to restore.
        login("13800000001", "123456");

        // Clears the in-memory user, so the user checked below can only come from what the login
        // saved.
        ActivityCollector.getInstance().setUser(null);
        FirstActionActivity first = Robolectric.buildActivity(FirstActionActivity.class).setup().get();
        MainActivity main = next(first, MainActivity.class);
        assertEquals("13800000001", ActivityCollector.getInstance().getUser().getUsername());
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals("tab1", tabs.getCurrentTabTag());
    }
}
