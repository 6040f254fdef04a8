/*
 * Hooks into uni-app application startup to expose the Hatom player features to scripts. On
 * creation it registers one uni module and three Weex components under the names pages use, then
 * initialises the Hatom player SDK with an app key read from the manifest meta-data. Registration
 * errors are caught and printed, so SDK initialisation still runs after them.
 */
package com.velrotor.hatom;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.hikvision.hatomplayer.HatomPlayerSDK;
import com.taobao.weex.WXSDKEngine;
import com.velrotor.hatom.videoplayer.HatomVideoPlayerComponent;
import com.velrotor.hatom.videoplayer.control.HatomVideoPlayerControlComponent;
import com.velrotor.hatom.videoplayer.control.HatomVideoPlayerFullScreenControlComponent;
import com.velrotor.hatom.voice.HatomVoiceModule;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

public class HatomAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        // An exception from any registration skips the rest of this block, but the player SDK
        // initialisation below still runs.
        try {
            //注册模块
            UniSDKEngine.registerUniModule("Hatom-Voice", HatomVoiceModule.class);
            // The string is the tag name that page templates use to create this component.
            WXSDKEngine.registerComponent("hatom_video_player", HatomVideoPlayerComponent.class);
            WXSDKEngine.registerComponent("hatom_video_player_control", HatomVideoPlayerControlComponent.class);
            WXSDKEngine.registerComponent("hatom_video_player_fullscreen_control", HatomVideoPlayerFullScreenControlComponent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //视频播放初始化
        HatomPlayerSDK.init(application, getAppkey(application), true);
    }

    /**
     * 获取AppKey
     * @param context
     * @return
     */
    private String getAppkey(Context context) {
        // GET_META_DATA is needed, or the returned ApplicationInfo would carry no metaData bundle
        // to read "Hatom_AppKey" from.
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data at all, which counts as absent.
            Bundle bundle = info.metaData;
            String appkey = bundle == null ? null : bundle.getString("Hatom_AppKey");
            // A missing or empty value falls through to the empty-string return, the same as a
            // failed package lookup.
            if (!TextUtils.isEmpty(appkey)) {
                return appkey;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sub-processes get no module registration and no SDK initialisation through this hook.
     */
    @Override
    public void onSubProcessCreate(Application application) {
    }
}
