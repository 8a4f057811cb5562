/*
 * Runs app downloads one at a time as an Android service, and also starts a log upload on request.
 * Each start intent either toggles the running download, queues or unqueues another one, or starts
 * one through a MultiThreadDownloader that reports back through the DownloadListener methods.
 * Those callbacks only post messages. The handler turns the messages into state broadcasts, checks
 * and installs a finished file, then clears the task and starts the next queued model. The service
 * stops itself once nothing is queued and no log upload is running.
 */
package com.melrolor.sdk.api.network.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.ApkUtil;
import com.melrolor.sdk.api.util.FileStorage;
import com.melrolor.sdk.api.util.Logger;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class DownloadService extends Service implements DownloadListener, Runnable {
    /**
     * Models waiting behind the running task, started first in first out by startNext.
     */
    private ArrayList<DownloadModel> pending = new ArrayList<>();

    private MultiThreadDownloader task;
    /**
     * True from a download's start until reset; startNext and run read it to decide whether
     * another download may start or the service may stop.
     */
    private boolean busy;
    /**
     * Volatile because run clears it on its own thread while other code reads it.
     */
    private volatile boolean logging;
    
    // what: 1 = progress, 2 = finished file, 3 = error
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after reset has cleared the task are dropped.
            if (task == null || msg.obj == null) return;
            if (msg.what == 1) {
                DownloadService.this.broadcastState(3,task.getModel().getDownloadUrl(),(int)msg.obj);
            } else if (msg.what == 2) {
                File file = (File) msg.obj;
                // A file that fails the check is deleted and reported as an error, then the next
                // queued download starts.
                if (!ApkUtil.isApkValid(getApplicationContext(),file)){
                    file.delete();
                    DownloadService.this.broadcastState(6,task.getModel().getDownloadUrl(),0);
                    reset();
                    startNext();
                }else {
                    // Each broadcast reads the URL from task, so it has to come before reset
                    // clears it; startNext runs before installApk so the queue keeps moving.
                    FileStorage.deleteTask(task.getModel().getDownloadUrl());
                    DownloadService.this.broadcastState(5,task.getModel().getDownloadUrl(),100);
                    reset();
                    startNext();
                    ApkUtil.installApk(getApplicationContext(),file);
                }
            } else if (msg.what == 3){
                // The URL travels in the message because the task may already be gone by the time
                // the message is handled.
                String url = (String) msg.obj;
                DownloadService.this.broadcastState(6,url,0);
                reset();
                startNext();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int type = intent.getIntExtra("SERVICE_TYPE",0);
            // type 2 starts the log saving thread instead of a download
            if (type == 2) {
                // A second request while a log upload is running starts no extra thread.
                if (!logging) {
                    logging = true;
                    new Thread(this).start();
                }
                return super.onStartCommand(intent, flags, startId);
            }
            DownloadModel model = intent.getParcelableExtra("DOWNLOAD_MODEL");
            if (model == null || TextUtils.isEmpty(model.getDownloadUrl())) return super.onStartCommand(intent, flags, startId);
            startDownload(model);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Drops queued messages so no state broadcast or install follows destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onComplete(File file) {
        if (task == null) return;
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.obj = file;
        handler.sendMessage(msg);
    }

    @Override
    public void onError(String error) {
        // Reads the field once so the null check and the URL use the same task.
        MultiThreadDownloader current = task;
        if (current == null) return;
        Message msg = handler.obtainMessage();
        msg.what = 3;
        msg.obj = current.getModel().getDownloadUrl();
        handler.sendMessage(msg);
    }

    @Override
    public void onProgress(long current, long total) {
        if (task == null) return;
        try {
            // The ratio is rounded to two places before scaling, so 1234 of 5000 gives 0.25 and 25
            // percent; written with a point whatever the device's locale, as parseFloat reads it.
            String format = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format((float) current / total);
            float progress = Float.parseFloat(format);
            int percent = (int) (100 * progress);

            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = percent;
            handler.sendMessage(msg);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * A start intent for the running URL acts as a pause; for a queued URL it unqueues that model
     * and reports it paused; for any other URL it queues the model. A task starts only when
     * nothing is running.
     */
    private synchronized void startDownload(DownloadModel model) {
        if (busy && task!= null) {
            if (model.getDownloadUrl().equals(task.getModel().getDownloadUrl())) {
                cancelDownload(model.getDownloadUrl());
            }else {
                if (removePending(model.getDownloadUrl())){
                    broadcastState(4, model.getDownloadUrl(),0);
                } else {
                    pending.add(model);
                    broadcastState(1, model.getDownloadUrl(), 0);
                }
            }
        } else {
            busy = true;
            broadcastState(2, model.getDownloadUrl(), 0);
            task = new MultiThreadDownloader(model, this);
            task.start();
        }
    }

    private void cancelDownload(String url) {
        if (task != null){
            task.cancel();
            broadcastState(4, url, 0);
            reset();
        }
        // Runs even with no task, so a cancel either starts the next queued model or stops the
        // service.
        startNext();
    }

    private void reset(){
        task = null;
        busy = false;
    }
    
    private void startNext(){
        // With a download still running, nothing starts here; the queue head is removed only after
        // startDownload has taken it, and with busy false that call never touches pending.
        if (pending.size() > 0) {
            if (!busy){
                startDownload(pending.get(0));
                pending.remove(0);
            }
        } else {
            if (!logging){
                stopSelf();
            }
        }
    }

    /**
     * Removes only the first match and returns at once, which also keeps the for-each iterator
     * from failing after the list has changed.
     */
    private boolean removePending(String url){
        for (DownloadModel model: pending){
            if (model.getDownloadUrl().equals(url)){
                pending.remove(model);
                return true;
            }
        }
        return false;
    }

    // state: 1 queued, 2 started, 3 progress, 4 paused, 5 finished, 6 error
    private void broadcastState(int state, String url, int progress) {
        Intent intent = new Intent();
        intent.putExtra("KEY_DOWNLOAD_TYPE", state);
        intent.putExtra("KEY_DOWNLOAD_URL", url);
        intent.putExtra("KEY_DOWNLOAD_PROGRESS", progress);
        intent.setAction("com.melrolor.sdk.api.ui.fragment.DownloadReceiver");
        sendBroadcast(intent);
    }

    @Override
    public void run() {
        // Runs on its own thread; the service stops here only if no download is running, otherwise
        // startNext stops it later.
        Logger.uploadLogs(getApplicationContext());
        logging = false;
        if (!busy) {
            Logger.logDebug("------停止了保存日志-------");
            stopSelf();
        }
    }
}
