/*
 * Four stream quality choices, passed to HatomPlayer.changeStream.
 */
package com.hikvision.hatomplayer.core;

/**
 * 码流清晰度
 */
public enum Quality {
    MAIN_STREAM_HIGH,
    SUB_STREAM_STANDARD,
    SUB_STREAM_LOW,
    STREAM_SUPER_CLEAR
}
