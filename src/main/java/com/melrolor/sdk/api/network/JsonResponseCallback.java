package com.melrolor.sdk.api.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback of every ApiService request. The answer is the server's envelope
 * {"res_code", "err_msg", "data"}: res_code "0" runs parseData on the worker thread and then
 * onSuccess, any other res_code gives onJsonResult with the whole envelope, and a failed call or
 * an unreadable body gives onError. onFinish always comes last. All but parseData run on the main
 * thread.
 */
public abstract class JsonResponseCallback<T> implements Callback {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract T parseData(JSONObject json);

    protected abstract void onSuccess(T data);

    protected abstract void onJsonResult(JSONObject json);

    protected abstract void onError(String msg);

    protected abstract void onFinish();

    /**
     * Runs on the OkHttp thread; deliverError posts the message to the main thread.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        deliverError("网络连接失败，请检查网络后重试");
    }

    @Override
    public void onResponse(Call call, Response response) {
        onResponse(response);
    }

    protected void onResponse(Response response) {
        try {
            String body = response.body().string();
            if (!TextUtils.isEmpty(body)) {
                try {
                    final JSONObject json = new JSONObject(body);
                    // optString also turns a numeric 0 into "0", and gives "" when res_code is
                    // missing.
                    if ("0".equals(json.optString("res_code"))) {
                        T data = parseData(json);
                        // A null from parseData falls through to the generic error below.
                        if (data != null) {
                            deliverSuccess(data);
                            return;
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onJsonResult(json);
                                onFinish();
                            }
                        });
                        // Each delivered path returns, so exactly one result callback runs,
                        // followed by onFinish.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on an empty or non-JSON body, a read failure, or null data from parseData.
        deliverError("服务器返回数据异常，请重试");
    }

    protected void deliverSuccess(final T data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(data);
                onFinish();
            }
        });
    }

    protected void deliverError(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onError(msg);
                onFinish();
            }
        });
    }
}
