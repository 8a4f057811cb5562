package com.melrolor.web.game;

import static com.melrolor.sdk.AppDriver.fill;
import static com.melrolor.sdk.AppDriver.find;
import static com.melrolor.sdk.AppDriver.idle;
import static com.melrolor.sdk.AppDriver.press;
import static com.melrolor.sdk.AppDriver.showScreen;
import static com.melrolor.sdk.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.stubs.StandInServer;
import com.melrolor.weblib.GZApp;
import com.melrolor.weblib.jsbridge.JsBridge;
import com.melrolor.weblib.util.ConfigReader;

import java.security.Permission;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The host app as the launcher starts it, its game page's bridge to the SDK, and the exit from the back key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The counter starts from the clock (mod 100000), so account names differ between runs as well
     * as between calls; for example, a seq of 4211 gives "host4212".
     */
    private static int seq = (int) (System.currentTimeMillis() % 100000);
    private StandInServer server;
    private ActivityController<MainActivity> main;
    private Intent screenIntent;
    private Activity screen;

    @Before
    public void setUp() {
        // A fresh server is started for each test, before any activity exists.
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        // main is still null if a test failed before start, so there is nothing to tear down then.
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void launcherStartsTheSdkWithTheHostSettingsAndOpensTheLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GZApp);
        start(31);
        for (String key : new String[]{"game_id", "channel_id"}) {
            // At launch, game_id and channel_id must have been copied from ConfigReader into
            // SdkPreferences under the same key.
            assertEquals(ConfigReader.getValue(app, key), SdkPreferences.getInstance().getString(app, key));
        }
        // The game secret is stored under a different key from the one it is read with.
        assertEquals(ConfigReader.getValue(app, "game_scret"), SdkPreferences.getInstance().getString(app, "gzyx_sign"));
        // Passes only once the SDK has sent both the init request and the version request.
        waitUntil(() -> !server.requests("/app/AppInit/dynamicInitData").isEmpty() && !server.requests("/app/Version/lastest").isEmpty());
        assertTrue(screen instanceof GZYXActivity);
        assertFalse(screen.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void pageScriptReachesTheSdkAndItsAnswersComeBack() throws Exception {
        JsBridge page = loginAndLoadPage();
        WebView web = find(main.get().getWindow().getDecorView(), WebView.class);
        page.submitGameInfo("{\"role_id\":\"r1\",\"server_id\":\"s1\"}");
        page.upGameInfo("{\"role_id\":\"r1\",\"role_name\":\"hero\",\"req_type\":\"enter_game_data\"}");
        waitUntil(logged("0提交用户信息"));
        waitUntil(logged("0创建角色"));
        assertTrue(server.requests("/app/GameClientData/record").stream().anyMatch(r -> "s1".equals(r.get("server_id"))));
        assertTrue(server.requests("/h5api/Player/iosSdkCreateRole").stream().anyMatch(r -> "hero".equals(r.get("role_name"))));

        page.pay("not json");
        idle();
        // Input that is not JSON gives a toast made of the error text followed by the raw
        // argument.
        assertEquals("请求参数错误not json", ShadowToast.getTextOfLatestToast());
        page.pay("{\"total_fee\":600}");
        idle();
        ShadowActivity.IntentForResult pay = shadowOf(main.get()).getNextStartedActivityForResult();
        // The pay screen is started for a result with request code 32, and the page's JSON is
        // passed on in the ACTIVITY_SEND_DATA extra.
        assertEquals(32, pay.requestCode);
        assertEquals(600, new org.json.JSONObject(pay.intent.getStringExtra("ACTIVITY_SEND_DATA")).optInt("total_fee"));

        page.toast("hello");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        page.openUrl("https://pay.gamesdk.example/Pay/page");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView dialogWeb = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("https://pay.gamesdk.example/Pay/page", shadowOf(dialogWeb).getLastLoadedUrl());
        // Robolectric loads nothing, so the finish is fired by hand; a payFinish URL must close
        // the dialog.
        shadowOf(dialogWeb).getWebViewClient().onPageFinished(dialogWeb, "https://pay.gamesdk.example/Pay/payFinish?o=1");
        assertFalse(dialog.isShowing());
        // a link of another scheme on the game page goes to an app, or to a toast when none takes it
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?x=1");
        assertEquals("请先安装对应客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyOpensTheExitDialogAndExitEndsTheGame() {
        start(31);
        main.get().onBackPressed();
        // The back key starts the exit screen with tag 34; cancelling returns 34 and leaves the
        // game running.
        openScreen(34);
        click("gz_exit_btn_cancel");
        returnToGame(34);
        assertFalse(main.get().isFinishing());

        main.get().onBackPressed();
        openScreen(34);
        click("gz_exit_btn_exit");
        SecurityManager before = System.getSecurityManager();
        final int[] exit = {-1};
        // Catches System.exit so the test JVM keeps running: the code records the status and
        // throws to stop the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exit happens while the result is delivered, so the SecurityException surfaces
            // here and is expected.
            returnToGame(34);
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so that later tests can exit or set managers normally.
            System.setSecurityManager(before);
        }
        assertEquals(0, exit[0]);
        assertTrue(main.get().isFinishing());
    }

    // ---- the app as the launcher and a player drive it ----

    private JsBridge loginAndLoadPage() {
        // A new account name for each call keeps the login from meeting an account made earlier.
        String name = "host" + (++seq);
        server.addAccount(name, "secret1", null);
        start(31);
        click("gz_register_cb_ty");
        click("gz_register_tv_login");
        text("gz_login_et_user", name);
        text("gz_login_et_pwd", "secret1");
        click("gz_login_btn_login");
        // A successful login finishes the SDK screen, which returns result 31 to the game.
        waitUntil(() -> screen.isFinishing());
        returnToGame(31);
        WebView web = find(main.get().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/Game/play"));
        // The "load" fragment stays on screen until the page reports it has finished.
        assertNotNull(main.get().getFragmentManager().findFragmentByTag("load"));
        // Fires the page finish by hand, since the WebView loads nothing here.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
        assertNull(main.get().getFragmentManager().findFragmentByTag("load"));
        // Returns the object the activity registered under JsBridge.NAME, so a test can call it as
        // the page script would.
        return (JsBridge) shadowOf(web).getJavascriptInterface(JsBridge.NAME);
    }

    /** Starts the app from its launcher intent; after 500 ms the host opens the SDK login screen (tag 31). */
    private void start(int tag) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        openScreen(tag);
    }

    private void openScreen(int tag) {
        // Each call consumes the next started activity, so screens must be opened in the order the
        // app starts them; the tag must match both the request code and the SHOW_TAG_FRAGMENT
        // extra.
        ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(tag, next.requestCode);
        assertEquals(tag, next.intent.getIntExtra("SHOW_TAG_FRAGMENT", 0));
        screenIntent = next.intent;
        screen = showScreen(main, screenIntent).get();
    }

    private void returnToGame(int tag) {
        // The SDK screen must have set a result code equal to its tag.
        assertEquals(tag, shadowOf(screen).getResultCode());
        // The game is resumed before the result is delivered to its onActivityResult with request
        // code tag.
        main.resume();
        shadowOf(main.get()).receiveResult(screenIntent, tag, shadowOf(screen).getResultIntent());
        idle();
    }

    private void click(String id) {
        press(screen, id);
    }

    private void text(String id, String value) {
        fill(screen, id, value);
    }

    private static Callable<Boolean> logged(String prefix) {
        // Passes once any log line under the MainActivity tag starts with the prefix; it is meant
        // for waitUntil.
        return () -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith(prefix));
    }
}
