/*
 * Reads channel configuration that is stored as UTF-8 JSON in one entry of the APK signing block.
 * readJsonText fetches and decodes the entry, readParamMap turns the JSON object into a flat
 * string map, and readChannelInfo separates the channel value from the other pairs. A missing
 * entry or bad JSON gives null at each level.
 */
package com.lanlatia;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelReader {
    public static ConfigMap readChannelInfo(File apkFile) {
        Map<String, String> configInfoMap = readParamMap(apkFile);
        if (configInfoMap == null) {
            return null;
        }
        String channel = configInfoMap.get("channel");
        // Removing the key leaves only the other pairs in params: {"channel":"a","k":"v"} gives
        // channel a and params {k=v}. If the key is absent, channel is null.
        configInfoMap.remove("channel");
        return new ConfigMap(channel, configInfoMap);
    }

    public static Map<String, String> readParamMap(File apkFile) {
        try {
            String jsonStr = readJsonText(apkFile);
            if (jsonStr != null) {
                JSONObject jsonObject = new JSONObject(jsonStr);
                Iterator keyIterator = jsonObject.keys();
                Map<String, String> configInfoMap = new HashMap<>();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next().toString();
                    configInfoMap.put(key, jsonObject.getString(key));
                }
                return configInfoMap;
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException throws away the whole map instead of returning the keys read
            // before it.
            return null;
        }
    }

    public static String readJsonText(File apkFile) {
        String jsonStr = null;
        // ID of the signing-block entry that holds the channel JSON
        byte[] bytes = ApkSigningBlockReader.readBlockById(apkFile, 1903654775);
        if (bytes != null) {
            try {
                jsonStr = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return jsonStr;
    }
}
