/*
 * Static logging front end: error and info send the fixed tag and message to the shared Logger,
 * but only while logging is enabled and the level reaches the threshold.
 */
package com.hikvision.hatomplayer.log;

import android.util.Log;

/**
 * <pre>
 *     @description: 打印日志
 * </pre>
 */
public final class PlayerLog {
    /**
     * log tag
     */
    private static String tag = "HPlayerLog";
    /**
     * control the log print
     */
    private static boolean enableLog = false;

    /**
     * The default of 10 is above every android.util.Log level (ASSERT is 7), so nothing prints
     * until setLevel lowers it.
     */
    private static int logLevel = 10;

    private static Logger logger = new AndroidLogger();

    public static void setEnabled(boolean enabled){
        enableLog = enabled;
    }
    public static void setLevel(int level){
        logLevel = level;
    }

    public static void error(String msg) {
        if(isLoggable(Log.ERROR)){
            logger.log(Log.ERROR, tag, msg, null);
        }
    }

    public static void info(String msg) {
        if(isLoggable(Log.INFO)){
            logger.log(Log.INFO, tag, msg, null);
        }
    }

    private static boolean isLoggable(int level){
        // For example, setEnabled(true) with setLevel(Log.INFO) lets info and error through.
        return logger != null && enableLog && level >= logLevel;
    }
}
