/*
 * Holds a channel name and the remaining configuration pairs, and exposes the pairs through the
 * ChannelInfo interface.
 */
package com.lanlatia;

import cn.sydania.ads.gtch.google.com.playmadsdk.core.device.ChannelInfoLoader;

import java.util.Map;

public class ConfigMap implements ChannelInfoLoader.ChannelInfo {
    private final String channel;
    private final Map<String, String> params;

    public ConfigMap(String channel, Map<String, String> params) {
        this.channel = channel;
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getChannelMap() {
        // Returns the same map instance as getParams, not a copy.
        return params;
    }
}
