/*
 * Reads the full display height through getRealMetrics, which, unlike getMetrics, does not
 * subtract the status and navigation bars.
 */
package com.wh.watermarkphoto;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 屏幕尺寸工具
 */
public class ScreenUtils {

    /**
     * 屏幕真实高度（包含状态栏和导航栏），单位像素
     */
    public static int getScreenRealHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }
}
