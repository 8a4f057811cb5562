/*
 * Loads the properties file from assets afresh on every call and returns the value of one key. A
 * missing or unreadable file is only logged, which leaves the properties empty, so the lookup then
 * gives null.
 */
package com.melrolor.weblib.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the host's settings shipped in assets/gz_config.properties; a missing key gives null.
 */
public class ConfigReader {
    private static final String CONFIG_FILE = "gz_config.properties";

    public static String getValue(Context context, String key) {
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = context.getAssets().open(CONFIG_FILE);
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the asset stream whether or not loading failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties.getProperty(key);
    }
}
