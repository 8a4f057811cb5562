package com.melrolor.sdk.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Host lifecycle hooks are forwarded here; login and pay take a JSON object of parameters whose
 * keys are read by the implementation.
 */
public interface SdkLifecycle {
    public void onCreate(Activity mainActivity);
    public void onStart(Activity activity);
    public void onResume(Activity activity);
    public void onPause(Activity activity);
    public void onDestroy(Activity activity);
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    /**
     * Role record (the page's upGameInfo), answered by createRoleNotify.
     */
    public void login(Context context, JSONObject jsonObject);

    /**
     * 支付入口方式之一——传入Activity
     */
    public void pay(Activity mainActivity, JSONObject jsonObject);
    /**
     * Client-data record (the page's submitGameInfo), answered by submitDataNotify.
     */
    public void payWithContext(Context context, JSONObject jsonObject);
}
