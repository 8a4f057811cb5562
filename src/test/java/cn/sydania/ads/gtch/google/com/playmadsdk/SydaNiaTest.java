/*
 * Robolectric tests of the packaged channel config and of tracking requests. useTestApk builds a
 * small APK in a temporary file and points the running application at it. The APK always has a zip
 * comment with a key=value text and can also have a signing block that carries a JSON config. The
 * tests then read the config, or drive the host and SDK screens through AppDriver against
 * StandInServer and check the tracking events it records. Singletons and the server's event list
 * outlive a single test, so the flow test resets the singletons and checks only the events after a
 * saved index.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lanlatia.ChannelReader;
import com.lanlatia.ConfigLoader;
import com.melrolor.sdk.AppDriver;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.social.SdkManager;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.stubs.StandInServer;
import com.melrolor.web.game.MainActivity;

import cn.sydania.ads.gtch.google.com.playmadsdk.device.DeviceInfo;
import cn.sydania.ads.gtch.google.com.playmadsdk.device.apk.comment.ApkCommentReader;
import cn.sydania.ads.gtch.google.com.playmadsdk.http.HttpClient;
import cn.sydania.ads.gtch.google.com.playmadsdk.http.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okio.Okio;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SydaNiaTest {
    /**
     * JSON placed in the signing block; game_id_value and channel_id_value become the game_id and
     * channel_id preferences, and the x_SYDANIA_UUID_ value is the uuid expected on every tracking
     * event.
     */
    private static final String CONFIG = "{\"channel\":\"c1\",\"game_id_value\":\"1001\",\"channel_id_value\":\"2002\","
            + "\"ad_sdk_setting\":\"adword\",\"x_SYDANIA_UUID_\":\"u-123\"}";
    /**
     * Zip comment text; its value after the = is the uuid the tests expect when the APK has no
     * signing block.
     */
    private static final String COMMENT = "abc_SYDANIA_UUID_=cc-456";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packagedConfigIsReadFromSigningBlockAndZipComment() throws Exception {
        Application app = useTestApk(true);
        Map<String, String> params = ConfigLoader.getChannelInfo(app).getParams();
        assertEquals("1001", params.get("game_id_value"));
        assertEquals("2002", params.get("channel_id_value"));
        // The loaded params leave out the channel key, the comment reader returns the whole
        // comment text, and with a signing block the uuid comes from the config.
        assertFalse(params.containsKey("channel"));
        assertEquals(COMMENT, ApkCommentReader.getChannelOrDefault(app, null, null));
        assertEquals("u-123", DeviceInfo.getUuid(app));

        // without a signing block the config is absent and the uuid comes from the zip comment
        app = useTestApk(false);
        assertNull(ChannelReader.readChannelInfo(new File(app.getApplicationInfo().sourceDir)));
        assertEquals("cc-456", DeviceInfo.getUuid(app));
    }

    /**
     * The host app's first start reads the packaged config; adword in it starts the tracking SDK. A fresh install has no
     * phone-state permission, so OPEN waits for the next start, but the register after the login screen's request is
     * allowed sends SIGNUP in the same session; the next start sends OPEN, and its saved login SIGNIN.
     */
    @Test
    public void freshInstallAllowsThePermissionOnTheLoginScreenThenRegisterSendsSignupAndTheNextStartOpenAndSignin()
            throws Exception {
        Application app = useTestApk(true);
        // normal permissions come with the install
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET);
        StandInServer server = StandInServer.start();
        // singletons would keep an earlier test's application
        ReflectionHelpers.setStaticField(SydaNia.class, "instance", null);
        ReflectionHelpers.setStaticField(SdkManager.class, "instance", null);

        // Events already recorded, by this or by earlier tests, are skipped by index.
        int before = server.trackingEvents().size();
        ActivityController<MainActivity> main = AppDriver.launch();
        assertEquals("1001", SdkPreferences.getInstance().getString(app, "game_id"));
        assertEquals("2002", SdkPreferences.getInstance().getString(app, "channel_id"));
        // The host opens the login screen for a result with request code 31.
        Intent screenIntent = AppDriver.nextScreen(main.get(), 31).intent;
        GZYXActivity screen = AppDriver.showScreen(main, screenIntent).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        // The permissions are granted in the shadow application before the result reaches the
        // screen, so checks made from that callback see them granted.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppDriver.press(screen, "gz_register_cb_ty");
        // The suffix is the time in ms modulo 100000, so the name runs from newbie0 to
        // newbie99999.
        AppDriver.fill(screen, "gz_register_et_user", "newbie" + System.currentTimeMillis() % 100000);
        AppDriver.fill(screen, "gz_register_et_pwd", "pass123");
        AppDriver.press(screen, "gz_register_btn_login");
        // The result goes back to the host, and resume lets it act on the finished login, which
        // sends SIGNUP.
        AppDriver.handResult(main.get(), screenIntent, screen, 31);
        main.resume();
        assertEquals(Arrays.asList("SIGNUP"), actions(server, app, before, 1));

        before = server.trackingEvents().size();
        // Destroying the host and launching it again is the next start; this time the login screen
        // is handed back without any input.
        main.pause().stop().destroy();
        main = AppDriver.launch();
        screenIntent = AppDriver.nextScreen(main.get(), 31).intent;
        AppDriver.handResult(main.get(), screenIntent, AppDriver.showScreen(main, screenIntent).get(), 31);
        main.resume();
        // Compared as sets because OPEN and SIGNIN may arrive in either order.
        assertEquals(new HashSet<>(Arrays.asList("OPEN", "SIGNIN")), new HashSet<>(actions(server, app, before, 2)));
        main.pause().stop().destroy();
    }

    /** Each request's answer goes to its own listener only, its body still readable; a bad address answers -1. */
    @Test
    public void eachTrackingRequestAnswersOnlyItsOwnListenerAndAFailedOneAnswersToo() throws Exception {
        StandInServer.start();
        HttpClient client = new HttpClient();
        List<String> first = new ArrayList<>(), second = new ArrayList<>(), failed = new ArrayList<>();
        client.request("https://tracking.example/api/engine/tracking/event?n=1", null, answers(first));
        client.request("https://tracking.example/api/engine/tracking/event?n=2", null, answers(second));
        // This address has no scheme, yet its listener must still get an answer: status -1 with a
        // null stream.
        client.request("tracking.example/no-scheme", null, answers(failed));
        // Waits for all three answers, which come from other threads.
        AppDriver.waitUntil(() -> first.size() + second.size() + failed.size() >= 3);
        assertEquals(Arrays.asList("200 {\"code\":0}"), first);
        assertEquals(Arrays.asList("200 {\"code\":0}"), second);
        assertEquals(Arrays.asList("-1 null"), failed);
    }

    private static ResponseListener answers(List<String> got) {
        return (status, headers, stream) -> {
            try {
                // Okio reads the whole body as UTF-8, and a null stream is recorded as "null", so
                // each answer becomes "status body".
                got.add(status + " " + (stream == null ? null : Okio.buffer(Okio.source(stream)).readUtf8()));
            } catch (IOException e) {
                got.add(status + " " + e);
            }
        };
    }

    /** The acts of the tracking events after the first ones, once that many have come. */
    private static List<String> actions(StandInServer server, Application app, int before, int count) throws Exception {
        AppDriver.waitUntil(() -> server.trackingEvents().size() >= before + count);
        List<String> actions = new ArrayList<>();
        // The slice runs to the current size, so any extra event past count is returned too and
        // fails the caller's comparison.
        for (Map<String, String> event : server.trackingEvents().subList(before, server.trackingEvents().size())) {
            assertEquals("GET", event.get("method"));
            assertEquals("/api/engine/tracking/event", event.get("path"));
            assertEquals("u-123", event.get("uuid"));
            assertEquals(app.getPackageName(), event.get("package"));
            assertEquals("robolectric robolectric", event.get("model"));
            // The event's body is under the "" key; the first object of its "" array carries the
            // act, such as SIGNUP.
            actions.add(new JSONObject(event.get("")).getJSONArray("").getJSONObject(0).getString("act"));
        }
        return actions;
    }

    private Application useTestApk(boolean signingBlock) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ZIP holds one entry; only the comment and the central directory's position matter
        // here.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
            byte[] content = COMMENT.getBytes(StandardCharsets.UTF_8);
            // Comment bytes are the text, its length as a 2-byte value, a zero byte, the three
            // bytes of "1.1", their length 3 as a 2-byte value and four marker bytes: 24 + 2 + 1 +
            // 3 + 2 + 4 = 36, i.e. the length + 12.
            zip.setComment(new String(le(ByteBuffer.allocate(content.length + 12)).put(content)
                    .putShort((short) content.length).put((byte) 0).put("1.1".getBytes()).putShort((short) 3)
                    .put("MCPT".getBytes()).array(), StandardCharsets.ISO_8859_1));
        }
        byte[] zip = out.toByteArray();
        byte[] block = new byte[0];
        if (signingBlock) {
            byte[] value = CONFIG.getBytes(StandardCharsets.UTF_8);
            // Block size counts the pair's length field (8), the id (4), the value, the trailing
            // size (8) and the 16-byte magic; the leading size field adds 8 more, so an n-byte
            // value gives size 36 + n in 44 + n bytes.
            long size = 8 + 4 + value.length + 8 + 16;
            // The pair's length, 4 + n, covers its 4-byte id and the value.
            block = le(ByteBuffer.allocate((int) size + 8)).putLong(size).putLong(4 + value.length)
                    .putInt(0x71777777).put(value).putLong(size).put("APK Sig Block 42".getBytes()).array();
        }
        // The end-of-central-directory record is 22 bytes plus the comment, here 24 + 12 bytes,
        // all ASCII.
        int eocd = zip.length - 22 - (COMMENT.length() + 12);
        // Offset 16 of that record holds where the central directory starts.
        int cdOffset = le(ByteBuffer.wrap(zip)).getInt(eocd + 16);
        // wrap shares the array, so the shifted offset lands in the bytes written after the block;
        // cdOffset was read first, so the split still uses the old position.
        le(ByteBuffer.wrap(zip)).putInt(eocd + 16, cdOffset + block.length);
        File apk = tmp.newFile();
        try (FileOutputStream file = new FileOutputStream(apk)) {
            // Entries, then the signing block right before the central directory, then the central
            // directory and its end record.
            file.write(zip, 0, cdOffset);
            file.write(block);
            file.write(zip, cdOffset, zip.length - cdOffset);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Points the application info at the built file, where ChannelReader and the other readers
        // look for the APK.
        app.getApplicationInfo().sourceDir = apk.getPath();
        // The base context's package info keeps its own copy of the APK path, which is also set to
        // the built file.
        ReflectionHelpers.setField(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo"), "mAppDir", apk.getPath());
        return app;
    }

    private static ByteBuffer le(ByteBuffer buffer) {
        // Every ZIP and signing-block integer is little-endian.
        return buffer.order(ByteOrder.LITTLE_ENDIAN);
    }
}
