package com.melrolor.sdk.api.network.download;

import android.text.TextUtils;
import android.util.Log;

import com.melrolor.sdk.api.util.FileStorage;
import com.melrolor.sdk.api.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes one byte range of a ranged response into the shared file at start plus completed, so a
 * range that is resumed carries on where it stopped.
 */
public abstract class DownloadCallback implements Callback {
    private DownloadEntity entity;

    DownloadCallback(DownloadEntity entity) {
        this.entity = entity;
    }

    /**
     * A range whose request fails is reported as failed (onComplete with null). A request that
     * could not be made comes with a null call, and its caller reports that one itself.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        if (call != null) onComplete(null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        int unreportedBytes = 0;
        int reportedPercent = 1;
        InputStream stream = null;
        RandomAccessFile accessFile = null;
        try {
            if (entity == null || TextUtils.isEmpty(entity.getUrl())) {
                Log.e("DownloadRunnable", "下载出错----mEntity == null");
                return;
            }
            ResponseBody body = response.body();
            if (body == null) return;
            stream = body.byteStream();
            // A range that was finished before a stop has nothing left to fetch
            if (entity.getStart() + entity.getCompleted() > entity.getEnd()) {
                onComplete(entity.getFilePath());
                return;
            }
            // An error answer holds none of the range, and the mapping below needs the body's
            // length; either fails the range.
            if (!response.isSuccessful() || body.contentLength() < 0) {
                onComplete(null);
                return;
            }

            if (!TextUtils.isEmpty(entity.getFilePath())) {
                File file = new File(entity.getFilePath());
                accessFile = new RandomAccessFile(file, "rwd");
                FileChannel channel = accessFile.getChannel();
                accessFile.seek(entity.getStart() + entity.getCompleted());

                // The mapping is sized by the body length and not by the range, so the response
                // must hold only the bytes that are still missing. Mapping grows the file when it is
                // shorter; one range at a time, or a range mapped near the start could cut the file
                // back under a range mapped further on.
                MappedByteBuffer byteBuffer;
                synchronized (DownloadCallback.class) {
                    byteBuffer = channel.map(
                            FileChannel.MapMode.READ_WRITE,
                            entity.getStart() + entity.getCompleted(), body.contentLength());
                }

                byte[] bytes = new byte[1024 * 20];
                int read;
                long length = body.contentLength();
                while (((read = stream.read(bytes)) != -1)) {
                    byteBuffer.put(bytes, 0, read);
                    entity.setCompleted(entity.getCompleted() + read);
                    // Progress is saved after every chunk, so a cancel or crash can resume from
                    // completed.
                    FileStorage.saveTaskInfo(entity);
                    if ((call != null) && (call.isCanceled())) {
                        byteBuffer.flip();
                        Logger.logDebug("暂止了下载" + entity.toString());
                        return;
                    }
                    try {
                        // The percent uses completed over this body's length, so when resuming it
                        // can reach past 100.
                        String format = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format((float) entity.getCompleted() / length);
                        float progress = Float.parseFloat(format);
                        int percent = (int) (100 * progress);
                        // report only when the percentage grows, with the bytes read since the last report
                        if (percent > reportedPercent) {
                            unreportedBytes += read;
                            reportedPercent = percent;
                            onProgress(unreportedBytes, entity.getContentLength());
                            unreportedBytes = 0;
                        } else unreportedBytes += read;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // bytes read since the last report
                if (unreportedBytes > 0) onProgress(unreportedBytes, entity.getContentLength());
                byteBuffer.flip();
                Logger.logDebug("子线程下载完成" + entity.toString());
                // onComplete with the path only runs when the stream reaches its end; an
                // IOException reports the range as failed, a cancel returns without a report.
                onComplete(file.getPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            onComplete(null);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected abstract void onProgress(long current, long total);

    /** path is null when the range failed. */
    protected abstract void onComplete(String path);
}
