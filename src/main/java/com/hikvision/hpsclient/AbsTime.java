package com.hikvision.hpsclient;

/**
 * 绝对时间，仅供已废弃的按时间回放接口使用
 */
public class AbsTime {
}
