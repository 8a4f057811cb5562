/*
 * Receives a login outcome: status and message, or error code and message.
 */
package com.melrolor.sdk.api.network;

public interface LoginCallback {
    void onSuccess(int status, String message);
    void onFailure(int errorCode, String errorMsg);
}
