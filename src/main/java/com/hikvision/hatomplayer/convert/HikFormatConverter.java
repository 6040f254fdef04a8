/*
 * Wraps a native format-conversion handle behind the FormatConverter contract: open creates the
 * handle, start begins conversion from a stream header toward a target, inputData feeds source
 * bytes, stop halts conversion and release destroys the handle. The handle value -1 means none, so
 * calls made before open or after release return -1 or do nothing.
 */
package com.hikvision.hatomplayer.convert;

import com.hikvision.formatconversion.HikFormatConversion;

public class HikFormatConverter implements FormatConverter {
    /**
     * Volatile so a handle set or cleared on one thread is seen by calls on another.
     */
    private volatile long handle = -1;

    @Override
    public int start(byte[] head, String target) {
        if (handle == -1) {
            return -1;
        }
        boolean ret = HikFormatConversion.start(handle, head, target);
        if (!ret) {
            return -1;
        }
        return 0;
    }

    /***
     * create handle
     * @return : -1 create fail, 0 create success
     */
    @Override
    public int open() {
        long tempHandle = HikFormatConversion.createHandle();

        // Any negative result counts as failure and leaves the current handle unchanged.
        if (tempHandle <= -1) {
            return -1;
        } else {
            handle = tempHandle;
            return 0;
        }
    }


    /***
     * stop converting, the handle is kept until release
     * @return 0
     */
    @Override
    public int stop() {
        if (handle == -1) {
            return 0;
        }
        HikFormatConversion.stop(handle);
        return 0;
    }

    /***
     * input source stream data to convert.
     * @return : -1 no create handle or input data fail. 0 success
     */
    @Override
    public int inputData(byte[] buffer, int size) {
        if (handle == -1) {
            return -1;
        }
        try {
            HikFormatConversion.inputSourceData(handle, buffer, size);
            return 0;
        } catch (Exception iae) {
            iae.printStackTrace();
            return -1;
        }
    }

    @Override
    public int release() {
        if (handle == -1) {
            return 0;
        }
        HikFormatConversion.destroyHandle(handle);
        // Cleared so a repeated release, or a later start or inputData, finds no handle.
        handle = -1;
        return 0;
    }


}
