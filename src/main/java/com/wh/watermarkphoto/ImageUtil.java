/*
 * Static bitmap and file helpers. saveImageToGallery also records the content URI it gets in the
 * shared static hasSaveImagePath, and each later successful save overwrites it.
 */
package com.wh.watermarkphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * 图片缩放、保存到相册和删除
 */
public class ImageUtil {

    /**
     * 最近一次保存到相册的图片地址
     */
    public static String hasSaveImagePath;

    public static Bitmap scaleWithWH(Bitmap src, int width, int height) {
        // Returns src itself, unscaled, when it is null or either target size is zero or negative.
        // Otherwise it returns a filtered copy at exactly width by height, without keeping the
        // aspect ratio.
        if (src == null || width <= 0 || height <= 0) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /**
     * 保存到系统相册（Android 10以下）
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                System.currentTimeMillis() + ".jpg", null);
        // insertImage returns null when the insert fails; the previous path is kept in that case.
        if (uri != null) {
            hasSaveImagePath = uri;
        }
    }

    public static void deleteFilePath(String filePath) {
        // Null or empty paths are skipped, and the delete result is not checked, so a missing file
        // passes silently.
        if (!TextUtils.isEmpty(filePath)) {
            new File(filePath).delete();
        }
    }
}
