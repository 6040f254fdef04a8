/*
 * Exposes the voice manager to uniapp JavaScript. Each talk method forwards to the shared
 * HatomVoiceManager singleton, so all module instances drive one player. Permission checks go
 * through PermissionUtil, and the result returns to JavaScript as JSON.
 */
package com.velrotor.hatom.voice;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.hatom.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class HatomVoiceModule extends UniModule {


    /*
     *
     * 权限验证
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the system result lets PermissionUtil finish the request started in
        // checkAudioPermission and call its listener.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /*
     *
     * H5接口
     *
     */

    @UniJSMethod()
    public void checkAudioPermission(final UniJSCallback jsCallback) {
        // When the context is not an Activity, nothing is requested and jsCallback is never
        // called.
        if (this.mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) this.mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject resultData = new JSONObject();
                        resultData.put("result", result);
                        resultData.put("msg", msg);
                        // invoke is one-shot, so the callback gets a single object with result and
                        // msg.
                        jsCallback.invoke(resultData);
                    }
                }
            });
        }
    }

    /**
     * The manager keeps this callback and reuses it for every later talk status.
     */
    @UniJSMethod()
    public void setVoiceStatusCallback(UniJSCallback callback) {
        HatomVoiceManager.getInstance().setVoiceStatusCallback(callback);
    }

    @UniJSMethod()
    public void setVoiceDataSource(String url, Map<String, String> params) {
        HatomVoiceManager.getInstance().setVoiceDataSource(url, params);
    }

    @UniJSMethod()
    public void startVoiceTalk() {
        HatomVoiceManager.getInstance().startVoiceTalk();
    }

    @UniJSMethod()
    public void stopVoiceTalk() {
        HatomVoiceManager.getInstance().stopVoiceTalk();
    }
}
