/*
 * Bridges the page and the camera screen. takePhoto stores the JS callback, turns options into a
 * MarkParamsModel and starts WatermarkPhotoActivity for a result. onActivityResult then answers
 * that stored callback with either imgPath or pagePath, chosen by the result code. The callback is
 * one shared field, so a second takePhoto replaces the first caller's callback.
 */
package com.wh.watermarkphoto;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 水印相机模块：打开拍照页面，把保存的图片地址或水印设置页面地址回传给页面
 */
public class WHModule extends UniModule {

    /**
     * The request code of the camera screen, and the result code it answers with a saved photo.
     */
    public static final int REQUEST_CODE = 100;

    /**
     * 水印设置页面的结果码
     */
    static final int RESULT_SETTINGS = 8;

    private UniJSCallback photoCallback;

    @UniJSMethod(uiThread = true)
    public void takePhoto(JSONObject options, UniJSCallback callback) {
        // Only an Activity context can start a screen for a result; with any other context the
        // call does nothing and the callback is never invoked.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            photoCallback = callback;
            Intent intent = new Intent(activity, WatermarkPhotoActivity.class);
            intent.putExtra("options", options.toJavaObject(MarkParamsModel.class));
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, results without data, and results arriving with no stored
        // callback are ignored.
        if (requestCode != REQUEST_CODE || data == null || photoCallback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        // The screen answers with REQUEST_CODE (100) for a saved photo and with RESULT_SETTINGS
        // (8) to open the settings page; any other code invokes nothing.
        if (resultCode == REQUEST_CODE) {
            result.put("imgPath", data.getStringExtra("imgPath"));
        } else if (resultCode == RESULT_SETTINGS) {
            result.put("pagePath", data.getStringExtra("pagePath"));
        } else {
            return;
        }
        photoCallback.invoke(result);
    }
}
