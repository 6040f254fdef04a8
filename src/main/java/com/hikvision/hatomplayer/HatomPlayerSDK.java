/*
 * One-time set-up run before players are used: it stores the Application for the file helpers,
 * then passes the same printLog flag to this library's log and to the stream client library's log.
 */
package com.hikvision.hatomplayer;

import android.app.Application;

import com.hikvision.hatomplayer.file.PlayerFileUtils;
import com.hikvision.hatomplayer.log.PlayerLog;
import com.hikvision.hpsclient.HPSClient;

/**
 * 播放器SDK初始化
 */
public final class HatomPlayerSDK {

    /**
     * Only static set-up lives here, so no instance is created.
     */
    private HatomPlayerSDK() {
    }

    /**
     * @param application 应用
     * @param appKey      应用的Hatom_AppKey
     * @param printLog    是否打印日志
     */
    public static void init(Application application, String appKey, boolean printLog) {
        PlayerFileUtils.setApplication(application);
        PlayerLog.setEnabled(printLog);
        HPSClient.initLib(printLog);
    }
}
