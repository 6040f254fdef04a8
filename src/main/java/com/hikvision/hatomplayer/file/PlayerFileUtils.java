/*
 * Writes JPEG frames to disk, either as an 88x72 thumbnail or byte for byte, and answers simple
 * path questions for the player. createThumbnailFile checks its inputs, then decodeThumbnail
 * subsamples and rescales the bytes held in a JPEGData. saveBitmapAsJpeg then re-encodes the
 * result into the target file, which createFileIfAbsent creates first; saveJpegData skips decoding
 * and copies the raw buffer. The only shared state is the static application field, which
 * getExternalFilesDirPath needs and which stays null until setApplication is called. Most failures
 * come back as false or null rather than as exceptions.
 */
package com.hikvision.hatomplayer.file;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.hikvision.hatomplayer.core.JPEGData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 播放器文件工具类.
 */
public final class PlayerFileUtils {

    private static final String TAG = "PlayerFileUtils";
    /**
     * Read only by getExternalFilesDirPath.
     */
    private static Application application;

    /**
     * Calling it again replaces the stored value; passing null makes getExternalFilesDirPath throw
     * again.
     */
    public static void setApplication(Application app) {
        PlayerFileUtils.application = app;
    }

    /**
     * 创建缩略图文件.
     *
     * @param filePath 文件路径全称eg:/sdcard/mydir/thumbnail.jpg
     * @param data     {@link JPEGData}
     * @return true 创建成功； false 创建失败,比如没权限创建，或者data非法等等
     */
    public static boolean createThumbnailFile(String filePath, JPEGData data) {
        // A path made only of spaces passes this check, because TextUtils.isEmpty rejects just
        // null and the empty string.
        if (TextUtils.isEmpty(filePath) || data == null) {
            Log.e(TAG, "createThumbnailFile fail! filePath or data is empty");
            return false;
        }

        Bitmap bmp = decodeThumbnail(data.mJpegBuffer, data.mJpegSize, data.mOriginalWidth, data.mOriginalHeight);
        // A null bitmap means validation or decoding failed, and the short-circuit then leaves the
        // file system untouched.
        return bmp != null && saveBitmapAsJpeg(bmp, filePath);
    }

    /**
     * 通过文件的绝对路径文件是否存在.
     *
     * @param filePath 文件路径 eg:/sdcard/mydir/xxxx.jpg
     * @return true:存在；false:不存在
     */
    public static boolean fileExists(String filePath) {
        // Null and blank paths give null here and so count as absent, with no disk access.
        File file = toFileOrNull(filePath);
        return file != null && file.exists();
    }

    /**
     * 指定字符串是否全是空白.
     *
     * @param cs {@link String}
     * @return true 全是空白; false 不是空白
     */
    private static boolean isBlank(final String cs) {
        // The empty string also returns true, since the loop then runs zero times; "  " gives true
        // and " a " gives false.
        if (cs == null) {
            return true;
        }
        int strLen = cs.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取app的外部文件夹路径（包名目录下）.
     *
     * @return app的外部文件夹路径（包名目录下）
     */
    public static String getExternalFilesDirPath() {
        // Throws NullPointerException with this message when setApplication has not run.
        Preconditions.checkNotNull(application, "you should do HatomPlayerSDK init first");
        final String state = Environment.getExternalStorageState();
        // Unmounted storage gives an empty string rather than null, and so does a null from
        // getExternalFilesDir, so callers must test for emptiness.
        return Environment.MEDIA_MOUNTED.equals(state) ? getAbsolutePathOrEmpty(application.getExternalFilesDir(null)) : "";
    }

    /**
     * 获取File绝对路径，如果是null，则返回空字符串.
     *
     * @param file File
     * @return File绝对路径
     */
    private static String getAbsolutePathOrEmpty(File file) {
        String path;
        if (file == null) {
            path = "";
        } else {
            path = file.getAbsolutePath();
        }
        return path;
    }

    /**
     * 如果文件不存在将会创建.
     *
     * @param filePath 文件路径
     * @return 对应的FIle对象
     */
    public static File createFileIfAbsent(String filePath) {
        // Here only null and "" are rejected; whitespace-only paths go on to new File.
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "createNewFile fail! filePath is empty");
            return null;
        }

        File file = new File(filePath);
        // An existing file is returned as is, and the FileOutputStream that callers open later
        // truncates it.
        if (!file.exists()) {
            try {
                // The boolean result is ignored, so a false return still yields the File; an
                // IOException, such as one for a missing parent directory, yields null.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file;
    }

    public static File toFileOrNull(String filePath) {
        // Unlike the isEmpty checks elsewhere, this also rejects whitespace-only paths.
        if (isBlank(filePath)) {
            return null;
        }
        return new File(filePath);
    }

    /**
     * decode 缩略图数据.
     *
     * @param jpegData      缩略图数据
     * @param jpegLength    缩略图数据长度
     * @param srcImgWidth   原图像宽
     * @param srcImgHeight  原图像高
     * @return 缩略图
     */
    private static Bitmap decodeThumbnail(byte[] jpegData, int jpegLength, int srcImgWidth, int srcImgHeight) {
        // A null buffer or a zero length, width or height gives null before any decode is tried.
        if (!isJpegDataValid(jpegData, jpegLength, srcImgWidth, srcImgHeight)) {
            return null;
        }

        BitmapFactory.Options option = new BitmapFactory.Options();
        // 按88x72缩略图尺寸计算采样率（整数除法）
        int scale = (int) Math.abs(Math.sqrt(srcImgWidth * srcImgHeight / (88 * 72)) - 0.5);
        // Example: 1920x1080 gives 2073600/6336 = 327 by integer division, and sqrt of that is
        // about 18.08, which minus 0.5 truncates to 17. A 100x100 source gives 1, then 0.5, then
        // 0. BitmapFactory rounds the value down to a power of two and treats values below 1 as 1,
        // so 17 decodes at 1/16 size.
        option.inSampleSize = scale;

        // Only the first jpegLength bytes are read; bytes that do not decode give null.
        Bitmap bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegLength, option);
        if (bmp == null) {
            return null;
        }

        // Always stretches to exactly 88x72 whatever the source aspect ratio; filtering is on for
        // smoother downscaling.
        return Bitmap.createScaledBitmap(bmp, 88, 72, true);
    }

    /**
     * 保存bmp图片为jpg文件.
     *
     * @param bmp      {@link Bitmap}
     * @param filePath jpg文件路径
     * @return true 保存成功； false 保存失败
     */
    private static boolean saveBitmapAsJpeg(Bitmap bmp, String filePath) {
        if (bmp == null) {
            return false;
        }

        // Null here means the path was empty or could not be created.
        File file = createFileIfAbsent(filePath);
        if (file == null) {
            return false;
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the top JPEG setting; a false return is turned into an exception so
            // that the shared catch removes the output.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("compress failed");
            }
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Deletes the half-written or empty output, including a file that already existed at
            // the path before this call.
            file.delete();
            return false;
        }
    }

    /**
     * Writes mJpegSize bytes from the start of mJpegBuffer unchanged, with no decoding.
     */
    public static boolean saveJpegData(String filePath, JPEGData jpegData) {
        if (jpegData == null || TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = createFileIfAbsent(filePath);
        if (file == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpegData.mJpegBuffer, 0, jpegData.mJpegSize);
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // As in saveBitmapAsJpeg, a failed write leaves no file behind at the path.
            file.delete();
            return false;
        }

    }

    private static boolean isJpegDataValid(byte[] jpegData, int jpegLength, int srcImgWidth, int srcImgHeight) {
        return jpegData != null && jpegLength != 0 && srcImgWidth != 0 && srcImgHeight != 0;
    }

}
