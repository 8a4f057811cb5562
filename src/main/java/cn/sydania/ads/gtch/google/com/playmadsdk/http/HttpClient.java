package cn.sydania.ads.gtch.google.com.playmadsdk.http;

import android.os.Handler;
import android.os.Looper;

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
import java.util.Collection;
import java.util.HashSet;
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
    private final Collection<ResponseListener> listeners;  // ResponseListener的集合;

    /**
     * 构造函数
     */
    public HttpClient() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newCachedThreadPool();
        this.listeners = new HashSet<>();

        //cookie管理，Http自动维护
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * 发送http请求
     *
     * @param address  接口地址
     * @param headers  请求头
     * @param listener 请求的回调
     */
    public void request(String address, Map<String, List<String>> headers, ResponseListener listener) {
        addListener(listener);
        sendRequest("GET", address, headers, null);
    }

    /**
     * 注册监听
     *
     * @param l 需要注册的回调，为null时忽略
     */
    private void addListener(ResponseListener l) {
        if (l != null) {
            synchronized (listeners) {
                listeners.add(l);
            }
        }
    }

    /**
     * 接口请求
     *
     * @param method 请求方式
     * @param url 请求地址
     * @param requestHeaders 需要设置的请求头参数
     * @param body 参数包信息
     */
    private void sendRequest(final String method, final String url, final Map<String, List<String>> requestHeaders, final byte[] body) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);

                    if (requestHeaders != null) {
                        for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
                            for (int i = 0; i < entry.getValue().size(); i++) {
                                connection.addRequestProperty(entry.getKey(), entry.getValue().get(i));
                            }
                        }
                    }

                    if (method.equals("POST") && body != null && body.length != 0) {
                        connection.setDoOutput(true);
                        OutputStream os = connection.getOutputStream();
                        os.write(body);
                        os.flush();
                        os.close();
                    }

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        dispatchResponse(connection.getResponseCode(), connection.getHeaderFields(), connection.getInputStream());
                    } else {
                        dispatchResponse(connection.getResponseCode(), connection.getHeaderFields(), connection.getErrorStream());
                    }
                } catch (ProtocolException pe) {
                    pe.printStackTrace();
                } catch (MalformedURLException me) {
                    me.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                } catch (SecurityException se) {
                    se.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * 在主线程中将服务器响应的数据与响应码分发给所有回调
     */
    private void dispatchResponse(final int statusCode, final Map<String, List<String>> headers, final InputStream stream) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ResponseListener listener : listeners.toArray(new ResponseListener[0])) {
                    listener.onResponse(statusCode, headers, stream);
                }
            }
        });
    }
}
