/*
 * Runs HTTP requests on a cached thread pool and hands each result back on the Android main
 * thread. request sends a GET through sendRequest. sendRequest opens the connection, adds the
 * headers, and writes a body only for a non-empty POST. It then copies the whole response into
 * memory with readBody before the connection is disconnected. dispatchResponse posts the status
 * code, header map and buffered body to the listener through the main-thread Handler, or -1 with
 * nulls when the request fails. The constructor also installs a process-wide cookie store, so
 * cookies set by one response go out with later requests.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 此类用于处理http请求
 */
public class HttpClient {
    private final Handler mainHandler;              // 回调需要在主线程中执行，需要获得主线程的Handler;
    private final ExecutorService executor;         // 根据需要创建新线程的线程池，但是在以前构造的线程可用时将重用它们;

    /**
     * 构造函数
     */
    public HttpClient() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newCachedThreadPool();

        //cookie管理，Http自动维护
        CookieManager cookieManager = new CookieManager();
        // Only cookies whose domain matches the responding host are kept.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        // The default handler is global to the process, and HttpURLConnection reads and writes
        // cookies through it. Each new HttpClient replaces the store installed by the previous
        // instance.
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * 发送http请求
     *
     * @param address  接口地址
     * @param headers  请求头
     * @param listener 请求的回调，只收到本次请求的响应；失败时收到-1
     */
    public void request(String address, Map<String, List<String>> headers, ResponseListener listener) {
        sendRequest("GET", address, headers, null, listener);
    }

    /**
     * 接口请求
     *
     * @param method 请求方式
     * @param url 请求地址
     * @param requestHeaders 需要设置的请求头参数
     * @param body 参数包信息
     * @param listener 本次请求的回调，为null时忽略
     */
    private void sendRequest(final String method, final String url, final Map<String, List<String>> requestHeaders, final byte[] body,
                             final ResponseListener listener) {
        // The call returns at once; the connection work and any exception handling happen on a
        // pool thread.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // Both waits are 10 seconds; a timeout surfaces as an IOException and is
                    // reported to the listener as -1.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);

                    if (requestHeaders != null) {
                        for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
                            // addRequestProperty appends rather than replaces, so a key with a
                            // list of two values sends that header twice.
                            for (int i = 0; i < entry.getValue().size(); i++) {
                                connection.addRequestProperty(entry.getKey(), entry.getValue().get(i));
                            }
                        }
                    }

                    // A GET, or a POST with a null or empty body, sends no request body.
                    if (method.equals("POST") && body != null && body.length != 0) {
                        connection.setDoOutput(true);
                        OutputStream os = connection.getOutputStream();
                        os.write(body);
                        os.flush();
                        os.close();
                    }

                    // Only 200 reads the normal stream. Any other code reads the error stream,
                    // which may be null when the server sent no body, and readBody then yields
                    // null.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        dispatchResponse(connection.getResponseCode(), connection.getHeaderFields(), readBody(connection.getInputStream()), listener);
                    } else {
                        dispatchResponse(connection.getResponseCode(), connection.getHeaderFields(), readBody(connection.getErrorStream()), listener);
                    }
                } catch (ProtocolException pe) {
                    pe.printStackTrace();
                    dispatchResponse(-1, null, null, listener);
                } catch (MalformedURLException me) {
                    me.printStackTrace();
                    dispatchResponse(-1, null, null, listener);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    dispatchResponse(-1, null, null, listener);
                } catch (SecurityException se) {
                    se.printStackTrace();
                    dispatchResponse(-1, null, null, listener);
                } finally {
                    if (connection != null) {
                        // Disconnecting here does not lose the response, because readBody has
                        // already copied the body into memory.
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * 在工作线程中读完响应体（连接随后断开），没有响应体时为null
     */
    private static InputStream readBody(InputStream stream) throws IOException {
        // A missing error stream gives the listener a null stream instead of an exception.
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads chunks of up to 4096 bytes until end of stream; a 10000-byte body takes reads of
        // 4096, 4096 and 1808.
        while ((n = stream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        stream.close();
        // The in-memory copy stays readable after the connection closes, when the callback later
        // runs on the main thread.
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * 在主线程中将服务器响应的数据与响应码交给本次请求的回调
     */
    private void dispatchResponse(final int statusCode, final Map<String, List<String>> headers, final InputStream stream,
                                  final ResponseListener listener) {
        // Without a listener the result is dropped, although the request has already run.
        if (listener == null) {
            return;
        }
        // Posting to the main looper makes onResponse run on the UI thread; the pool thread does
        // not wait for it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(statusCode, headers, stream);
            }
        });
    }
}
