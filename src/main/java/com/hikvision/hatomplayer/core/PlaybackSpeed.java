/*
 * Nine fixed playback rates from one eighth to 32 times, each keeping its multiplier in value.
 */
package com.hikvision.hatomplayer.core;

/**
 * 回放倍速，相邻两档相差一倍
 */
public enum PlaybackSpeed {
    ONE_EIGHTH(0.125f),
    QUARTER(0.25f),
    HALF(0.5f),
    NORMAL(1f),
    DOUBLE(2f),
    FOUR(4f),
    EIGHT(8f),
    SIXTEEN(16f),
    THIRTY_TWO(32f);

    public final float value;

    PlaybackSpeed(float value) {
        this.value = value;
    }
}
