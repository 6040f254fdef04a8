/*
 * Builds a fresh photo path in the shared Pictures directory, named from the current time in
 * milliseconds.
 */
package com.wh.watermarkphoto;

import android.os.Environment;

import java.io.File;

/**
 * 拍照文件工具
 */
public class CameraHelper {

    /**
     * 拍照临时文件路径，位于公共图片目录
     */
    public static String getFileImageName() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the Pictures folder when it is absent so the returned path can be written; an
        // existing folder is left as it is.
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }
}
