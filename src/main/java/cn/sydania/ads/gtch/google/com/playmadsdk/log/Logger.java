/*
 * Declares one method that takes a Constants log level and a message for console output.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.log;

import cn.sydania.ads.gtch.google.com.playmadsdk.Constants;

public interface Logger {
    public void outputToConsole(Constants.LogLevel logLevel, String message);
}
