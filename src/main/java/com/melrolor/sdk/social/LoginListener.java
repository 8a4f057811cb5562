/*
 * Callbacks for a start, a success carrying a result string, and an error carrying a message.
 */
package com.melrolor.sdk.social;

public interface LoginListener {

    public void onStart();
    public void onSuccess(String result);
    public void onError(String msg);

}
