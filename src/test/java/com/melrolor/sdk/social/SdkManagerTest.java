/*
 * Drives the host MainActivity and the SDK screen it starts, through Robolectric, to check three
 * reporting paths. The first is sharing from the user centre to WeChat and QQ. The second is the
 * TeaAgent and EventUtils calls together with the click and conversion reports the server
 * receives. The third is the click report for a login tap with no account. Each test gets a fresh
 * server and a cleared SdkManager singleton. The helpers share the current main and screen
 * controllers and the intent that opened the screen, so openScreen must run before returnToGame,
 * view or click. tearDown resets the WeChat installed flag and destroys any controllers still
 * alive.
 */
package com.melrolor.sdk.social;

import static com.melrolor.sdk.AppDriver.clickItem;
import static com.melrolor.sdk.AppDriver.find;
import static com.melrolor.sdk.AppDriver.floatingBall;
import static com.melrolor.sdk.AppDriver.handResult;
import static com.melrolor.sdk.AppDriver.idle;
import static com.melrolor.sdk.AppDriver.launch;
import static com.melrolor.sdk.AppDriver.nextScreen;
import static com.melrolor.sdk.AppDriver.saveLogin;
import static com.melrolor.sdk.AppDriver.showScreen;
import static com.melrolor.sdk.AppDriver.signApk;
import static com.melrolor.sdk.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.AppDriver;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.sdk.wxapi.WXBasePayEntryActivity;
import com.melrolor.stubs.StandInServer;
import com.melrolor.web.game.MainActivity;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.lib.EventUtils;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Share and the ad reports from the host app's start, against the stand-in
 * server and SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {
    /**
     * Seeded from the clock modulo 100000 so user names built from it, such as "sharer" plus seq,
     * differ from run to run; being static, it keeps counting up across the tests of one run.
     */
    private static int seq = (int) (System.currentTimeMillis() % 100000);
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<MainActivity> main;
    private Intent screenIntent;
    private ActivityController<GZYXActivity> screen;

    @Before
    public void setUp() {
        server = StandInServer.start();
        // the singleton would keep an earlier test's application and Toutiao state
        ReflectionHelpers.setStaticField(SdkManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        WXAPIFactory.setInstalled(false);
        // The screen is destroyed only if still alive, because returnToGame has usually destroyed
        // it already.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void userCentreSharesToWeChatAndQqThroughTheirSdksAndShowsTheQrCode() {
        // a signed APK with WeChat installed shares through the SDKs
        signApk();
        WXAPIFactory.setInstalled(true);
        String name = "sharer" + (++seq);
        saveLogin(server, name);
        startApp();
        // 31 is the request code the login screen was started with; handResult hands its result
        // back under it.
        returnToGame(31);
        // Clicking the ball's first child makes the host start the next screen, which openScreen
        // expects with request code 30.
        floatingBall().getChildAt(0).performClick();
        openScreen(30);
        click("gz_main_linl_share_game");
        ImageView qrcode = view("gz_share_iv_qrcode");
        // The QR code is loaded in the background, so the test waits for the drawable before
        // sharing.
        waitUntil(() -> qrcode.getDrawable() != null);

        // WeChat: the stand-in app answers the SendMessageToWX request at WXEntryActivity
        clickItem(view("gz_share_gv"), 0);
        // The WeChat answer is the next activity started on the application; it must target the
        // app's WXEntryActivity with command type 2, and the entry activity built from it must
        // finish at once.
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".wxapi.WXEntryActivity", answer.getComponent().getClassName());
        assertEquals(2, answer.getIntExtra("_wxapi_command_type", 0));
        assertTrue(Robolectric.buildActivity(WXBasePayEntryActivity.class, answer).setup().get().isFinishing());

        // QQ: the web page share goes out with the server's share data
        int shares = Tencent.SHARES.size();
        clickItem(view("gz_share_gv"), 1);
        Bundle qq = Tencent.SHARES.get(shares);
        assertEquals(1, qq.getInt("req_type"));
        assertTrue(qq.getString("targetUrl").contains("/Share/download?game_id=" + server.gameId()));
        assertTrue(qq.getString("title").length() > 0);
        assertTrue(qq.getString("imageUrl").startsWith("https://img.gamesdk.example/"));
    }

    @Test
    public void toutiaoGetsInitRegisterAndLoginAndTheServerTheClicksAndTheConversion() {
        // A "|"-separated setting whose second and third parts reappear in the expected init call
        // below as "星海征途" and 4321, with the server's channel id between them.
        SdkPreferences.getInstance().saveString(app, "ad_sdk_setting", "toutiao|4321|星海征途");
        TeaAgent.CALLS.clear();
        EventUtils.CALLS.clear();
        startApp();
        assertEquals("init(星海征途," + server.channelId() + ",4321)", TeaAgent.CALLS.get(0));

        // register by account: its button is reported, then the registration and its conversion
        int clicks = server.requests("/ad/appClick/click").size();
        click("gz_register_cb_ty");
        ((TextView) view("gz_register_et_user")).setText("reg" + (++seq));
        ((TextView) view("gz_register_et_pwd")).setText("pass123");
        click("gz_register_btn_login");
        returnToGame(31);
        waitUntil(() -> server.requests("/ad/appClick/click").size() > clicks);
        assertEquals("reg_btn_confirm_reg", last("/ad/appClick/click").get("control_code"));
        assertEquals(Arrays.asList("setRegister(account,true)"), EventUtils.CALLS);
        String userId = SdkPreferences.getInstance().getUser(app).getUserId();
        // Waits for a conversion log carrying this user's id, since the server may already hold
        // logs from other users; convert_type "1" then marks the registration.
        waitUntil(() -> last("/ad/promotion/convert_log") != null && userId.equals(last("/ad/promotion/convert_log").get("user_id")));
        Map<String, String> convert = last("/ad/promotion/convert_log");
        assertEquals("toutiao", convert.get("source"));
        assertEquals("1", convert.get("convert_type"));

        // next start: the saved account logs in; Toutiao follows the game's pause and resume
        main.pause().stop().destroy();
        TeaAgent.CALLS.clear();
        startApp();
        returnToGame(31);
        // Expected order: init and onResume at launch, then onPause and onResume around the login
        // screen that auto-logs in.
        assertEquals(Arrays.asList("init(星海征途," + server.channelId() + ",4321)", "onResume", "onPause", "onResume"), TeaAgent.CALLS);
        // Still only the registration call: logging in with the saved account adds no EventUtils
        // call.
        assertEquals(1, EventUtils.CALLS.size());

        // an H5 payment found paid on the way back is a purchase and a conversion with its order
        String order = "t" + seq;
        // The order's total_fee of 100 is the value that appears as 1 in the setPurchase call
        // checked below.
        main.get().pay("{\"total_fee\":100}");
        openScreen(32);
        WebView web = find(screen.get().getWindow().getDecorView(), WebView.class);
        ((JsBridge) shadowOf(web).getJavascriptInterface("gzyx")).setOrderId(order);
        server.setOrderPaid(order);
        click("gz_title_close");
        // -1 tells handResult the screen closed without a result, as when the close button is
        // tapped.
        returnToGame(-1);
        // Both the second EventUtils call and a conversion log for this order must arrive before
        // the asserts read them.
        waitUntil(() -> EventUtils.CALLS.size() == 2 && order.equals(last("/ad/promotion/convert_log").get("identify")));
        assertEquals("setPurchase(null,null,null,1,H5支付,null,true,1)", EventUtils.CALLS.get(1));
        assertEquals("2", last("/ad/promotion/convert_log").get("convert_type"));
    }

    @Test
    public void aLoginTapWithNoAccountIsReportedWithTheUserIdTheButtonGives() {
        startApp();
        click("gz_register_cb_ty");
        click("gz_register_tv_login");
        // Baseline taken after moving to the login page, so only reports caused by the next tap
        // are counted.
        int clicks = server.requests("/ad/appClick/click").size();
        click("gz_login_btn_login");
        // the tap itself ("0"), then the refusal for the empty account ("-1")
        waitUntil(() -> server.requests("/ad/appClick/click").size() == clicks + 2);
        List<String> users = new ArrayList<>();
        for (Map<String, String> click : server.requests("/ad/appClick/click").subList(clicks, clicks + 2)) {
            assertEquals("login_btn_login", click.get("control_code"));
            users.add(click.get("user_id"));
        }
        // Sorted because the two reports may reach the server in either order.
        Collections.sort(users);
        assertEquals(Arrays.asList("-1", "0"), users);
    }

    // ---- the app as a user drives it ----

    /** Starts the host as the launcher does; after 500 ms it opens the SDK login screen (tag 31). */
    private void startApp() {
        // launch returns the started host; the login screen is then picked up with request code
        // 31.
        main = launch();
        openScreen(31);
    }

    /**
     * Takes the host's next screen start for this request code, keeps its intent for returnToGame
     * and shows the screen.
     */
    private void openScreen(int tag) {
        screenIntent = nextScreen(main.get(), tag).intent;
        screen = showScreen(main, screenIntent);
    }

    /** Waits for the screen to finish and hands its result (none for -1) to the game, as Android does. */
    private void returnToGame(int tag) {
        // handResult waits for the screen to finish and delivers its result to the host under this
        // tag.
        handResult(main.get(), screenIntent, screen.get(), tag);
        // Destroyed here so tearDown's isDestroyed check skips it and the next openScreen replaces
        // it.
        screen.pause().stop().destroy();
        main.resume();
        idle();
    }

    /**
     * Returns the latest request the server recorded on this route, or null when there is none,
     * which is why callers null-check it while waiting.
     */
    private Map<String, String> last(String route) {
        return AppDriver.last(server, route);
    }

    private <T extends View> T view(String id) {
        return AppDriver.view(screen.get(), id);
    }

    private void click(String id) {
        AppDriver.click(screen.get(), id);
    }
}
