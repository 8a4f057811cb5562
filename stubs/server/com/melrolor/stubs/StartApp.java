// The start command (README), not a test and not a stand-in: Robolectric is the Android host. It makes the app as the
// manifest declares it (its Application, GZApp, then the launcher activity), with the stand-in servers running, starts
// each activity the app asks for, lets the app run until the SDK's login screen is up, and prints what it shows.
package com.melrolor.stubs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String LOGIN_SCREEN = "com.melrolor.sdk.ui.GZYXActivity";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = start(launch);
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !loginScreenUp(top)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric only records the activities an activity starts, and, unlike Android,
            // nothing runs them. So each one is built here by hand, but only those started by the
            // current top activity.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) top = start(next);
            Thread.sleep(20);
        }
        System.out.println("Screen: " + top.getClass().getName() + " " + fragments(top));
        print(top.getWindow().getDecorView());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Started: " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The SDK activity is up with a page on screen and nothing left for the main thread to do. */
    private static boolean loginScreenUp(Activity top) {
        return top.getClass().getName().equals(LOGIN_SCREEN) && !fragments(top).isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static String fragments(Activity activity) {
        StringBuilder names = new StringBuilder();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.isVisible()) names.append(names.length() == 0 ? "" : ", ").append(f.getClass().getSimpleName());
        }
        return names.toString();
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null && text.getHint().length() > 0) System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
