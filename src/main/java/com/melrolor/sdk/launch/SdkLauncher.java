/*
 * Builds the SDK entry object for a game Activity, which must itself implement SdkCallback to
 * receive results.
 */
package com.melrolor.sdk.launch;

import android.app.Activity;
import android.util.Log;

import com.melrolor.sdk.ui.SdkImpl;

public class SdkLauncher {
    public static SdkLifecycle create(Activity activity, String gameId, String channel, String signKey) {
        SdkImpl impl = null;
        if (activity instanceof SdkCallback) {
            SdkCallback listener = (SdkCallback) activity;
            impl = new SdkImpl(activity, listener,gameId,channel, signKey);
        }else{
            Log.e("GZYXSDK","*************未在当前Activity实现GZYXSDKCallback接口*******************");
        }
        // Returns null when the Activity lacks SdkCallback, after logging an error.
        return impl;
    }
}
