/*
 * Plain holder for one captured JPEG plus mOriginalWidth and mOriginalHeight.
 */
package com.hikvision.hatomplayer.core;

/**
 * 抓图数据：缓冲区中前mJpegSize个字节有效
 */
public class JPEGData {
    public byte[] mJpegBuffer;
    public int mJpegSize;
    public int mOriginalWidth;
    public int mOriginalHeight;
}
