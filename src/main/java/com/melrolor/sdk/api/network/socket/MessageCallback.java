/*
 * Receives a text message forwarded from the socket service.
 */
package com.melrolor.sdk.api.network.socket;

public interface MessageCallback {
    void onMessage(String msg);
}
