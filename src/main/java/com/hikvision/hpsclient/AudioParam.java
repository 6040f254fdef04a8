/*
 * Output object: the caller passes an instance and reads encodeType after the call fills it.
 */
package com.hikvision.hpsclient;

/**
 * 对讲音频参数，由getAudioInfo填充
 */
public class AudioParam {
    public int encodeType;
}
