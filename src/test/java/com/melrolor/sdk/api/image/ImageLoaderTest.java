/*
 * Checks the disk cache of ImageLoader.DISK against the requests counted by StandInServer. A first
 * load fills an ImageView later, through the main looper, and later loads of the same URL are
 * served at once from disk. A view reused for a cached URL must keep that picture when its earlier
 * download finishes. DISK is shared by the whole process, so each test clears and reopens its
 * cache around its work, and waitForPicture drives the main looper until a drawable lands.
 */
package com.melrolor.sdk.api.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
            // Right after loadInto the view is still empty: the cache was just cleared, so this
            // load goes to the server and its result arrives through the main looper.
            assertNull(first.getDrawable());
            waitForPicture(first);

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
        // Clearing before the asserts does not matter here: loadInto has already set the drawable
        // from the reopened files, and the count stays at the one request from the first load.
        ImageLoader.DISK.clearCache();
        assertNotNull(third.getDrawable());
        assertEquals(1, server.requests("/img/icon/cached.png").size());
    }

    @Test
    public void aRecycledViewKeepsTheCachedPictureAndWithoutACacheTheDownloadIsShown() throws Exception {
        StandInServer server = StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        String cached = "https://img.gamesdk.example/icon/row1.png";
        String late = "https://img.gamesdk.example/icon/row2.png";
        ImageLoader.DISK.clearCache();
        ImageLoader.DISK.initCache(app);
        try {
            ImageView other = new ImageView(app);
            ImageLoader.DISK.loadInto(other, cached, 0);
            waitForPicture(other);

            // a row starts a download, is recycled for a cached picture, and the late download must not replace it
            ImageView row = new ImageView(app);
            ImageLoader.DISK.loadInto(row, late, 0);
            ImageLoader.DISK.loadInto(row, cached, 0);
            Drawable shown = row.getDrawable();
            assertNotNull(shown);
            // Waits up to about 5 s (500 × 10 ms) for the late download to reach the server. It
            // then idles the main looper for another second, so that download's result has time to
            // be delivered before the drawable is compared.
            for (int i = 0; i < 500 && server.requests("/img/icon/row2.png").isEmpty(); i++) Thread.sleep(10);
            for (int i = 0; i < 100; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // assertSame, not just non-null: the row must still hold the very drawable that the
            // cached load set.
            assertSame(shown, row.getDrawable());
        } finally {
            ImageLoader.DISK.clearCache();
        }
        // with the cache closed the picture is decoded from the download itself
        ImageView uncached = new ImageView(app);
        ImageLoader.DISK.loadInto(uncached, "https://img.gamesdk.example/icon/nocache.png", 0);
        waitForPicture(uncached);
    }

    private static void waitForPicture(ImageView view) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s, stopping as soon
        // as a drawable is set; the assert after the loop fails if none came.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
    }
}
