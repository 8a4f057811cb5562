// Stands in for the push socket (wss://socket.example) of WebSocketService: when a client says "1" it is given a
// connection id ({"msgtype":"connect","cid":...}); afterwards the server (or a test) pushes {"msgtype":"kefu" or
// "message","number":N} to it.
package com.melrolor.stubs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

final class PushSocket {
    private final Map<String, WebSocket> open = Collections.synchronizedMap(new LinkedHashMap<String, WebSocket>());
    private int nextCid = 1;

    MockResponse upgrade() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private String cid;

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if ("1".equals(text) && cid == null) {
                    synchronized (PushSocket.this) {
                        cid = "c" + (nextCid++);
                    }
                    open.put(cid, webSocket);
                    webSocket.send("{\"msgtype\":\"connect\",\"cid\":\"" + cid + "\"}");
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                gone();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                gone();
            }

            private void gone() {
                if (cid != null) open.remove(cid);
            }
        });
    }

    boolean has(String cid) {
        return open.containsKey(cid);
    }

    boolean send(String cid, String text) {
        WebSocket socket = open.get(cid);
        return socket != null && socket.send(text);
    }

    /** Sends a text frame to every open connection; returns how many took it. */
    int sendAll(String text) {
        int n = 0;
        synchronized (open) {
            for (WebSocket socket : open.values()) {
                if (socket.send(text)) n++;
            }
        }
        return n;
    }
}
