/*
 * Checks the crash path set up by SdkInitializer against a local test server. After init, an
 * uncaught exception must still reach the default handler that was installed before init. It must
 * also be written to the error log file, uploaded as a type "2" log, and the file then renamed
 * aside. The test stores game and channel ids from the server, plus a value read through
 * ConfigReader, in SdkPreferences before init. It swaps the process-wide default handler and
 * restores it in finally, so other tests run with the original one.
 */
package com.melrolor.sdk.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.stubs.StandInServer;
import com.melrolor.weblib.util.ConfigReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkInitializerTest {

    @Test
    public void crashIsSavedUploadedAndSetAside() throws Exception {
        StandInServer server = StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        SdkPreferences prefs = SdkPreferences.getInstance();
        // These values come from the server object and must be in the preferences before init
        // runs, since init is called only after them.
        prefs.saveString(app, "game_id", server.gameId());
        prefs.saveString(app, "channel_id", server.channelId());
        prefs.saveString(app, "gzyx_sign", ConfigReader.getValue(app, "game_scret"));
        // A one-element array lets the lambda record the throwable, because a lambda can only
        // capture effectively final locals.
        final Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before init, so this recorder is the "before" handler that the initializer's
        // handler is expected to pass the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            SdkInitializer.getInstance().init(app);
            RuntimeException crash = new RuntimeException("boom in the game");
            // Calls whatever handler init left as the default, directly on the test thread, rather
            // than letting a real thread die.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // the crash still reaches the handler that was there before
            assertSame(crash, passedOn[0]);

            File saved = FileStorage.getErrorLogFile(app);
            List<Map<String, String>> logs = new ArrayList<>();
            // Polls at most 500 times, 10 ms apart (about 5 s). It keeps going while no crash log
            // has arrived or the saved file still exists, so it stops only when both are done.
            for (int i = 0; i < 500 && (logs.isEmpty() || saved.exists()); i++) {
                Thread.sleep(10);
                logs = server.uploadedLogs();
                // crash logs only: another test's logcat dumps (type 1) may be on this server
                logs.removeIf(log -> !"2".equals(log.get("type")));
            }
            assertEquals(1, logs.size());
            assertEquals("2", logs.get(0).get("type"));
            assertEquals("-1", logs.get(0).get("user_id"));
            String content = logs.get(0).get("content");
            assertTrue(content, content.contains("java.lang.RuntimeException: boom in the game\n"));
            // once the server has it, the file is set aside under a dated name
            assertFalse(saved.exists());
            // Exactly one file may be left in the log folder: the renamed copy of the error log.
            String[] kept = saved.getParentFile().list();
            assertEquals(1, kept.length);
            assertTrue(kept[0], kept[0].endsWith("-log_error.log"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
