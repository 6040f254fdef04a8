/*
 * Callback types the player reports through. Play status and voice-talk status both deliver a
 * shared Status and an error code string. Private (smart) data arrives as an object count, two
 * sets of coordinates and raw bytes.
 */
package com.hikvision.hatomplayer;

/**
 * 播放器回调
 */
public interface PlayCallback {

    enum Status {
        SUCCESS,
        FAILED,
        EXCEPTION,
        FINISH
    }

    /**
     * 播放状态回调
     */
    interface PlayStatusCallback {
        void onPlayerStatus(Status status, String errorCode);
    }

    /**
     * 对讲状态回调
     */
    interface VoiceTalkCallback {
        void onTalkStatus(Status status, String errorCode);
    }

    /**
     * 私有数据（智能信息）回调
     */
    interface PrivateDataCallback {
        void onPrivateData(int objectNum, int left, int top, int right, int bottom,
                           int leftT, int topT, int rightB, byte[] data);
    }
}
