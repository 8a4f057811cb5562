package com.lanlatia;

import java.util.Map;

public class ConfigMap {
    private final String channel;
    private final Map<String, String> params;

    public ConfigMap(String channel, Map<String, String> params) {
        this.channel = channel;
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
