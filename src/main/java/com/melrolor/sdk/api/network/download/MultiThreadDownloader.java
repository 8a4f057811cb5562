/*
 * Downloads one URL to a local file as three byte ranges fetched at the same time, and resumes
 * from saved segment records when the partly written file is still there. start fetches the total
 * length on a background task, then prepareSegments either restarts the saved segments or splits
 * the length into three new ones and records them through FileStorage. startSegment enqueues one
 * ranged request per segment. The segment callbacks share the byte and completion counters, the
 * running flag and the listener, which is set to null after an error so later callbacks return
 * early. The listener hears progress as bytes so far against the total, and hears completion once
 * all three segments have finished.
 */
package com.melrolor.sdk.api.network.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melrolor.sdk.api.util.FileStorage;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支持多线程和断点续传的下载器
 * 默认线程数是3，切片算法是将总长度平均分成3份
 */
public class MultiThreadDownloader {
    private DownloadModel model;
    private DownloadListener callback;
    /**
     * Holds the calls for the segments now running, so cancel can stop them all; cancel also
     * empties it.
     */
    private ArrayList<Call> activeCalls = new ArrayList<>(3);
    /**
     * Set from the length request before any segment starts, and passed with every progress
     * report.
     */
    private long totalLength;
    //分片下载完成个数，3个片下载完成之后即表示下载完成 (counted from the three segment threads)
    private AtomicInteger finishedSegments = new AtomicInteger();
    //已下载的总长度 (added to from the three segment threads)
    private AtomicLong downloadedBytes = new AtomicLong();
    /**
     * Set by start and cleared by cancel. It is checked before segments start and in every segment
     * callback, so after a cancel no progress, completion or error from a late segment reaches the
     * listener.
     */
    private boolean running;

    public MultiThreadDownloader(DownloadModel model, DownloadListener callback) {
        this.model = model;
        this.callback = callback;
    }

    public DownloadModel getModel() {
        return model;
    }

    /**
     * 开启下载
     */
    public void start() {
        // With no listener nothing is done. A null model reports one error with no cause and drops
        // the listener, so later calls on this object return here.
        if (callback == null)
            return;
        if (model == null) {
            callback.onError(null);
            callback = null;
            return;
        }
        // Set before the length request, so a cancel that comes while it runs keeps
        // prepareSegments from running.
        running = true;
        //获取文件总大小
        new AsyncTask<String, Integer, Long>() {

            @Override
            protected Long doInBackground(String... params) {
                // Runs on a background thread and requests the whole URL only to read its content
                // length; the body is closed unread. It returns null when the request throws or
                // there is no body.
                Long length = null;
                //使用同步方式请求
                try {
                    Response response = OkHttpEngine.OKHTTP.execute(params[0]);
                    ResponseBody body = response.body();
                    if (body != null) {
                        long l = body.contentLength();
                        body.close();
                        // A negative content length means the size is unknown, which is treated as
                        // an error because ranges cannot be split without it; so is an error answer,
                        // whose length is not the file's.
                        if (l > -1 && response.isSuccessful())
                            length = l;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return length;
            }

            @Override
            protected void onPostExecute(Long aLong) {
                // AsyncTask runs this on the main thread once the length request returns.
                onContentLength(aLong);
            }

            protected void onContentLength(Long aLong) {
                super.onPostExecute(aLong);
                if (callback == null) {
                    return;
                }
                // A null length reports one error and drops the listener. Otherwise segments start
                // only if no cancel came while the request was in flight.
                if (aLong == null) {
                    callback.onError(null);
                    callback = null;
                } else {
                    totalLength = aLong;
                    if (running)
                        prepareSegments();
                }
            }
        }.execute(model.getDownloadUrl());
    }

    /**
     * 取消下载
     */
    public void cancel() {
        running = false;
        if (activeCalls != null) {
            for (Call call : activeCalls) {
                if (call != null)
                    call.cancel();
            }
            activeCalls.clear();
            Log.d("d", "调用了停止下载---");
        }
    }

    public void prepareSegments() {
        // Resets the completion count, so this run needs three fresh segment completions.
        finishedSegments.set(0);
        //获取任务信息,本地文件不存在时移除
        ArrayList<DownloadEntity> list = FileStorage.loadTaskList(model.getDownloadUrl());
        // A saved task list is reused only while the partly written file exists: each saved
        // segment's completed bytes are added to the running total, and the segment resumes from
        // there. Without the file the saved record is deleted and the download starts over.
        if (list != null) {
            File file = new File(model.getFilePath());
            if (file.exists()) {
                for (int i = 0; i < list.size(); i++) {
                    downloadedBytes.addAndGet(list.get(i).getCompleted());
                    startSegment(list.get(i));
                }
                return;
            } else {
                FileStorage.deleteTask(model.getDownloadUrl());
            }
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Splits the length into three ranges of avg bytes, and the last range runs to the end
            // to take the remainder; for example, totalLength 10 gives avg 3 and the ranges 0-2,
            // 3-5 and 6-9.
            long avg = totalLength / 3;
            long rangeStart = i * avg;
            long rangeEnd = rangeStart + avg - 1;
            if (i == 2) {
                rangeEnd = totalLength - 1;
            }
            // Each new segment starts with 0 bytes completed.
            DownloadEntity entity = new DownloadEntity(model.getFilePath(), model.getDownloadUrl(),
                    rangeStart, rangeEnd, i, 0, totalLength);
            try {
                // Each segment's info is saved on its own. The list written under the URL records
                // each segment's index and saved file path, and it lists only the segments whose
                // info was saved, though all three are started.
                File file = FileStorage.saveTaskInfo(entity);
                if (file != null) {
                    JSONObject object = new JSONObject();
                    object.put("threadId", i);
                    object.put("file", file.getPath());
                    array.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startSegment(entity);
        }
        // The list is written only after all three segments have been enqueued.
        FileStorage.saveTaskList(model.getDownloadUrl(), array);
    }

    /**
     * Synchronized with the segment callbacks, so the listener is checked and cleared under one
     * lock.
     */
    private synchronized void startSegment(DownloadEntity entity) {
        if (callback == null)
            return;
        try {
            // Reports the bytes already held before the request goes out, so a resumed download
            // shows its earlier progress at once.
            callback.onProgress(downloadedBytes.get(), totalLength);
            // The request begins at start plus completed bytes, so a resumed segment fetches only
            // the part it lacks, up to its end.
            Call call = OkHttpEngine.OKHTTP.enqueueRange(entity.getUrl(),
                    entity.getStart() + entity.getCompleted(),
                    entity.getEnd(),
                    new DownloadCallback(entity) {
                        @Override
                        protected void onProgress(long delta, long total) {
                            // Segments start and their threads check and clear callback under this
                            // object's lock, so a failing segment cannot clear it between another's
                            // check and call, nor report a second error.
                            synchronized (MultiThreadDownloader.this) {
                                if (callback == null || !running)
                                    return;
                                // Each delta is added to the shared total, so the listener sees
                                // the sum of all three segments.
                                callback.onProgress(downloadedBytes.addAndGet(delta), total);
                            }
                        }

                        @Override
                        protected void onComplete(String path) {
                            synchronized (MultiThreadDownloader.this) {
                                if (callback == null || !running)
                                    return;
                                // An empty path means this segment failed: every call is cancelled
                                // and one error is reported, and the cleared listener then stops
                                // the other segments' callbacks.
                                if (TextUtils.isEmpty(path)) {
                                    MultiThreadDownloader.this.cancel();
                                    callback.onError(null);
                                    callback = null;
                                    return;
                                }
                                // Only the third completion goes on; the first two get counts 1
                                // and 2 and return.
                                if (finishedSegments.incrementAndGet() != 3)
                                    return;
                                // Success needs the file at the path given by the last segment to
                                // finish to exist.
                                File file = new File(path);
                                if (file.exists()) {
                                    callback.onComplete(file);
                                } else {
                                    callback.onError(null);
                                    callback = null;
                                }
                            }
                        }
                    });
            // If no call could be made, or enqueueing throws, all running calls are cancelled, one
            // error is reported and the listener is dropped, so segments not yet started return at
            // once.
            if (call == null) {
                cancel();
                callback.onError(null);
                callback = null;
            } else {
                activeCalls.add(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancel();
            callback.onError(null);
            callback = null;
        }

    }


}
