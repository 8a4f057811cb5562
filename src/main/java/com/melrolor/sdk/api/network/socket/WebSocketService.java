/*
 * Keeps one WebSocket open to a fixed URL from service creation until unbind, and hands each
 * incoming message to a Handler. onCreate connects, which opens the socket and starts a heartbeat
 * timer. The listener sends "1" once the socket opens and posts every message it receives to the
 * Handler. The Handler either asks ApiService to connect customer service for a given cid, or
 * forwards the JSON to the MessageCallback a client sets through the binder. The timer reconnects
 * when a send fails. disconnect runs on unbind, on a connect reply and before a reconnect; it
 * cancels the socket and the timer and clears pending messages.
 */
package com.melrolor.sdk.api.network.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.util.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketService extends Service {
    /**
     * Volatile because the main thread, the timer thread and the socket listener threads all read
     * it; it is null while disconnected.
     */
    private volatile WebSocket webSocket;
    private Timer heartbeatTimer;
    /**
     * Guards connect, so a second call makes no second socket or timer until disconnect clears it.
     */
    private boolean started;
    private MessageCallback messageCallback;
    /**
     * Built with no looper argument while the service is created, so it handles messages on the
     * main thread. The socket listener posts every message it gets here as a what-1 message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Text that is not JSON, or that lacks msgtype, throws JSONException and is dropped
            // after printing.
            if (msg.what == 1 && msg.obj != null) {
                try {
                    JSONObject object = new JSONObject((String) msg.obj);
                    String msgType = object.getString("msgtype");
                    if (msgType.equals("connect")) {
                        // A connect message requests the customer-service link for its cid. An
                        // error or a JSON result from that request closes the socket; success and
                        // finish do nothing.
                        ApiService.API.connectCustomerService(WebSocketService.this.getApplicationContext(),
                                object.getString("cid"),
                                new JsonResponseCallback<JSONObject>() {
                                    @Override
                                    protected JSONObject parseData(JSONObject object) {
                                        return object;
                                    }

                                    @Override
                                    protected void onError(String error) {
                                        disconnect();
                                    }

                                    @Override
                                    protected void onJsonResult(JSONObject object) {
                                        disconnect();
                                    }

                                    @Override
                                    protected void onSuccess(JSONObject object) {

                                    }

                                    @Override
                                    protected void onFinish() {

                                    }
                                });

                    } else {
                        // Any other type is forwarded, re-serialized from the parsed object, to
                        // the callback a bound client set; with none set, the message is dropped.
                        if (messageCallback != null) {
                            messageCallback.onMessage(object.toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug("WebSocketService----onCreate");
        connect();
    }

    private void connect() {
        if (!started) {
            started = true;
            try {
                // Each connection gets a new client with 20-second read, write and connect
                // timeouts.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .readTimeout(20000, TimeUnit.MILLISECONDS)//设置读取超时时间
                        .writeTimeout(20000, TimeUnit.MILLISECONDS)//设置写的超时时间
                        .connectTimeout(20000, TimeUnit.MILLISECONDS)//设置连接超时时间
                        .build();
                Request request = new Request.Builder().url("wss://socket.example").build();
                // Kept from the start, so a disconnect before it opens cancels it.
                webSocket = client.newWebSocket(request, new SocketListener());
                // The client serves only this socket, so its dispatcher's executor is shut down
                // right away: work already submitted still runs, but no new tasks are accepted.
                client.dispatcher().executorService().shutdown();
                Logger.logDebug("************开始连接WebSocket***************");
                //准备发送心跳包
                heartbeatTimer = new Timer();
                // The first beat comes after 30 seconds. A failed send builds a new client, socket
                // and timer, and cancelling this timer from inside its own task lets the current
                // run finish.
                heartbeatTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        //每50秒检测一遍,发送失败则重连
                        if (!sendMessage("")) {
                            disconnect();
                            connect();
                        }
                    }
                }, 30 * 1000, 50 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void disconnect() {
        if (webSocket != null) {
            // Cancel drops the socket at once and discards any messages still queued on it.
            webSocket.cancel();
            webSocket = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        // Removes messages still waiting in the handler, so none from the old socket are handled
        // after the disconnect.
        handler.removeCallbacksAndMessages(null);
        // Lets connect run again.
        started = false;
    }

    private boolean sendMessage(String message) {
        // Returns false when there is no socket or it has failed or closed; okhttp queues a message
        // sent before the socket opens.
        return null != webSocket && webSocket.send(message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logDebug("WebSocketService----onBind");
        // Each bind gets a new binder, and every one of them sets the same service field.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logDebug("WebSocketService----onUnbind");
        // Only onCreate and the heartbeat call connect, and the heartbeat is cancelled here, so
        // after an unbind the socket stays closed while this instance lives.
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void log(String msg) {
        Logger.logDebug(msg);
    }

    private final class SocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // A socket that a disconnect or a reconnect let go of before it opened is closed here.
            if (WebSocketService.this.webSocket != webSocket) {
                webSocket.cancel();
                return;
            }
            log("*******连接成功！*******");
            // Sends "1" once the socket is open.
            sendMessage("1");
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            log("收到消息ByteString:" + bytes.hex());
            Message msg = handler.obtainMessage();
            msg.what = 1;
            // Binary frames reach the handler as the hex text of their bytes, which the handler
            // then tries to parse as JSON.
            msg.obj = bytes.hex();
            handler.sendMessage(msg);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            log("收到消息String:" + text);
            Message msg = handler.obtainMessage();
            msg.what = 1;
            // Text frames go to the handler unchanged, so parsing and callbacks run on the
            // handler's thread instead of the socket's.
            msg.obj = text;
            handler.sendMessage(msg);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            log("webSocket关闭时，关闭线程池onClosed:" + reason);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            log("closing:" + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            // Close and failure are only logged here; the next heartbeat send then returns false
            // and starts the reconnect.
            log("WebSocket异常failure:" + t.getMessage());
        }
    }

    public class LocalBinder extends Binder {
        public void setMessageCallback(MessageCallback callback) {
            // A null callback stops forwarding; the handler reads this field on the main thread.
            messageCallback = callback;
        }
    }
}
