// Stand-in for the Toutiao app log SDK (com.ss.android.common.applog), an ad service: the settings TeaAgent.init gets.
package com.ss.android.common.applog;

public class TeaConfig {

    final String appName;
    final String channel;
    final int aid;

    TeaConfig(String appName, String channel, int aid) {
        this.appName = appName;
        this.channel = channel;
        this.aid = aid;
    }
}
