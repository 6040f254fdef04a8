package com.hikvision.hpsclient;

/**
 * 水印位置，作为WaterConfig的一部分交给取流库
 */
public class WaterOffset {
}
