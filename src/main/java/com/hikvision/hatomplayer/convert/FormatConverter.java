/*
 * Each step returns an int status, and stop and release end a conversion after its last inputData.
 */
package com.hikvision.hatomplayer.convert;

/**
 * 码流格式转换：open后以码流头和目标开始，再输入码流数据
 */
public interface FormatConverter {
    int open();

    int start(byte[] head, String target);

    int inputData(byte[] buffer, int size);

    int stop();

    int release();
}
