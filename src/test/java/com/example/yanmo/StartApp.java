/*
 * Launches the app's launcher activity under Robolectric and follows the activity it starts,
 * either MainActivity or LoginActivity. It lets the landing screen run for a while and prints the
 * text of every visible view, indented by depth.
 */
package com.example.yanmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app from its launcher under Robolectric against the running server
 * (yanmo.server) and prints what the landing screen shows. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Activity first = Robolectric.buildActivity(FirstActionActivity.class).setup().get();
        Intent intent = shadowOf(first).getNextStartedActivity();
        // Chooses the landing class by the suffix of the started component's name; anything that
        // is not MainActivity is treated as login.
        Class<? extends Activity> next = intent.getComponent().getClassName().endsWith("MainActivity")
                ? MainActivity.class : LoginActivity.class;
        Activity landing = Robolectric.buildActivity(next, intent).setup().get();
        // About two seconds of idling and 20 ms sleeps, giving server answers time to reach the
        // screen before printing.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Landing screen: " + landing.getClass().getSimpleName());
        print(landing.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds one space of indent.
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
