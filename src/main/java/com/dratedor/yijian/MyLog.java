package com.dratedor.yijian;

/**
 * Log calls are accepted and dropped.
 */
public class MyLog {
    // Logging is disabled.
    public static void Log(String name, String description) {
    }
}
