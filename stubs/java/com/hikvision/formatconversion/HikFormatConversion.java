/*
 * Stand-in for the Hikvision format conversion library (native, can't be had here), plain: it
 * converts nothing and writes the stream header and then the data it is given to the target file.
 */
package com.hikvision.formatconversion;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HikFormatConversion {

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    /** Open handles, with the file a started handle writes to (absent until start). */
    private static final Map<Long, OutputStream> HANDLES = new ConcurrentHashMap<>();
    private static final OutputStream NOT_STARTED = OutputStream.nullOutputStream();

    public static long createHandle() {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, NOT_STARTED);
        return handle;
    }

    public static boolean start(long handle, byte[] head, String target) {
        if (HANDLES.get(handle) != NOT_STARTED || head == null || target == null) {
            return false;
        }
        try {
            OutputStream out = new FileOutputStream(target);
            out.write(head);
            HANDLES.put(handle, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void inputSourceData(long handle, byte[] data, int size) {
        OutputStream out = HANDLES.get(handle);
        if (out == null || out == NOT_STARTED) {
            throw new IllegalStateException("handle " + handle + " is not started");
        }
        try {
            out.write(data, 0, size);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void stop(long handle) {
        OutputStream out = HANDLES.get(handle);
        if (out != null && out != NOT_STARTED) {
            try {
                out.close();
            } catch (IOException ignored) {
                // the file keeps what was written
            }
            HANDLES.put(handle, NOT_STARTED);
        }
    }

    public static void destroyHandle(long handle) {
        stop(handle);
        HANDLES.remove(handle);
    }
}
