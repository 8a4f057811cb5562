/*
 * Loads images from URLs into ImageViews or callbacks, optionally cropped to a circle, through one
 * disk cache held by the single enum constant DISK. initCache must run first. Without it, or after
 * clearCache, every load downloads and decodes straight from the network response and nothing is
 * cached. A lookup first decodes the md5-keyed cache entry on the caller's thread. On a miss, an
 * AsyncTask on the thread pool downloads through ApiService, streams the body into a new cache
 * entry, decodes it back from disk, and delivers the bitmap in onPostExecute.
 */
package com.melrolor.sdk.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.util.ApkUtil;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.FileStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

/**
 * A single-constant enum, so all callers share one instance and its diskCache field.
 */
public enum ImageLoader {
    DISK;

    /**
     * Null until initCache succeeds and again after clearCache; each use also checks isClosed
     * before touching it.
     */
    private DiskCache diskCache;

    /**
     * Opens the cache only while the field is null, so repeated calls keep the existing cache; the
     * last argument is 50 MiB, i.e. 52,428,800 bytes.
     */
    public void initCache(Context context) {
        try {
            if (diskCache == null) {
                diskCache = DiskCache.open(FileStorage.getCacheSubDir(context, "image"), ApkUtil.getVersionCode(context), 1, 50 * 1024 * 1024);
            }
        } catch (IOException e) {
            // On failure the field stays null and loads fall back to decoding without caching.
            e.printStackTrace();
        }
    }

    public void loadInto(final ImageView view, final String url, final int placeholderRes) {
        loadCircularInto(view, url, placeholderRes, false);
    }

    /**
     * A null view is ignored. An empty url shows the placeholder, where 0 means no placeholder.
     * Otherwise the view shows a cached bitmap at once, or is updated later from a background
     * download.
     */
    public void loadCircularInto(final ImageView view, final String url, final int placeholderRes, final boolean isCircular) {
        try {
            if (view == null) {
                return;
            }

            if (TextUtils.isEmpty(url)) {
                if (placeholderRes != 0) {
                    view.setImageResource(placeholderRes);
                }
                return;
            }

            // the tag lets a recycled view ignore results for an older url; a disk hit is decoded
            // synchronously on the calling thread
            view.setTag(url);
            Bitmap cachedBitmap = getCachedBitmap(url);

            if (cachedBitmap != null) {
                if (isCircular) {
                    view.setImageBitmap(toCircle(cachedBitmap));
                } else {
                    view.setImageBitmap(cachedBitmap);
                }
                return;
            }

            // Runs on THREAD_POOL_EXECUTOR, so several downloads can proceed in parallel; the url
            // arrives as params[0].
            new AsyncTask<String, Object, Bitmap>() {

                @Override
                protected Bitmap doInBackground(String... params) {
                    InputStream bodyStream = null;
                    BufferedInputStream inputStream = null;
                    BufferedOutputStream outputStream = null;
                    DiskCache.Editor edit = null;
                    Bitmap bitmap = null;
                    try {
                        // A blocking request, allowed here because doInBackground runs off the
                        // main thread.
                        okhttp3.Response response = ApiService.API.executeGet(params[0]);
                        ResponseBody body = response.body();
                        // A missing body yields a null bitmap, which onPostExecute turns into the
                        // placeholder.
                        if (body == null) {
                            return null;
                        }
                        bodyStream = body.byteStream();

                        // write the downloaded bytes into the disk cache, then decode from there
                        if (diskCache != null && !diskCache.isClosed()) {
                            // Cache keys are the md5 of the url. A null editor skips caching.
                            edit = diskCache.edit(CommonUtils.md5(params[0]));

                            if (edit != null) {
                                inputStream = new BufferedInputStream(bodyStream);
                                outputStream = new BufferedOutputStream(edit.newStream(0));
                                // Copies at most 10,240 bytes per read. For example, a 25,000-byte
                                // body takes at least three reads, such as 10,240, 10,240 and
                                // 4,520.
                                byte[] b = new byte[10240];
                                int length;
                                while ((length = inputStream.read(b)) != -1) {
                                    outputStream.write(b, 0, length);
                                }
                                outputStream.flush();
                                // Commits only after flushing the buffered writer, so the entry
                                // holds every downloaded byte.
                                edit.commit();
                            }
                        }

                        if (edit != null) {
                            // the response stream was consumed while writing the cache entry
                            bitmap = getCachedBitmap(params[0]);
                        } else {
                            // Reached when the cache is missing or closed, or when no editor was
                            // returned; the image is then decoded directly from the unread
                            // response stream and not stored.
                            bitmap = BitmapFactory.decodeStream(bodyStream, null, decodeOptions());
                        }
                    } catch (IOException e) {
                        // Aborts the open edit so a partially written entry is not kept; bitmap
                        // stays null.
                        e.printStackTrace();
                        try {
                            if (edit != null) {
                                edit.abort();
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    } finally {
                        // Each close has its own try, so one failing close does not skip the
                        // others.
                        if (bodyStream != null) {
                            try {
                                bodyStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Null here means the body was missing, the download failed, or decoding
                    // failed.
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs on the main thread, so the view may be touched here.
                    super.onPostExecute(bitmap);
                    // Only the url that most recently set the tag may update the view. Each load
                    // sets the tag, so the cast and the equals call have a value here.
                    if (((String) view.getTag()).equals(url)) {
                        // A failed load shows the placeholder only when one was given.
                        if (bitmap == null) {
                            if (placeholderRes != 0) {
                                view.setImageResource(placeholderRes);
                            }
                        } else {
                            if (isCircular) {
                                view.setImageBitmap(toCircle(bitmap));
                            } else {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            // Swallows setup errors; the view keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    /**
     * Calls back synchronously on the caller's thread for an empty url or a cache hit. Otherwise
     * it calls back later on the main thread from onPostExecute. No view tag is involved, so every
     * started load reports its own result.
     */
    public void loadWithCallback(final String url, final ImageCallback callback) {
        try {
            if (TextUtils.isEmpty(url)) {
                callback.onFailure();
                return;
            }
            Bitmap cachedBitmap = getCachedBitmap(url);

            if (cachedBitmap != null) {
                callback.onSuccess(cachedBitmap);
                return;
            }

            // Uses the same download, cache-write and decode-back steps as loadCircularInto.
            new AsyncTask<String, Object, Bitmap>() {

                @Override
                protected Bitmap doInBackground(String... params) {
                    InputStream bodyStream = null;
                    BufferedInputStream inputStream = null;
                    BufferedOutputStream outputStream = null;
                    DiskCache.Editor edit = null;
                    Bitmap bitmap = null;
                    try {
                        okhttp3.Response response = ApiService.API.executeGet(params[0]);
                        ResponseBody body = response.body();
                        if (body == null) {
                            return null;
                        }
                        bodyStream = body.byteStream();

                        if (diskCache != null && !diskCache.isClosed()) {
                            edit = diskCache.edit(CommonUtils.md5(params[0]));

                            if (edit != null) {
                                inputStream = new BufferedInputStream(bodyStream);
                                outputStream = new BufferedOutputStream(edit.newStream(0));
                                byte[] b = new byte[10240];
                                int length;
                                while ((length = inputStream.read(b)) != -1) {
                                    outputStream.write(b, 0, length);
                                }
                                outputStream.flush();
                                edit.commit();
                            }
                        }

                        if (edit != null) {
                            // the response stream was consumed while writing the cache entry
                            bitmap = getCachedBitmap(params[0]);
                        } else {
                            // Reached without a usable cache editor, so this image is decoded from
                            // the network and never stored.
                            bitmap = BitmapFactory.decodeStream(bodyStream, null, decodeOptions());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            if (edit != null) {
                                edit.abort();
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    } finally {
                        if (bodyStream != null) {
                            try {
                                bodyStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (bitmap == null) {
                        // Reports a missing body, an I/O error or an undecodable image alike, with
                        // no cause given.
                        callback.onFailure();
                    } else {
                        callback.onSuccess(bitmap);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            e.printStackTrace();
            // Reports any setup exception as a failure, so the caller still hears back.
            callback.onFailure();
        }
    }

    // crops the centre square of the bitmap and draws it as a circle
    private Bitmap toCircle(Bitmap src) {
        // Example: a 300x200 source gives ls = 200 and a crop at x = (300-200)/2 = 50, y = 0. The
        // 200x200 square is then drawn as a circle of radius 100 centred at (100, 100).
        int ls = Math.min(src.getWidth(), src.getHeight());
        Bitmap squre = Bitmap.createBitmap(src, (src.getWidth() - ls) / 2, (src.getHeight() - ls) / 2, ls, ls);
        // ARGB_8888 keeps an alpha channel, so pixels outside the circle stay transparent.
        Bitmap output = Bitmap.createBitmap(ls, ls, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        // The shader paints the square from the canvas origin, and the square has the same size as
        // output, so the circle samples the cropped image one to one.
        paint.setShader(new BitmapShader(squre, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawCircle(ls / 2f, ls / 2f, ls / 2f, paint);

        return output;
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4, with no alpha. A 1000x1000 image then takes
     * about 2,000,000 bytes rather than 4,000,000. inScaled = false keeps the decoded size
     * independent of screen density.
     */
    private BitmapFactory.Options decodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inScaled = false;
        return options;
    }

    /**
     * Returns null when the cache is absent or closed, the md5 key has no entry, or reading or
     * decoding fails; all errors are swallowed.
     */
    private Bitmap getCachedBitmap(String url) {
        Bitmap bitmap = null;
        DiskCache.Snapshot snapshot = null;
        FileInputStream inputStream = null;
        if (diskCache != null && !diskCache.isClosed()) {
            try {
                snapshot = diskCache.get(CommonUtils.md5(url));
                if (snapshot != null) {
                    // The cast requires the entry stream to be a FileInputStream. Any other type
                    // throws here, is caught below, and the method returns null.
                    inputStream = (FileInputStream) snapshot.getStream(0);
                    FileDescriptor fd = inputStream.getFD();
                    if (fd != null) {
                        // Decodes straight from the open file descriptor rather than copying the
                        // bytes through a stream.
                        bitmap = BitmapFactory.decodeFileDescriptor(fd, null, decodeOptions());
                    }
                } else {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (snapshot != null) {
                        // The snapshot is released in finally even when decoding threw.
                        snapshot.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Flushes and closes the cache, each step in its own try so a failed flush still attempts the
     * close. Later loads skip the cache until initCache runs again.
     */
    public void clearCache() {
        if (diskCache != null && !diskCache.isClosed()) {
            try {
                diskCache.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                diskCache.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared even if closing failed, so the next initCache opens a fresh cache instead of
        // keeping this one.
        diskCache = null;
    }
}
