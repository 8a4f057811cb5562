/*
 * Drives the host MainActivity and the GZYXActivity screens it starts for a result, and checks
 * each user-centre page against the requests recorded by StandInServer. A test logs in or starts
 * the app through the helpers at the bottom, which keep the current screen, its intent and its
 * controller in fields. openScreen takes the next screen the game started under a tag,
 * returnToGame hands its result back and closes it, and the small view and typing helpers act on
 * whichever screen is current. tearDown undoes server switches, the socket and any open activity,
 * so the next test does not inherit them.
 */
package com.melrolor.sdk.api.ui.fragment;

import static com.melrolor.sdk.AppDriver.clickItem;
import static com.melrolor.sdk.AppDriver.fetch;
import static com.melrolor.sdk.AppDriver.find;
import static com.melrolor.sdk.AppDriver.floatingBall;
import static com.melrolor.sdk.AppDriver.handResult;
import static com.melrolor.sdk.AppDriver.idle;
import static com.melrolor.sdk.AppDriver.nextScreen;
import static com.melrolor.sdk.AppDriver.showScreen;
import static com.melrolor.sdk.AppDriver.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.sdk.AppDriver;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.network.socket.WebSocketService;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.view.BadgeView;
import com.melrolor.sdk.api.ui.view.FloatingMenuView;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.stubs.StandInServer;
import com.melrolor.web.game.MainActivity;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The floating ball, the user centre and its pages, as the host app
 * opens them: MainActivity starts GZYXActivity for a result, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    /**
     * Seeded from the clock modulo 100000 and raised before each use, so the names, phone numbers
     * and notice titles built from it change from run to run.
     */
    private static int seq = (int) (System.currentTimeMillis() % 100000);
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<MainActivity> main;
    private Intent screenIntent;
    private ActivityController<GZYXActivity> screenController;
    private GZYXActivity screen;
    private ServiceController<WebSocketService> socket;
    private String name;

    @Before
    public void setUp() {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        // Switches the real-name request back off, whatever the test set.
        server.askRealName(false, false);
        // socket is set only by the two push-socket tests.
        if (socket != null) socket.get().onUnbind(null);
        closeScreen();
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void userCentreShowsTheServersMenusAndOpensTheirSignedPages() throws Exception {
        loggedIn();
        openUserCentre();
        assertEquals("账号:" + name, text("gz_main_tv_user"));
        AdapterView<?> grid = view("gz_main_gv_menu");
        // Six menus, as the server sends them: item 0 is messages (消息) with unread mail, and item
        // 3 is the gift page (礼包).
        assertEquals(6, grid.getCount());
        MenuItem messages = (MenuItem) grid.getItemAtPosition(0);
        assertEquals("消息", messages.getTitle());
        assertTrue(messages.getBadgeCount() > 0);
        assertEquals("礼包", ((MenuItem) grid.getItemAtPosition(3)).getTitle());
        clickItem(grid, 3);
        // The URL the WebView last loaded must answer 200 when fetched, so the app built a URL the
        // server accepts.
        assertEquals(200, fetch(webPage()).code());
    }

    @Test
    public void theFloatingBallIsDraggedWithoutOpeningTheMenuAndStaysOnScreenWhenTurned() {
        loggedIn();
        FloatingMenuView ball = floatingBall();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) ball.getLayoutParams();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // past the screens the game asked for so far, a short flat drag opens none
        while (shadowOf(main.get()).getNextStartedActivityForResult() != null) ;
        // A move of 6 px right and none down from the press at (10, 10) is a drag, so no screen
        // may be started.
        drag(ball, 16, 10);
        assertNull(shadowOf(main.get()).peekNextStartedActivityForResult());
        // left on the right edge, it keeps to the right edge of the turned screen
        drag(ball, width - 5, 10);
        RuntimeEnvironment.setQualifiers("+land");
        ball.dispatchConfigurationChanged(app.getResources().getConfiguration());
        // The assert reads the LayoutParams taken before the drags, so it relies on the ball
        // updating that same object; its right edge must fit within the landscape width.
        assertTrue(at.x + ball.getWidth() <= app.getResources().getDisplayMetrics().widthPixels);
    }

    @Test
    public void switchAccountReachesSwitchAccountNotifyAndTheLoginScreen() {
        loggedIn();
        openUserCentre();
        click("gz_main_btn_qh");
        returnToGame(30);
        // After the switch, the floating ball is gone and no saved login is left as the default;
        // then the login screen (31) must open.
        assertNull(floatingBall());
        assertNull(SdkPreferences.getInstance().getDefaultUserLogin(app));
        openScreen(31);
    }

    @Test
    public void changePasswordAsksToLogInAgainWithTheNewOne() {
        loggedIn();
        fillPasswordChange("secret1", "secret2");
        click("gz_bind_btn_bind");
        waitUntil(toastIs("密码修改成功，请重新登录"));
        // The screen finishes with tag 30, the game opens the login screen (tag 31), and the new
        // password must work there.
        returnToGame(30);
        openScreen(31);
        type("gz_login_et_user", name);
        type("gz_login_et_pwd", "secret2");
        click("gz_login_btn_login");
        returnToGame(31);

        // changed again, and the page left before the server answers: still asked to log in again
        fillPasswordChange("secret2", "secret3");
        view("gz_bind_btn_bind").performClick();
        view("gz_title_back").performClick();
        returnToGame(30);
    }

    @Test
    public void bindPhoneThenVerifyItAndBindAnother() {
        loggedIn();
        openUserCentre();
        // %08d pads seq to eight digits, so a seq of 4242 gives 13600004242, an eleven-digit
        // number; seq starts below 100000, so it normally fits.
        String phone = "136" + String.format("%08d", ++seq);
        click("gz_main_tv_type");
        type("gz_bind_et_phone", phone);
        click("gz_bind_txt_yzm");
        // The code the server recorded for this phone is typed back in, as a user would copy it
        // from the SMS.
        waitUntil(() -> server.smsCode(phone) != null);
        type("gz_bind_et_yzm", server.smsCode(phone));
        click("gz_bind_btn_bind");
        waitUntil(toastIs("手机号绑定成功"));
        waitUntil(() -> text("gz_main_tv_type").contains(phone));

        // opened again, the bound phone is locked: a code to it verifies it, then a new phone is bound
        click("gz_title_back");
        click("gz_main_tv_type");
        // A bound phone cannot be edited; the field is enabled again only after the verification
        // code is accepted.
        assertFalse(view("gz_bind_et_phone").isEnabled());
        String code = server.smsCode(phone);
        click("gz_bind_txt_yzm");
        // Waits for a fresh code, different from the one left by the binding, so the old code
        // cannot pass.
        waitUntil(() -> !server.smsCode(phone).equals(code));
        type("gz_bind_et_yzm", server.smsCode(phone));
        click("gz_bind_btn_bind");
        waitUntil(() -> view("gz_bind_et_phone").isEnabled());
        // 135 plus the same seq gives a second number that differs from the first only in its
        // prefix.
        String other = "135" + String.format("%08d", seq);
        type("gz_bind_et_phone", other);
        click("gz_bind_txt_yzm");
        waitUntil(() -> server.smsCode(other) != null);
        type("gz_bind_et_yzm", server.smsCode(other));
        click("gz_bind_btn_bind");
        // Binding a new number ends with the game being asked to log in again, result tag 30.
        waitUntil(toastIs("绑定新手机号成功，请重新登录"));
        returnToGame(30);
    }

    @Test
    public void theRealNameCheckTheServerAsksForOpensAfterLoginAndIsSent() {
        // The server is told to ask for the real-name check; tearDown turns it off again.
        server.askRealName(true, false);
        loggedIn();
        openScreen(35);
        assertEquals(View.VISIBLE, view("gz_title_close").getVisibility());
        type("gz_realname_et_realname", "张三");
        type("gz_realname_et_realnum", "11010519491231002X");
        click("gz_realname_btn_tjrz");
        waitUntil(toastIs("实名认证成功"));
        returnToGame(-1);
        // last gives the parameters of the most recent request on the route, so the ID number must
        // have been sent exactly as typed.
        assertEquals("11010519491231002X", last("/app/AuthIdCard/auth").get("id_card"));
    }

    @Test
    public void customerServiceShowsFaqAndQqGroupsAndSendsFeedbackWithAPicture() throws Exception {
        loggedIn();
        openUserCentre();
        clickItem(view("gz_main_gv_menu"), 1);
        ListView faq = view("gz_kefu_lv");
        waitUntil(() -> faq.getCount() == 3);
        LinearLayout groups = view("gz_kefu_linl_qqqs");
        // Two QQ group rows; tapping the first puts its number on the clipboard.
        assertEquals(2, groups.getChildCount());
        groups.getChildAt(0).performClick();
        assertEquals("100200301", clipboard());
        clickItem(faq, 0);
        assertTrue(fetch(webPage()).body().string().contains("忘记密码"));

        click("gz_title_back");
        click("gz_kefu_linl_yjfk");
        type("gz_feedback_et_msg", "游戏卡顿");
        click("gz_feedback_tv_add");
        // The picker's result is later handed straight to this fragment's onActivityResult; the
        // fragment is looked up in the container gz_gzyx_main_fl_show.
        Fragment feedback = screen.getFragmentManager().findFragmentById(CommonUtils.getViewId(screen, "gz_gzyx_main_fl_show"));
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves these three bytes for the picked URI, so the upload has
        // something to read.
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        feedback.onActivityResult(pick.requestCode, android.app.Activity.RESULT_OK, new Intent().setData(picture));
        click("gz_feedback_btn_submit");
        // The feedback page leaves once the submit is done, and the stored picture address must
        // then lie under the server's upload path.
        waitUntil(() -> !feedback.isAdded());
        assertTrue(last("/login/account/addFeedback").get("pic").startsWith("https://img.gamesdk.example/upload/"));
    }

    @Test
    public void aNoticePopsUpAfterLoginAndReadingAMessageLowersTheBadge() throws Exception {
        String notice = "开服公告" + (++seq);
        // A fresh notice, titled with a new seq, that the login should pop up.
        server.addNotice(notice, "新服今晚八点开启。", null);
        loggedIn();
        // Polls until the latest dialog is a MessageDialog that is showing, so an earlier dialog
        // cannot satisfy the check.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(notice, ((TextView) popup.findViewById(CommonUtils.getViewId(app, "gz_dialog_msg_tv_title"))).getText().toString());
        popup.findViewById(CommonUtils.getViewId(app, "gz_dialog_msg_btn_left")).performClick();
        openUserCentre();
        AdapterView<?> grid = view("gz_main_gv_menu");
        // The unread count on the messages menu before reading, which is the base for both later
        // checks.
        int unread = ((MenuItem) grid.getItemAtPosition(0)).getBadgeCount();
        clickItem(grid, 0);
        ListView list = view("gz_message_lv");
        waitUntil(() -> list.getCount() > 0);
        clickItem(list, 0);
        assertTrue(text("gz_text_tv").length() > 0);
        // Waits for the read to reach the server before checking that the badge has dropped by
        // one.
        waitUntil(() -> server.requests("/login/message/readUserMsg").size() > 0);
        assertEquals(unread - 1, ((MenuItem) grid.getItemAtPosition(0)).getBadgeCount());
        click("gz_title_close");
        click("gz_title_close");
        returnToGame(-1);
        // Back in the game, the ball's BadgeView shows the same lowered count.
        assertEquals(String.valueOf(unread - 1), badge().getText().toString());
    }

    @Test
    public void shareCopiesTheDownloadLink() {
        loggedIn();
        openUserCentre();
        click("gz_main_linl_share_game");
        AdapterView<?> targets = view("gz_share_gv");
        // Four share targets; the third copies a download link that holds this server's game_id.
        assertEquals(4, targets.getCount());
        clickItem(targets, 2);
        waitUntil(() -> clipboard() != null && clipboard().contains("/Share/download?game_id=" + server.gameId()));
    }

    @Test
    public void settingsListTheirRowsAndTheAdminPathOpensTheLog() {
        loggedIn();
        openUserCentre();
        clickItem(view("gz_main_gv_menu"), 5);
        assertEquals(3, ((ListView) view("gz_setting_lv")).getCount());
        assertEquals("SDK版本：2.02", text("gz_setting_tv_sdk_version"));
        clickItem(view("gz_setting_lv"), 0);
        ListView accounts = view("gz_account_lv");
        assertEquals(name, ((UserLogin) accounts.getItemAtPosition(0)).getUserName());

        click("gz_title_back");
        click("gz_title_back");
        clickItem(view("gz_main_gv_menu"), 3);
        // Taps the title up to seven times, stopping as soon as an AlertDialog is the latest
        // dialog.
        for (int i = 0; i < 7 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) click("gz_title_tv_title");
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        // The password is gzyx followed by the game id, typed into the EditText found in the
        // dialog's window.
        find(password.getWindow().getDecorView(), EditText.class).setText("gzyx" + server.gameId());
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The log page then lists the game_id among its lines.
        assertTrue(text("gz_log_tv").contains("game_id：" + server.gameId()));
    }

    @Test
    public void theLoginScreenAsksForStorageAndOffersTheSettingsWhenRefused() {
        startApp();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Both entries are denied, though only the first requested permission is checked above.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(CommonUtils.getViewId(screen, "gz_dialog_msg_btn_right")).performClick();
        // The right button of the settings dialog opens the app's details page in the system
        // settings.
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());

        // allowed in the settings: back in the app it asks again, is granted and reports the install
        int reports = server.requests("/app/InstallData/userInstall").size();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The result comes back as RESULT_CANCELED, with the permissions now granted in the shadow
        // app.
        shadowOf(screen).receiveResult(opened.intent, android.app.Activity.RESULT_CANCELED, null);
        waitUntil(() -> server.requests("/app/InstallData/userInstall").size() > reports);
    }

    @Test
    public void theRationaleAsksForBothPermissionsAgain() {
        startApp();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // With the rationale flag set for the first permission, the dialog's right button must ask
        // for the same set again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], true);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().findViewById(CommonUtils.getViewId(screen, "gz_dialog_msg_btn_right")).performClick();
        assertArrayEquals(asked.requestedPermissions, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pushSocketCountsReachTheBadge() throws Exception {
        name = "push" + (++seq);
        saveLogin(name);
        startApp();
        // The saved account logs in on its own, and the login screen finishes without any input.
        waitUntil(() -> screen.isFinishing());
        // Robolectric creates no bound service: it is created here and hands out its binder
        socket = Robolectric.buildService(WebSocketService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class),
                socket.get().onBind(null));
        returnToGame(31);
        // Both the connect request and a pop-message request must reach the server before the
        // counts are compared.
        waitUntil(() -> server.requests("/kefu/index.php/Sdk/Client/sdkconnect").size() > 0
                && !server.requests("/login/message/getPopMsg").isEmpty());
        waitUntil(() -> last("/kefu/index.php/Sdk/Client/sdkconnect") != null && FloatingMenuView.sMessageCount > 0);
        // The base count before any push: a kefu push with number 2 must raise it by 2, then a new
        // server message by 1 more.
        int unread = FloatingMenuView.sMessageCount;
        server.pushSocket("{\"msgtype\":\"kefu\",\"number\":2}");
        waitUntil(() -> badge().getText().toString().equals(String.valueOf(unread + 2)));
        server.addMessage("新活动", "周末双倍经验", "<p>周末双倍经验</p>");
        waitUntil(() -> badge().getText().toString().equals(String.valueOf(unread + 3)));
    }

    @Test
    public void aPushSocketUnboundBeforeItOpensIsNotLeftOpen() throws Exception {
        // what a login leaves: the user the socket's connect id is registered for
        Users user = new Users();
        user.setUserId(String.valueOf(server.addAccount("push" + (++seq), "secret1", null)));
        SdkPreferences.getInstance().setUser(app, user);
        // Counts only the connect requests sent for this test's user, so connects from other
        // sockets are left out.
        Callable<Long> connects = () -> server.requests("/kefu/index.php/Sdk/Client/sdkconnect").stream()
                .filter(r -> user.getUserId().equals(r.get("user_id"))).count();
        // the game binds the socket and lets it go before it opens, then binds it again
        Robolectric.buildService(WebSocketService.class).create().get().onUnbind(null);
        socket = Robolectric.buildService(WebSocketService.class).create();
        waitUntil(() -> connects.call() > 0);
        long end = System.currentTimeMillis() + 1000;
        // After the first connect, waits up to one more second for a second one; exactly one must
        // have been sent.
        waitUntil(() -> connects.call() > 1 || System.currentTimeMillis() > end);
        assertEquals(Long.valueOf(1), connects.call());
    }

    // ---- the app as a user drives it ----

    /** A saved account logs itself in when the game starts, as on a later start of the app. */
    private void loggedIn() {
        // A fresh name on each call; returnToGame(31) then hands the login screen's result to the
        // game.
        name = "user" + (++seq);
        saveLogin(name);
        startApp();
        returnToGame(31);
    }

    /** Opens the settings' change-password page from the user centre and fills it in. */
    private void fillPasswordChange(String oldPassword, String newPassword) {
        openUserCentre();
        clickItem(view("gz_main_gv_menu"), 5);
        clickItem(view("gz_setting_lv"), 1);
        type("gz_bind_et_old_pwd", oldPassword);
        type("gz_bind_et_new_pwd", newPassword);
        type("gz_bind_et_new_pwd2", newPassword);
    }

    private void saveLogin(String user) {
        AppDriver.saveLogin(server, user);
    }

    /** Starts the host as the launcher does; after 500 ms it opens the SDK login screen (tag 31). */
    private void startApp() {
        main = AppDriver.launch();
        openScreen(31);
    }

    /** A tap on the floating ball opens the user centre (tag 30); its menus come from the server. */
    private void openUserCentre() {
        floatingBall().getChildAt(0).performClick();
        openScreen(30);
        // Ready once the server has had more than one pop-message request and the grid holds its
        // six menus.
        waitUntil(() -> server.requests("/login/message/getPopMsg").size() > 1
                && ((AdapterView<?>) view("gz_main_gv_menu")).getCount() == 6);
    }

    private void openScreen(int tag) {
        // nextScreen takes the screen the game started under this tag; its intent is kept so that
        // returnToGame can hand the result back for it.
        screenIntent = nextScreen(main.get(), tag).intent;
        screenController = showScreen(main, screenIntent);
        screen = screenController.get();
    }

    private void closeScreen() {
        // Skipped when no screen was opened or it is already destroyed, so tearDown can call it
        // after returnToGame.
        if (screen != null && !screen.isDestroyed()) screenController.pause().stop().destroy();
    }

    /** Waits for the screen to finish and hands its result (none for -1) to the game, as Android does. */
    private void returnToGame(int tag) {
        handResult(main.get(), screenIntent, screen, tag);
        // Closed right after the result is handed over; then the game resumes and the looper
        // idles, so the game's reaction is done before the test goes on.
        closeScreen();
        main.resume();
        idle();
    }

    /** A finger pressed on the ball 10 px in from its corner, moved to (x, y) on the screen and lifted there. */
    private static void drag(FloatingMenuView ball, int x, int y) {
        View logo = ball.getChildAt(0);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; both times
        // are 0 for every event here.
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private BadgeView badge() {
        return find(floatingBall(), BadgeView.class);
    }

    private String webPage() {
        return shadowOf(find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    private Map<String, String> last(String route) {
        return AppDriver.last(server, route);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Null when nothing has been copied yet, which the wait in the share test allows for.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private <T extends View> T view(String id) {
        // This and the helpers below act on the screen field, which holds the screen opened last.
        return AppDriver.view(screen, id);
    }

    private String text(String id) {
        return AppDriver.text(screen, id);
    }

    private void type(String id, String value) {
        AppDriver.type(screen, id, value);
    }

    private void click(String id) {
        AppDriver.click(screen, id);
    }

    private Callable<Boolean> toastIs(String text) {
        return AppDriver.toastIs(screen, text);
    }
}
