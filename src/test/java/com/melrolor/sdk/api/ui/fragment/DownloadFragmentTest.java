/*
 * Drives the game-centre list and the update screen from end to end. A row's button starts
 * DownloadService, which the test then runs by hand. The test waits for the button text to change
 * and checks server request counts, file contents, stored task files and the installer intent. For
 * the resume cases, partial APK files and task files are written through FileStorage before the
 * list opens. A broadcast receiver registered before each test collects the progress numbers the
 * service sends, and helpers open the game centre, run the started service and check that the
 * installer opened.
 */
package com.melrolor.sdk.api.ui.fragment;

import static com.melrolor.sdk.AppDriver.idle;
import static com.melrolor.sdk.AppDriver.launch;
import static com.melrolor.sdk.AppDriver.nextScreen;
import static com.melrolor.sdk.AppDriver.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.network.download.DownloadEntity;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.network.download.OkHttpEngine;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.FileStorage;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.stubs.StandInServer;
import com.melrolor.web.game.MainActivity;
import com.melrolor.weblib.util.ConfigReader;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The game centre ("more games" in the user centre) and the update screen, downloading from the
 * stand-in server's file host through DownloadService.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {
    private static final String GAME = "https://dl.gamesdk.example/games/com.example.game.starsea-1.2.0.apk";
    private static final String RUNNER = "https://dl.gamesdk.example/games/com.example.game.runner-2.0.1.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from setUp; JUnit makes a new instance for each test, so every test
     * starts with an empty list.
     */
    private final List<Integer> progress = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // FileProvider keeps the storage roots of the first test's sandbox
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is static, so it is read with a null instance; emptying the map makes the next
        // lookup build the roots afresh.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only broadcasts whose KEY_DOWNLOAD_TYPE is 3, and of those only the
                // progress value, which defaults to 0 when absent.
                if (intent.getIntExtra("KEY_DOWNLOAD_TYPE", 0) == 3) progress.add(intent.getIntExtra("KEY_DOWNLOAD_PROGRESS", 0));
            }
        }, new IntentFilter("com.melrolor.sdk.api.ui.fragment.DownloadReceiver"));
    }

    @Test
    public void listedGameDownloadsInThreeRangesAndInstalls() throws Exception {
        // Counted before the test, so requests made earlier on the same path do not count toward
        // the four checked below.
        int before = server.requests("/dl/games/com.example.game.starsea-1.2.0.apk").size();
        GZYXActivity centre = openGameCentre();
        ListView list = centre.findViewById(CommonUtils.getViewId(centre, "gz_download_lv"));
        assertEquals("下载", button(list, 0).getText().toString());
        // the row shows the game's type and its size in megabytes
        String type = ((TextView) list.getChildAt(0).findViewById(CommonUtils.getViewId(centre, "gz_item_download_type"))).getText().toString();
        // The regex needs a genre label, a space, a pipe, a space and a size with one decimal
        // point followed by M, such as 12.5M; the text itself is the failure message.
        assertTrue(type, type.matches("角色扮演 \\| \\d+\\.\\d+M"));
        button(list, 0).performClick();
        runDownloadService();
        waitUntil(() -> "安装".equals(button(list, 0).getText().toString()));

        // one request for the length, then one per range
        assertEquals(4, server.requests("/dl/games/com.example.game.starsea-1.2.0.apk").size() - before);
        // fetch(GAME) runs after the count check, so its own request cannot be one of the four;
        // the file on disk must match it byte for byte.
        assertArrayEquals(fetch(GAME), Files.readAllBytes(FileStorage.getDownloadApkFile(GAME).toPath()));
        assertFalse(FileStorage.getTaskDir(GAME).list().length > 0);
        assertInstallerOpened(FileStorage.getDownloadApkFile(GAME));
    }

    @Test
    public void stoppedDownloadResumesFromItsStoredProgress() throws Exception {
        // what a stop leaves: each of the three ranges half written, and the task files
        byte[] apk = fetch(RUNNER);
        File file = FileStorage.getDownloadApkFile(RUNNER);
        // For a 3001-byte file, avg is 1000, giving the ranges 0–999, 1000–1999 and 2000–3000,
        // with the last one taking the remainder. done is half of each by integer division, here
        // 500, 500 and 500.
        long avg = apk.length / 3;
        JSONArray tasks = new JSONArray();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            for (int i = 0; i < 3; i++) {
                long start = i * avg, end = i == 2 ? apk.length - 1 : start + avg - 1, done = (end - start + 1) / 2;
                out.seek(start);
                out.write(apk, (int) start, (int) done);
                // Each range gets its own task file, built from the file path, URL, bounds, thread
                // id, bytes done and total length; the list saved after the loop links each thread
                // id to its file.
                File task = FileStorage.saveTaskInfo(new DownloadEntity(file.getPath(), RUNNER, start, end, i, done, apk.length));
                tasks.put(new JSONObject().put("threadId", i).put("file", task.getPath()));
            }
        }
        FileStorage.saveTaskList(RUNNER, tasks);

        GZYXActivity centre = openGameCentre();
        ListView list = centre.findViewById(CommonUtils.getViewId(centre, "gz_download_lv"));
        // With stored progress for RUNNER, row 1 offers 继续 (continue) instead of a fresh download.
        assertEquals("继续", button(list, 1).getText().toString());
        button(list, 1).performClick();
        runDownloadService();
        waitUntil(() -> "安装".equals(button(list, 1).getText().toString()));
        // progress starts from the stored half, range by range, not from 0
        assertTrue(progress.toString(), progress.get(0) > 0 && progress.get(2) >= 49);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertInstallerOpened(file);
    }

    @Test
    public void forcedUpdateOpensTheUpdateScreenDownloadsInstallsAndBlocksTheSdkScreens() throws Exception {
        server.offerUpdate(2, "2.0", true, "新的关卡");
        ActivityController<MainActivity> main = launch();
        // The first screen started for a result carries request code 31; the update screen is then
        // looked up under 33.
        assertEquals(31, shadowOf(main.get()).getNextStartedActivityForResult().requestCode);
        // SdkImpl checks for an update at start; the answer opens the update screen
        ShadowActivity.IntentForResult next = nextScreen(main.get(), 33);
        // The update screen is built from the intent the app sent, and setup() takes it through
        // create, start and resume.
        GZYXActivity screen = Robolectric.buildActivity(GZYXActivity.class, next.intent).setup().get();
        idle();
        assertEquals("发现新版本 v2.0", text(screen, "gz_update_tv_title").getText().toString());
        assertEquals("新的关卡", text(screen, "gz_update_tv_content").getText().toString());

        text(screen, "gz_update_btn_update").performClick();
        runDownloadService();
        waitUntil(() -> "立即安装".equals(text(screen, "gz_update_btn_update").getText().toString()));
        // The APK path is rebuilt from the JSON the app put in ACTIVITY_SEND_DATA. The regex keeps
        // only the download_url value, replace turns JSON's escaped \/ back into /, and the
        // version 2.0 is appended before FileStorage.getApkFile maps the result to a file.
        File apk = FileStorage.getApkFile(app, next.intent.getStringExtra("ACTIVITY_SEND_DATA").replaceAll(".*\"download_url\":\"([^\"]+)\".*", "$1").replace("\\/", "/") + "2.0");
        assertInstallerOpened(apk);
        // a forced update keeps its screen and lets no other SDK screen open
        assertFalse(screen.isFinishing());
        main.get().pay("{\"total_fee\":1}");
        idle();
        // Pops every screen started for a result since the update screen; none may carry
        // SHOW_TAG_FRAGMENT, the extra used to pick an SDK page, as in openGameCentre.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main.get()).getNextStartedActivityForResult()) != null; ) {
            assertFalse(started.intent.toString(), started.intent.hasExtra("SHOW_TAG_FRAGMENT"));
        }
        // the game leaves and the server offers no newer version, so a later start of the app is not held by this one
        main.pause().stop().destroy();
        server.offerUpdate(1, "0", false, "");
    }

    @Test
    public void droppedConnectionsOfferARetryThatResumesTheDownload() throws Exception {
        GZYXActivity centre = openGameCentre();
        ListView list = centre.findViewById(CommonUtils.getViewId(centre, "gz_download_lv"));
        try {
            // the connection drops halfway through each range, then, on the retry, before any answer
            for (SocketPolicy drop : new SocketPolicy[]{SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY, SocketPolicy.DISCONNECT_AFTER_REQUEST}) {
                server.dropRanges(RUNNER, drop);
                button(list, 1).performClick();
                runDownloadService();
                waitUntil(() -> "重试".equals(button(list, 1).getText().toString()));
            }
        } finally {
            // Reset in finally, so a failed wait cannot leave the drops in place for the remaining
            // requests and tests.
            server.dropRanges(RUNNER, null);
        }
        button(list, 1).performClick();
        runDownloadService();
        waitUntil(() -> "安装".equals(button(list, 1).getText().toString()));
        // The third click must end with a file identical to a direct fetch, so the earlier broken
        // ranges left no bad bytes.
        assertArrayEquals(fetch(RUNNER), Files.readAllBytes(FileStorage.getDownloadApkFile(RUNNER).toPath()));
    }

    @Test
    public void progressIsReportedWhereDecimalsTakeAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // In the German locale, decimals are written with a comma; the test requires positive
        // progress reports despite that.
        Locale.setDefault(Locale.GERMANY);
        try {
            GZYXActivity centre = openGameCentre();
            ListView list = centre.findViewById(CommonUtils.getViewId(centre, "gz_download_lv"));
            button(list, 1).performClick();
            runDownloadService();
            waitUntil(() -> "安装".equals(button(list, 1).getText().toString()));
            assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0));
        } finally {
            // Locale.setDefault is process-wide, so the old default is put back whatever happens.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aDownloadThatOutlastsTheLogThreadStopsTheServiceWhenItEnds() throws Exception {
        GZYXActivity centre = openGameCentre();
        ListView list = centre.findViewById(CommonUtils.getViewId(centre, "gz_download_lv"));
        button(list, 1).performClick();
        ServiceController<DownloadService> service = runDownloadService();
        // log saving is asked for while the game downloads, and ends at once: saving and upload are off by then
        Logger.fileLogEnabled = false;
        Logger.uploadEnabled = false;
        // Delivered to the same service instance with start id 2, while the download from start id
        // 1 is still running.
        service.withIntent(new Intent(app, DownloadService.class).putExtra("SERVICE_TYPE", 2)).startCommand(0, 2);
        waitUntil(() -> "安装".equals(button(list, 1).getText().toString()));
        // waitUntil keeps polling until the service's shadow records that it stopped itself.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aDownloadThatFailsThePackageCheckStartsTheQueuedOne() throws Exception {
        // a stop left each range's count, but the file it wrote is blank
        byte[] apk = fetch(RUNNER);
        File file = FileStorage.getDownloadApkFile(RUNNER);
        // A file of zeros as long as the APK, so the sizes line up while the content cannot pass
        // the package check.
        Files.write(file.toPath(), new byte[apk.length]);
        JSONArray tasks = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // The same split as in the resume test: three ranges of length / 3 bytes, with the
            // last one taking the remainder, each marked half done.
            long start = i * (apk.length / 3), end = i == 2 ? apk.length - 1 : start + apk.length / 3 - 1;
            File task = FileStorage.saveTaskInfo(new DownloadEntity(file.getPath(), RUNNER, start, end, i, (end - start + 1) / 2, apk.length));
            tasks.put(new JSONObject().put("threadId", i).put("file", task.getPath()));
        }
        FileStorage.saveTaskList(RUNNER, tasks);

        GZYXActivity centre = openGameCentre();
        ListView list = centre.findViewById(CommonUtils.getViewId(centre, "gz_download_lv"));
        button(list, 1).performClick();
        ServiceController<DownloadService> service = runDownloadService();
        // the other game waits for it
        button(list, 0).performClick();
        // The second click queued another service start; it is handed to the running service with
        // start id 2, since Android keeps one instance of a started service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Row 1 fails its check and shows 重试 (retry); the queued row 0 must then run on to 安装
        // (install) and open the installer.
        waitUntil(() -> "重试".equals(button(list, 1).getText().toString()));
        waitUntil(() -> "安装".equals(button(list, 0).getText().toString()));
        assertInstallerOpened(FileStorage.getDownloadApkFile(GAME));
    }

    private GZYXActivity openGameCentre() {
        SdkPreferences prefs = SdkPreferences.getInstance();
        prefs.saveString(app, "game_id", server.gameId());
        prefs.saveString(app, "channel_id", server.channelId());
        // The signing secret is read from the app's config under the key game_scret.
        prefs.saveString(app, "gzyx_sign", ConfigReader.getValue(app, "game_scret"));
        // what a login leaves
        Users user = new Users();
        // addAccount returns the new account's id, which is stored as the user id.
        user.setUserId(String.valueOf(server.addAccount("gamer", "secret1", null)));
        prefs.setUser(app, user);
        UserLogin login = new UserLogin();
        login.setUserName("gamer");
        login.setSource("KD");
        prefs.setUserLogin(app, login);
        // the user centre, as the floating ball opens it
        Intent intent = new Intent(app, GZYXActivity.class).putExtra("SHOW_TAG_FRAGMENT", 30);
        GZYXActivity screen = Robolectric.buildActivity(GZYXActivity.class, intent).setup().get();
        idle();
        screen.findViewById(CommonUtils.getViewId(screen, "gz_main_linl_more_game")).performClick();
        idle();
        ListView list = screen.findViewById(CommonUtils.getViewId(screen, "gz_download_lv"));
        // A ListView creates its row views only during layout, so each poll measures it and lays
        // it out in a 1000 by 2000 box before counting. Two rows are expected: GAME and RUNNER.
        waitUntil(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() == 2;
        });
        return screen;
    }

    /** Runs the service that the screen started, as Android would. */
    private ServiceController<DownloadService> runDownloadService() {
        // getNextStartedService removes the intent from the shadow's queue, so each call consumes
        // one started service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Created and started with start id 1; later commands to the same controller pass higher
        // ids.
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private void assertInstallerOpened(File apk) {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI only has to end with the APK's file name, whatever content URI the app
        // built around it.
        assertTrue(install.getData().toString(), install.getData().toString().endsWith("/" + apk.getName()));
    }

    private static TextView button(ListView list, int row) {
        return list.getChildAt(row).findViewById(CommonUtils.getViewId(list.getContext(), "gz_item_download_btn"));
    }

    private static TextView text(Activity screen, String id) {
        return screen.findViewById(CommonUtils.getViewId(screen, id));
    }

    private static byte[] fetch(String url) throws Exception {
        // Downloads the whole file in one direct request, giving the bytes that a finished
        // download must equal.
        return OkHttpEngine.OKHTTP.execute(url).body().bytes();
    }
}
