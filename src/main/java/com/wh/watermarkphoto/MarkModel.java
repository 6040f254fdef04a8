/*
 * Serializable pair of a content type and its text for one watermark entry.
 */
package com.wh.watermarkphoto;

import java.io.Serializable;

/**
 * 一条水印内容：类型和值
 */
public class MarkModel implements Serializable {

    public WatermarkPhotoActivity.WaterMarkContentListType code;

    public String value;
}
