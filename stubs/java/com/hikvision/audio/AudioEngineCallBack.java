/*
 * Stand-in for the Hikvision audio engine library (a device: microphone and speaker), plain: the
 * callback that receives recorded data.
 */
package com.hikvision.audio;

public class AudioEngineCallBack {

    public interface RecordDataCallBack {
        void onRecordDataCallBack(int dataType, byte[] data, int length);
    }
}
