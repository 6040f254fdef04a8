/*
 * Sends log output to Android Logcat. log joins the message and an optional throwable's stack
 * trace into one string, logChunked splits it into pieces of at most 4000 characters, and printLog
 * sends each piece to the Log method for its level. Nothing is printed when both the message and
 * the throwable are absent.
 */
package com.hikvision.hatomplayer.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AndroidLogger implements Logger {
    /**
     * Level values outside the Log constants fall back to verbose output.
     */
    private void printLog(int level, String tag, String msg){
        switch (level) {
            case Log.VERBOSE: {
                Log.v(tag, msg);
                break;
            }
            case Log.DEBUG: {
                Log.d(tag, msg);
                break;
            }
            case Log.INFO: {
                Log.i(tag, msg);
                break;
            }
            case Log.WARN: {
                Log.w(tag, msg);
                break;
            }
            case Log.ERROR: {
                Log.e(tag, msg);
                break;
            }
            case Log.ASSERT: {
                Log.wtf(tag, msg);
                break;
            }
            default: {
                Log.v(tag, msg);
                break;
            }
        }
    }
    @Override
    public void log(int level, String tag, String msg, Throwable tr) {
        String logMsg;
        // An empty message counts as null, so an empty message with no throwable prints nothing,
        // and with a throwable only its stack trace is printed.
        if(msg != null && msg.length() == 0){
            msg = null;
        }
        if(msg == null){
            if(tr == null){
                return;
            }
            logMsg = stackTraceToString(tr);
        }else {
            if(tr == null){
                logMsg = msg;
            }else{
                logMsg = msg + "\n" + stackTraceToString(tr);
            }
        }
        logChunked(level, tag, logMsg);
    }
    private String stackTraceToString(Throwable tr){
        // Captures printStackTrace output as a string; 256 is only the starting buffer size.
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter(sw, false);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    // Logcat truncates long lines, so the message is printed in chunks
    private void logChunked(int level, String tag, String msg) {
        int LOG_CHUNK_SIZE = 4000;
        int length = msg.length();
        if(length >= LOG_CHUNK_SIZE){
            // Example: a 9500-character message gives chunkCount 2, prints [0,4000) and
            // [4000,8000), then the last 1500 characters from 8000. At exactly 8000 characters the
            // final substring is empty and is still printed.
            int chunkCount = length/LOG_CHUNK_SIZE;
            int posStart = 0;
            int posEnd = 0;
            for (int i = 0; i < chunkCount; i++) {
                posEnd = posStart+LOG_CHUNK_SIZE;
                String part = msg.substring(posStart, posEnd);
                printLog(level, tag, part);
                posStart = posEnd;
            }
            // Inside this branch length is at least 4000, so chunkCount is at least 1.
            if(chunkCount>0){
                String part = msg.substring(posEnd);
                printLog(level, tag, part);
            }
        }else {
            printLog(level, tag, msg);
        }
    }
}
