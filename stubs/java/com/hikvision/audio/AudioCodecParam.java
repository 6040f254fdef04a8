/*
 * Stand-in for the Hikvision audio engine library (a device: microphone and speaker), plain: the
 * codec parameters AudioEngineCodec fills in.
 */
package com.hikvision.audio;

public class AudioCodecParam {
    public int nCodecType;
    public int nVolume;
    public int nChannel;
    public int nBitWidth;
    public int nSampleRate;
    public int nBitRate;
}
