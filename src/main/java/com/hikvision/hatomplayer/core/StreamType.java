package com.hikvision.hatomplayer.core;

/**
 * <pre>
 *     @description: 流类型
 * </pre>
 */
public enum StreamType {
    /**
     * 实时播放
     */
    STREAM_REAL_PLAY,
    /**
     * 录像回放
     */
    STREAM_FILE,
    /**
     * 语音对讲
     */
    STREAM_TALK
}
