// Stand-in for the Toutiao app log SDK (com.ss.android.common.applog.TeaAgent), an ad service: sends nothing and
// keeps each call it gets in CALLS (e.g. "init(appName,channel,aid)", "onResume", "onPause") for a test to read.
package com.ss.android.common.applog;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TeaAgent {

    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static void init(TeaConfig config) {
        CALLS.add("init(" + config.appName + "," + config.channel + "," + config.aid + ")");
    }

    public static void onResume(Context context) {
        CALLS.add("onResume");
    }

    public static void onPause(Context context) {
        CALLS.add("onPause");
    }
}
