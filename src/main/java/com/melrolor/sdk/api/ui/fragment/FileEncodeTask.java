/*
 * Background task that uploads the existing files among the paths in its first array through
 * ApiService, one at a time, and joins the returned strings with "|". Paths with no file behind
 * them are skipped, and the first empty upload result stops the loop, so the task yields null even
 * when earlier files succeeded. The joined string or null is passed from onPostExecute to
 * postResult, and progress updates go to updateProgress.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.melrolor.sdk.api.network.ApiService;

import java.io.File;

public class FileEncodeTask extends AsyncTask<String[], Integer, String> {
    private Context context;

    @Override
    protected String doInBackground(String[]... values) {
        return uploadFiles(values);
    }

    @Override
    protected void onPostExecute(String result) {
        postResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    public FileEncodeTask(Context context) {
        this.context = context;
    }

    /**
     * Only values[0] is read. For two uploads returning a and b the buffer holds "a|b|", and the
     * trailing bar is cut to give "a|b"; when no file exists the buffer stays empty and null is
     * returned.
     */
    protected String uploadFiles(String[]... values) {
        String result = null;
        String[] files = values[0];
        StringBuffer buffer = new StringBuffer();
        for (String file : files) {
            File target = new File(file);
            if (!target.exists()) continue;
            String current = ApiService.API.uploadImage(context, target);
            if (TextUtils.isEmpty(current)) return result;
            else buffer.append(current).append("|");
        }
        if (buffer.length() > 0)
            result = buffer.toString().substring(0, buffer.toString().length() - 1);
        return result;
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
    }

    protected void postResult(String result) {
        super.onPostExecute(result);
    }
}
