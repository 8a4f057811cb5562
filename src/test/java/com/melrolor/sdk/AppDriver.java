package com.melrolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.view.FloatingMenuView;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.stubs.StandInServer;
import com.melrolor.web.game.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app as the tests drive it under Robolectric: the host, the SDK screens and the views on them. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts the host as the launcher does and lets 600 ms pass, in which it opens the SDK login screen (tag 31). */
    public static ActivityController<MainActivity> launch() {
        // the tests share one process: an earlier test's tap must not count as a fast second tap in this one
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastClickTime", 0L);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // 600 ms of main-looper time lets the host open the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        return main;
    }

    /** Waits for the game to start an SDK screen for a result and checks its tag. */
    public static ShadowActivity.IntentForResult nextScreen(Activity main, int tag) {
        // The game may start the screen only after a network answer, so this waits instead of
        // peeking once.
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(tag, next.requestCode);
        return next;
    }

    /** The game pauses and the SDK screen it started comes up. */
    public static ActivityController<GZYXActivity> showScreen(ActivityController<MainActivity> main, Intent screenIntent) {
        main.pause();
        ActivityController<GZYXActivity> screen = Robolectric.buildActivity(GZYXActivity.class, screenIntent).setup();
        idle();
        return screen;
    }

    /** Waits for the screen to finish and hands its result (none for -1) to the game, as Android does. */
    public static void handResult(Activity main, Intent screenIntent, Activity screen, int tag) {
        waitUntil(() -> screen.isFinishing());
        // A tag that is not positive means the screen was not started for a result, so nothing is
        // handed back.
        if (tag > 0) {
            // The screen is expected to finish with its tag as the result code.
            assertEquals(tag, shadowOf(screen).getResultCode());
            shadowOf(main).receiveResult(screenIntent, tag, shadowOf(screen).getResultIntent());
        }
    }

    /**
     * What a login leaves: the account on the server and saved on the device (with the password's md5, as the
     * login screen writes it), to log itself in at the next start.
     */
    public static void saveLogin(StandInServer server, String user) {
        server.addAccount(user, "secret1", null);
        UserLogin saved = new UserLogin();
        saved.setUserName(user);
        saved.setUserPassword("secret1");
        saved.setMd5Password(CommonUtils.md5("secret1"));
        saved.setSource("KD");
        SdkPreferences.getInstance().setUserLogin(RuntimeEnvironment.getApplication(), saved);
    }

    /** Gives the app a signing certificate, as a signed APK has. */
    public static void signApk() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Any non-empty bytes do: getApkSignature only hashes them, so isSignatureValid turns
        // true.
        info.signatures = new Signature[]{new Signature(new byte[]{48, 1, 2})};
    }

    public static FloatingMenuView floatingBall() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // A root without a parent is skipped, so the ball counts only while it is attached.
            if (root instanceof FloatingMenuView && root.getParent() != null) return (FloatingMenuView) root;
        }
        return null;
    }

    /** The last view with that id under the screen's window, as pages stack over each other. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity screen, String id) {
        List<View> found = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), CommonUtils.getViewId(screen, id), found);
        // Throws IndexOutOfBoundsException when no view has that id.
        return (T) found.get(found.size() - 1);
    }

    private static void collect(View v, int id, List<View> found) {
        // Parents are visited before their children and in child order, so the last match is the
        // deepest or latest one.
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    public static String text(Activity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    public static void type(Activity screen, String id, String value) {
        ((TextView) view(screen, id)).setText(value);
    }

    public static void click(Activity screen, String id) {
        view(screen, id).performClick();
        idle();
    }

    /** Taps the first view with that id (findViewById); a check box is ticked rather than toggled. */
    public static void press(Activity screen, String id) {
        View v = screen.findViewById(CommonUtils.getViewId(screen, id));
        // Ticking instead of clicking keeps a box that is already ticked from being cleared.
        if (v instanceof CheckBox) {
            ((CheckBox) v).setChecked(true);
        } else {
            v.performClick();
        }
        idle();
    }

    /** Types into the first view with that id (findViewById). */
    public static void fill(Activity screen, String id, String value) {
        ((TextView) screen.findViewById(CommonUtils.getViewId(screen, id))).setText(value);
    }

    public static void clickItem(AdapterView<?> list, int position) {
        // No view is passed, so a listener gets null as its view. The id equals the position.
        list.performItemClick(null, position, position);
        idle();
    }

    public static Callable<Boolean> toastIs(Activity screen, String text) {
        // Reads the toast's gz_toast_txt view, so it only matches toasts built from that layout.
        return () -> ShadowToast.getLatestToast() != null && text.equals(((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(CommonUtils.getViewId(screen, "gz_toast_txt"))).getText().toString());
    }

    public static Map<String, String> last(StandInServer server, String route) {
        List<Map<String, String>> list = server.requests(route);
        // Null when the route has seen no request.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Loads a page as the web view would, through the stand-in. */
    public static Response fetch(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; network answers come from other threads. */
    public static void waitUntil(Callable<Boolean> condition) {
        try {
            // 500 rounds with 20 ms sleeps give at least ten seconds before the test fails.
            for (int i = 0; i < 500; i++) {
                idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupt, becomes a test failure.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }
}
