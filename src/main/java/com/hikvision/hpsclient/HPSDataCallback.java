/*
 * Receives stream bytes and exception statuses, each tagged with a stream handle and type.
 */
package com.hikvision.hpsclient;

/**
 * 预览、回放取流回调
 */
public interface HPSDataCallback {
    void onHPSException(int handle, int type, int status);

    void onHPSStreamData(int handle, int type, byte[] data, int dataSize);
}
