package cn.sydania.ads.gtch.google.com.playmadsdk.log;

import cn.sydania.ads.gtch.google.com.playmadsdk.Constants;

public interface ConsoleLogger {
    public void outputToConsole(Constants.LogLevel logLevel, String message);
}
