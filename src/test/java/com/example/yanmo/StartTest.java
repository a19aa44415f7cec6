package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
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
        assertNull(ActivityCollector.getInstance().getUser_2());
    }

    @Test
    public void afterALoginTheStartRestoresTheUserAndShowsTheTabs() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText("13800000001");
        ((EditText) login.findViewById(R.id.editPassword)).setText("123456");
        login.findViewById(R.id.login_yscheck).performClick();
        login.findViewById(R.id.btn_login).performClick();
        next(login, MainActivity.class);

        ActivityCollector.getInstance().setUser(null);
        FirstActionActivity first = Robolectric.buildActivity(FirstActionActivity.class).setup().get();
        MainActivity main = next(first, MainActivity.class);
        assertEquals("13800000001", ActivityCollector.getInstance().getUser_2().getUsername());
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals("tab1", tabs.getCurrentTabTag());
    }
}
