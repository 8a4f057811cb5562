/*
 * Holds one shared OkHttp client, as a single-constant enum, for whole-file requests and for
 * asynchronous byte-range requests.
 */
package com.melrolor.sdk.api.network.download;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public enum OkHttpEngine {
    OKHTTP;

    private OkHttpClient client;

    OkHttpEngine() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // 6 * 10000 ms is 60 seconds, used for each of the three timeouts.
        builder.readTimeout(6 * 10000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(6 * 10000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(6 * 10000, TimeUnit.MILLISECONDS);
        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        client = builder.build();
    }

    /**
     * Blocks the calling thread until the response arrives; the caller must close the response.
     */
    public Response execute(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        return client.newCall(request).execute();
    }

    public Call enqueueRange(String url, long start, long end, Callback callback) {
        Call call = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Range", "bytes=" + start + "-" + end)
                    .build();
            call = client.newCall(request);
            call.enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            // When the request can't be built or enqueued, such as with a malformed URL, the
            // callback gets a null call and the method returns null.
            callback.onFailure(null, null);
        }
        return call;
    }
}
