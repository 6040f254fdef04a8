/*
 * Defines how an audio engine is opened for an encode type and fed bytes, and how it passes
 * recorded bytes to the one listener registered through setListener.
 */
package com.hikvision.hatomplayer.audio;

public abstract class AudioCodec {

    protected RecordDataListener listener;

    public abstract int openEngine(int audioEncodeType);

    public abstract int feedData(byte[] buf, int length);

    public abstract void closeEngine();

    public void setListener(RecordDataListener pListener) {
        listener = pListener;
    }

    public interface RecordDataListener {
        void onRecordData(byte[] data, int length);
    }
}
