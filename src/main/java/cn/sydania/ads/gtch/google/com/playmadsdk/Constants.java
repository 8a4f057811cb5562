/*
 * Enums for console log levels and for event actions, sent by enum name.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk;

/**
 * 跟踪SDK的常量
 */
public final class Constants {

    /**
     * Log输出级别
     */
    public enum LogLevel {
        INFO, ERROR
    }

    /**
     * 上传的事件操作（以名称发送）
     */
    public enum EventActions {
        OPEN, SIGNUP, SIGNIN
    }
}
