/*
 * Single sink for log output, taking a level, tag, message and Throwable per call.
 */
package com.hikvision.hatomplayer.log;

/**
 * 日志输出
 */
public interface Logger {
    void log(int level, String tag, String msg, Throwable tr);
}
