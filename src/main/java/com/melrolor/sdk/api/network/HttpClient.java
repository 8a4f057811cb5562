package com.melrolor.sdk.api.network;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Synchronous JSON post for the crash and log upload, which already run on their own threads.
 */
public class HttpClient {

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * One shared client so connections are pooled; connect, read and write each wait at most 30
     * seconds.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Posts params as JSON and returns the answer as JSON, or null when the call or the body
     * fails.
     */
    public static JSONObject post(String url, JSONObject params) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(jsonMediaType, params.toString())).build();
        // Blocks the calling thread; try-with-resources closes the response. Any status with a
        // JSON body is parsed and returned; everything else gives null.
        try (Response response = httpClient.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
