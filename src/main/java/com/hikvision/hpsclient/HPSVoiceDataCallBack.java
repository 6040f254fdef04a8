/*
 * Receives voice-talk bytes and exception statuses, each tagged with a handle and type.
 */
package com.hikvision.hpsclient;

/**
 * 语音对讲取流回调
 */
public interface HPSVoiceDataCallBack {
    void onHPSVoiceData(int handle, int type, byte[] data, int dataSize);

    void onHPSVoiceException(int handle, int type, int status);
}
