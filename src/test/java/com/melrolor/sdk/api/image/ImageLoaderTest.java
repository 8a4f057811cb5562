package com.melrolor.sdk.api.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.melrolor.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {

    @Test
    public void secondLoadIsServedFromTheDiskCache() throws Exception {
        StandInServer server = StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        String url = "https://img.gamesdk.example/icon/cached.png";
        // the loader is one for the process: start from this test's cache directory
        ImageLoader.DISK.clearCache();
        ImageLoader.DISK.initCache(app);
        try {
            ImageView first = new ImageView(app);
            ImageLoader.DISK.loadInto(first, url, 0);
            assertNull(first.getDrawable());
            for (int i = 0; i < 500 && first.getDrawable() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(first.getDrawable());

            // the second view gets the picture at once, without asking the server again
            ImageView second = new ImageView(app);
            ImageLoader.DISK.loadCircularInto(second, url, 0, true);
            assertNotNull(second.getDrawable());
            assertEquals(1, server.requests("/img/icon/cached.png").size());
        } finally {
            ImageLoader.DISK.clearCache();
        }
        // a closed cache is opened again from the same files
        ImageLoader.DISK.initCache(app);
        ImageView third = new ImageView(app);
        ImageLoader.DISK.loadInto(third, url, 0);
        ImageLoader.DISK.clearCache();
        assertNotNull(third.getDrawable());
        assertEquals(1, server.requests("/img/icon/cached.png").size());
    }
}
