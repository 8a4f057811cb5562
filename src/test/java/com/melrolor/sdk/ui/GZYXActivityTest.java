/*
 * Runs the SDK's account, social login, payment, log upload and saved-account flows end to end.
 * Each test launches MainActivity, takes the GZYXActivity it starts for a result, taps views by
 * resource name and hands the screen's result back to the host. The helpers share the current main
 * controller, the intent that opened the screen and the screen itself, so openScreen must come
 * before returnToGame and any view helper. startApp closes the previous host first. setUp gives
 * each test a fresh server and a cleared SdkManager singleton, and tearDown clears the WeChat
 * installed flag and closes the host.
 */
package com.melrolor.sdk.ui;

import static com.melrolor.sdk.AppDriver.clickItem;
import static com.melrolor.sdk.AppDriver.fetch;
import static com.melrolor.sdk.AppDriver.fill;
import static com.melrolor.sdk.AppDriver.find;
import static com.melrolor.sdk.AppDriver.handResult;
import static com.melrolor.sdk.AppDriver.idle;
import static com.melrolor.sdk.AppDriver.launch;
import static com.melrolor.sdk.AppDriver.press;
import static com.melrolor.sdk.AppDriver.showScreen;
import static com.melrolor.sdk.AppDriver.signApk;
import static com.melrolor.sdk.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;

import com.melrolor.sdk.AppDriver;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.api.ui.fragment.LoginFragment;
import com.melrolor.sdk.api.ui.fragment.WebFragment;
import com.melrolor.sdk.api.ui.view.LogoSplashView;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.social.SdkManager;
import com.melrolor.sdk.wxapi.WXBasePayEntryActivity;
import com.melrolor.stubs.StandInServer;
import com.melrolor.web.game.MainActivity;
import com.tencent.connect.common.AssistActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import org.json.JSONObject;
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

/**
 * The SDK screens as the host app opens them: MainActivity starts GZYXActivity for a result, as
 * GameSdkUiController does, against the stand-in server and SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class GZYXActivityTest {
    /**
     * Seeded from the clock modulo 100000 so names and phone numbers built from it differ between
     * runs; static, so it keeps counting across the tests of one run.
     */
    private static int seq = (int) (System.currentTimeMillis() % 100000);
    private StandInServer server;
    private ActivityController<MainActivity> main;
    private Intent screenIntent;
    private GZYXActivity screen;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // the social SDK singleton would keep the WeChat API of an earlier test's application
        Field instance = SdkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        WXAPIFactory.setInstalled(false);
        closeApp();
    }

    @Test
    public void accountLoginShowsAWrongPasswordThenNotifiesTheGame() {
        String name = "alice" + (++seq);
        server.addAccount(name, "secret1", null);
        startApp();
        click("gz_register_cb_ty");
        click("gz_register_tv_login");
        // The first attempt uses a wrong password, and the toast must appear before the correct
        // one is tried.
        login(name, "wrong11");
        waitUntil(toastIs("账号或密码错误"));
        login(name, "secret1");
        returnToGame(31);
        // After login, the host's own web view has loaded the game page.
        assertTrue(gamePage().contains("/Game/play"));
        // The account that logged in is the saved default login.
        assertEquals(name, SdkPreferences.getInstance().getDefaultUserLogin(screen).getUserName());
    }

    @Test
    public void registerByAccountAndByPhoneWithTheSmsCodeItAsksFor() throws Exception {
        startApp();
        // the agreement and privacy links each open their own page
        for (String[] link : new String[][]{{"gz_register_tv_yhxy", "用户协议"}, {"gz_register_tv_yszc", "隐私政策"}}) {
            click(link[0]);
            String page = shadowOf(find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
            // The loaded URL is fetched over HTTP to read the page title, then the title bar's
            // back button returns to the form.
            assertTrue(page, fetch(page).body().string().contains("<title>" + link[1] + "</title>"));
            AppDriver.click(screen, "gz_title_back");
        }
        click("gz_register_cb_ty");
        text("gz_register_et_user", "bob" + (++seq));
        text("gz_register_et_pwd", "pass123");
        click("gz_register_btn_login");
        returnToGame(31);

        // switched out: the login list is shown, and its link opens the register screen again
        SdkPreferences.getInstance().clearLoginInfo(screen);
        startApp();
        click("gz_login_tv_register");
        click("gz_register_cb_ty");
        click("gz_register_tv_register");
        // The number is 139 followed by seq padded to eight digits; for example, seq 4217 gives
        // 13900004217.
        String phone = "139" + String.format("%08d", ++seq);
        text("gz_register_et_user", phone);
        text("gz_register_et_pwd", "pass123");
        // A code is typed before any was requested, which the server answers with res_code 10.
        text("gz_register_et_yzm", "000000");
        click("gz_register_btn_login");
        // res_code 10: no code was asked for yet, so the screen asks for one itself
        waitUntil(() -> server.smsCode(phone) != null);
        // The code the server recorded for this phone is typed in and the form sent again.
        text("gz_register_et_yzm", server.smsCode(phone));
        click("gz_register_btn_login");
        returnToGame(31);
        assertEquals(phone, SdkPreferences.getInstance().getDefaultUserLogin(screen).getUserName());
    }

    @Test
    public void resetByPhoneLogsInWithTheNewPassword() {
        String phone = "137" + String.format("%08d", ++seq);
        // The account's bound phone is its own name, so the reset by phone can find it.
        server.addAccount(phone, "oldpass1", phone);
        startApp();
        click("gz_register_cb_ty");
        click("gz_register_tv_login");
        click("gz_login_tv_zhaohui");
        text("gz_fragment_et_user", phone);
        click("gz_fragment_tv_hqyzm");
        waitUntil(() -> server.smsCode(phone) != null);
        text("gz_fragment_et_yzm", server.smsCode(phone));
        text("gz_fragment_et_pwd", "newpass1");
        click("gz_fragment_btn_login");
        returnToGame(31);
        // The saved default login holds the new password, showing the reset was followed by a
        // login with it.
        assertEquals("newpass1", SdkPreferences.getInstance().getDefaultUserLogin(screen).getUserPassword());
    }

    @Test
    public void qqLoginThenTheSavedQqAccountLogsInAgain() {
        startApp();
        click("gz_register_cb_ty");
        click("gz_register_iv_qq");
        // the QQ stand-in answers Tencent.login's request 11101 like the QQ app
        ShadowActivity.IntentForResult qq = waitForStart(screen);
        // Building AssistActivity from the request yields the result code and intent that the
        // screen then receives, as the QQ app's reply would.
        Activity assist = Robolectric.buildActivity(AssistActivity.class, qq.intent).setup().get();
        shadowOf(screen).receiveResult(qq.intent, shadowOf(assist).getResultCode(), shadowOf(assist).getResultIntent());
        returnToGame(31);
        assertEquals(AssistActivity.OPENID, SdkPreferences.getInstance().getDefaultUserLogin(screen).getOpenid());

        // next start: the saved QQ login is used without a screen
        startApp();
        // startApp still expects a tag 31 start; with no tap here, returnToGame waits for that
        // screen to finish on its own with the saved QQ login.
        returnToGame(31);

        // after a switch of account the saved QQ row of the login list logs in
        SdkPreferences.getInstance().clearLoginInfo(screen);
        startApp();
        // The login list fragment is taken from the screen, and its first row is clicked directly.
        LoginFragment list = fragment(LoginFragment.class);
        list.onItemClick(null, null, 0, 0);
        returnToGame(31);
        assertEquals("QQ", SdkPreferences.getInstance().getDefaultUserLogin(screen).getSource());
    }

    @Test
    public void weChatLoginByQrCodeAndByTheApp() {
        startApp();
        click("gz_register_cb_ty");
        click("gz_register_iv_wx");
        // With WeChat reported not installed (tearDown's default), no further tap is needed before
        // the screen finishes.
        returnToGame(31);
        assertEquals("WX", SdkPreferences.getInstance().getDefaultUserLogin(screen).getSource());
        assertTrue(gamePage().contains("/Game/play"));

        // a signed APK with WeChat installed signs in through the app, which answers at WXEntryActivity
        SdkPreferences.getInstance().clearLoginInfo(screen);
        signApk();
        WXAPIFactory.setInstalled(true);
        startApp();
        click("gz_login_tv_register");
        click("gz_register_cb_ty");
        click("gz_register_iv_wx");
        // Building the entry activity from WeChat's answer completes the login in the app.
        Robolectric.buildActivity(WXBasePayEntryActivity.class, wechatAnswer("WXEntryActivity")).setup();
        returnToGame(31);
        assertEquals("WX", SdkPreferences.getInstance().getDefaultUserLogin(screen).getSource());
    }

    @Test
    public void webLoginPagesWhenTheInitDataAsksForThem() throws Exception {
        // The server's init data is edited in place; finally puts both app ids back so later tests
        // see the originals.
        JSONObject apps = server.initData().getJSONObject("app_setting");
        String qq = apps.getString("qq_appid"), wx = apps.getString("wx_appid");
        // With both ids set to "-2", the QQ and WeChat icons load web login pages, as the asserts
        // below check.
        apps.put("qq_appid", "-2").put("wx_appid", "-2");
        try {
            startApp();
            click("gz_register_cb_ty");
            click("gz_register_iv_qq");
            WebView web = find(screen.getWindow().getDecorView(), WebView.class);
            String page = shadowOf(web).getLastLoadedUrl();
            assertTrue(page, page.startsWith("https://login.gamesdk.example/authLogin/qqWebLogin?"));
            assertTrue(fetch(page).body().string().contains("QQ登录"));
            // the callback the browser hands to the app is loaded by the login page
            String callback = "https://login.gamesdk.example/authLogin/qqWebLogin?code=C" + (++seq);
            // A second GZYXActivity receives the callback as an ACTION_VIEW intent; the login web
            // view already open then loads that URL.
            Robolectric.buildActivity(GZYXActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).setup();
            idle();
            assertEquals(callback, shadowOf(web).getLastLoadedUrl());
            ((JsBridge) shadowOf(web).getJavascriptInterface("gzyx")).onQqLogin("{\"openid\":\"Q" + seq + "\",\"source\":\"QQ\"}");
            returnToGame(31);
            assertEquals("Q" + seq, SdkPreferences.getInstance().getDefaultUserLogin(screen).getOpenid());
            assertTrue(gamePage().contains("/Game/play"));

            SdkPreferences.getInstance().clearLoginInfo(screen);
            startApp();
            click("gz_login_tv_register");
            click("gz_register_cb_ty");
            click("gz_register_iv_wx");
            web = find(screen.getWindow().getDecorView(), WebView.class);
            page = shadowOf(web).getLastLoadedUrl();
            assertTrue(fetch(page).body().string().contains("微信登录"));
            ((JsBridge) shadowOf(web).getJavascriptInterface("gzyx")).onWxLogin("{\"openid\":\"W" + seq + "\",\"unionid\":\"U" + seq + "\",\"source\":\"WX\"}");
            returnToGame(31);
            assertEquals("U" + seq, SdkPreferences.getInstance().getDefaultUserLogin(screen).getUnionid());
        } finally {
            apps.put("qq_appid", qq).put("wx_appid", wx);
        }
    }

    @Test
    public void payByWeChatAlipayAndH5EndsInPayNotify() throws Exception {
        // a signed APK: the cashier URL carries the short hash of its certificate
        signApk();
        String name = "payer" + (++seq);
        server.addAccount(name, "secret1", null);
        startApp();
        click("gz_register_cb_ty");
        click("gz_register_tv_login");
        login(name, "secret1");
        returnToGame(31);

        // WeChat: the stand-in app answers through WXPayEntryActivity, unpaid
        WXAPIFactory.setInstalled(true);
        // The order's total_fee 600 appears as 6 in the pay notification checked below.
        JsBridge page = openCashier("{\"total_fee\":600,\"order_id\":\"w" + seq + "\"}");
        page.payWx(new JSONObject().put("appid", "wx5a1d0c3e7b9f2468").put("partnerid", "1900000109")
                .put("prepayid", "wx201410272009395522657a690389285100").put("noncestr", "abc")
                .put("timestamp", "1412000000").put("package", "Sign=WXPay").put("sign", "C380BEC2BFD727A4B6845133519F3AD6").toString());
        idle();
        // The built entry activity carries WeChat's unpaid answer back to the cashier screen.
        Robolectric.buildActivity(WXBasePayEntryActivity.class, wechatAnswer("WXPayEntryActivity")).setup();
        returnToGame(32);
        // The expected message is the result code followed by the text and JSON the host logs
        // under its tag; here the code is -1 for a cancelled payment.
        waitUntil(payNotified("-1支付通知{\"total_fee\":6,\"error\":\"已取消支付\"}"));

        // Alipay: PayTask answers 6001
        openCashier("{\"total_fee\":300}").payAlipay("app_id=2021&biz_content={}");
        returnToGame(32);
        waitUntil(payNotified("-1支付通知{\"total_fee\":3,\"error\":\"已取消支付\"}"));

        // H5: the page names its order; back in the game its state is asked for
        page = openCashier("{\"total_fee\":100}");
        // The page names its order and the server marks it paid, so the check on the way back
        // finds it paid.
        page.setOrderId("h5" + seq);
        server.setOrderPaid("h5" + seq);
        idle();
        click("gz_title_close");
        // -1: the close button ends the screen without a result.
        returnToGame(-1);
        // Result 0 with the order id: the payment was found paid, and 100 is reported as 1.
        waitUntil(payNotified("0支付通知{\"total_fee\":1,\"order_id\":\"h5" + seq + "\"}"));
    }

    @Test
    public void aSavedAccountIsPickedFromTheLoginListsPopupToLogInAndIsDeletedThere() {
        String name = "dave" + (++seq);
        server.addAccount(name, "Peach#2468", null);
        startApp();
        click("gz_register_cb_ty");
        click("gz_register_tv_login");
        login(name, "Peach#2468");
        returnToGame(31);

        // after a switch of account the popup's row fills in the saved login, which logs in
        SdkPreferences.getInstance().clearLoginInfo(screen);
        startApp();
        // The user field is emptied so the popup row is seen to fill it in.
        text("gz_login_et_user", "");
        click("gz_login_iv_popwindow");
        // The first popup row is the one saved account.
        clickItem(popupRows(), 0);
        assertEquals(name, AppDriver.text(screen, "gz_login_et_user"));
        click("gz_login_btn_login");
        returnToGame(31);
        assertEquals(name, SdkPreferences.getInstance().getDefaultUserLogin(screen).getUserName());

        SdkPreferences.getInstance().clearLoginInfo(screen);
        startApp();
        click("gz_login_iv_popwindow");
        ListView rows = popupRows();
        assertEquals(name, ((UserLogin) rows.getItemAtPosition(0)).getUserName());
        // The delete icon on the first row opens a dialog; its left button confirms, after which
        // the saved list is empty.
        rows.getChildAt(0).findViewById(CommonUtils.getViewId(screen, "gz_item_editpop_iv")).performClick();
        ShadowDialog.getLatestDialog().findViewById(CommonUtils.getViewId(screen, "gz_dialog_msg_btn_left")).performClick();
        assertTrue(SdkPreferences.getInstance().getUserLoginList(screen).isEmpty());
    }

    @Test
    public void logcatLinesGoUpWhileTheServerListsTheLoggedInUser() throws Exception {
        String name = "logger" + (++seq);
        JSONObject settings = server.initData().getJSONObject("all_setting");
        // The setting is "1|" followed by the id addAccount returns for this account; it is set to
        // "" later to drop the user.
        settings.put("k_gzyx_game_updata_log_user_id", "1|" + server.addAccount(name, "secret1", null));
        startApp();
        click("gz_register_cb_ty");
        click("gz_register_tv_login");
        login(name, "secret1");
        returnToGame(31);
        // the init data is kept, and the next start reads it
        waitUntil(() -> SdkPreferences.getInstance().isUpdateLogUser(screen));
        startApp();
        returnToGame(31);
        // the log thread's service is started beside the bound push socket
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started.getIntExtra("SERVICE_TYPE", 0) != 2) started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Built and started by hand, because Robolectric only records the service start.
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
        // the game keeps logging; the log thread dumps and clears the device's log every 3 s
        Path buffer = Paths.get(System.getenv("LOGCAT_BUFFER"));
        // Each poll appends one line and then looks for a type "1" upload containing it.
        // Files.write returns the path and is never null, so the first part only writes. The
        // uploaded line ends in \r\n.
        waitUntil(() -> Files.write(buffer, "01-01 10:00:00.000 I/game( 4242): level 7 cleared\n".getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND) != null && server.uploadedLogs().stream()
                .anyMatch(l -> "1".equals(l.get("type")) && l.get("content").contains("I/game( 4242): level 7 cleared\r\n")));

        // the server drops the user: the start after the next one stops the uploads
        settings.put("k_gzyx_game_updata_log_user_id", "");
        startApp();
        returnToGame(31);
        // The first start after the change only saves the new init data, which clears the flag.
        waitUntil(() -> !SdkPreferences.getInstance().isUpdateLogUser(screen));
        startApp();
        returnToGame(31);
        // The second start, reading the cleared flag, makes the log service stop itself.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void screensLeftBeforeTheServerAnswersDoNotCrashTheApp() {
        // phone register with a code never asked for (res_code 10), left for the login page
        startApp();
        // Switches the register page to phone mode before the form is filled.
        click("gz_register_tv_register");
        click("gz_register_cb_ty");
        text("gz_register_et_user", "138" + String.format("%08d", ++seq));
        text("gz_register_et_pwd", "pass123");
        text("gz_register_et_yzm", "000000");
        // The register request is sent and the page left for the login page before the reply
        // arrives.
        sendAndLeave("gz_register_btn_login", "gz_register_tv_login");
        // Waits for the pending request's loading view to go before the login form is filled.
        waitUntil(() -> find(screen.getWindow().getDecorView(), LogoSplashView.class) == null);
        // login, left for the register page
        String name = "erin" + seq;
        server.addAccount(name, "secret1", null);
        text("gz_login_et_user", name);
        text("gz_login_et_pwd", "secret1");
        sendAndLeave("gz_login_btn_login", "gz_login_tv_register");
        returnToGame(31);
        // reset by phone, left for the login page
        String phone = "133" + String.format("%08d", seq);
        server.addAccount(phone, "oldpass1", phone);
        SdkPreferences.getInstance().clearLoginInfo(screen);
        startApp();
        click("gz_login_tv_zhaohui");
        text("gz_fragment_et_user", phone);
        click("gz_fragment_tv_hqyzm");
        waitUntil(() -> server.smsCode(phone) != null);
        text("gz_fragment_et_yzm", server.smsCode(phone));
        text("gz_fragment_et_pwd", "newpass1");
        sendAndLeave("gz_fragment_btn_login", "gz_fragment_tv_login");
        returnToGame(31);
    }

    // ---- the app as a user drives it ----

    /** Starts the host as the launcher does; after 500 ms it opens the SDK login screen (tag 31). */
    private void startApp() {
        // Any previous host is closed so each start is a fresh launch.
        closeApp();
        main = launch();
        openScreen(31);
    }

    private void closeApp() {
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
        }
    }

    private void openScreen(int tag) {
        // The host must have started a screen for result with this request code, or the assertion
        // fails.
        ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(tag, next.requestCode);
        screenIntent = next.intent;
        screen = showScreen(main, screenIntent).get();
    }

    /**
     * Waits for the screen to finish and hands its result to the game, as Android does; tag -1
     * means the screen closed without a result.
     */
    private void returnToGame(int tag) {
        // handResult waits for the screen to finish and delivers its result; -1 means no result.
        handResult(main.get(), screenIntent, screen, tag);
        main.resume();
        idle();
    }

    /**
     * Calls the host's pay with the order JSON and takes screen 32. It checks that the cashier URL
     * starts with the pay page and carries apk_sign=, then returns the page's JavaScript bridge.
     */
    private JsBridge openCashier(String order) {
        main.get().pay(order);
        openScreen(32);
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://pay.gamesdk.example/SdkPay/newPay?") && url.contains("apk_sign="));
        return (JsBridge) shadowOf(web).getJavascriptInterface("gzyx");
    }

    /** What the WeChat stand-in started last: its answer to the app's wxapi activity. */
    private static Intent wechatAnswer(String activity) {
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The answer must target the named wxapi activity in this fixed package.
        assertEquals("com.melrolor.xcqdjb.wxapi." + activity, answer.getComponent().getClassName());
        return answer;
    }

    private void login(String name, String password) {
        text("gz_login_et_user", name);
        text("gz_login_et_pwd", password);
        click("gz_login_btn_login");
    }

    private void click(String id) {
        press(screen, id);
    }

    /** Sends the page's request, then taps a link to another page before the server can answer. */
    private void sendAndLeave(String send, String link) {
        // Both taps run back to back with no idle between them, so the page has changed before the
        // server's reply is handled.
        screen.findViewById(CommonUtils.getViewId(screen, send)).performClick();
        screen.findViewById(CommonUtils.getViewId(screen, link)).performClick();
    }

    private void text(String id, String value) {
        fill(screen, id, value);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first fragment of the asked type; fails the test when there is none.
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private String gamePage() {
        WebView web = find(main.get().getWindow().getDecorView(), WebView.class);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static ListView popupRows() {
        ListView rows = null;
        // Scans every window root and keeps the ListView of the last one that has one; returns
        // null if none has.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (find(root, ListView.class) != null) rows = find(root, ListView.class);
        }
        return rows;
    }

    private ShadowActivity.IntentForResult waitForStart(Activity activity) {
        // Peeks until a start aimed at AssistActivity is next, then takes that start.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(AssistActivity.class.getName()));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private Callable<Boolean> toastIs(String text) {
        return AppDriver.toastIs(screen, text);
    }

    private Callable<Boolean> payNotified(String message) {
        // Matches only a whole message logged under the MainActivity tag.
        return () -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals(message));
    }
}
