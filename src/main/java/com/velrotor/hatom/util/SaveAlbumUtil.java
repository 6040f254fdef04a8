/*
 * Writes bitmaps to JPEG files and makes image and video files show up in the device gallery. On
 * Android 10 (Q) and later the file is copied into a new MediaStore entry that is marked pending
 * during the copy, made visible afterwards, and deleted if the copy fails; on older versions the
 * file stays where it is and is only scanned so the media database picks it up. Errors are printed
 * and not passed back to callers of the album methods.
 */
package com.velrotor.hatom.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveAlbumUtil {

    /**
     * 保存Bitmap到指定文件
     * @param bitmap
     * @param dstPath
     */
    public static boolean saveBitmap(Bitmap bitmap, String dstPath){
        // The stream is closed whatever happens; failures are only logged and return false.
        try (FileOutputStream fos = new FileOutputStream(new File(dstPath))) {
            //把位图输出到指定的文件中
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Quality 100 is the highest JPEG quality; the compress result is not checked, so true
            // means only that no exception was thrown.
            fos.flush();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存图片到相册
     * @param context
     * @param picPath
     */
    public static void saveImageToAlbum(Context context, String picPath) {
        // Above P means Q and later, which matches the RequiresApi on the MediaStore copy.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            saveImageToMediaStore(context, picPath);
        } else {
            // No copy is made here; the scan only registers the existing path with its MIME type.
            MediaScannerConnection.scanFile(context, new String[]{picPath}, new String[]{"image/jpeg"}, null);
        }
    }

    /**
     * 保存视频到相册
     */
    public static void saveVideoToAlbum(Context context, String videoPath) {
        // Same version split as for images, with video/mp4 as the scan MIME type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            saveVideoToMediaStore(context, videoPath);
        } else {
            MediaScannerConnection.scanFile(context, new String[]{videoPath}, new String[]{"video/mp4"}, null);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void saveImageToMediaStore(Context context, String pictureFilePath) {
        // The current time in milliseconds prefixes the display name, so repeated saves get
        // distinct names.
        long date = System.currentTimeMillis();

        //设置文件参数到ContentValues中
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, date + "-photo.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // IS_PENDING 1 hides the entry from other apps until the copy finishes.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        ContentResolver resolver = context.getContentResolver();
        //设置文件存放位置
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        // insert returns null when the media store can't take the entry; nothing is saved then.
        if (uri == null) {
            return;
        }
        // Both the descriptor and the input stream are closed by try-with-resources even when
        // reading fails.
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w", null);
             BufferedInputStream buf = new BufferedInputStream(new FileInputStream(pictureFilePath))) {
            //开始写入文件
            FileOutputStream fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            // The file is copied in 2048-byte chunks; read returns -1 at end of file, which ends
            // the loop.
            byte[] bytes = new byte[2048];
            int len = 0;
            while ((len = buf.read(bytes)) >= 0) {
                bos.write(bytes, 0, len);
                bos.flush();
            }
            buf.close();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A copy that failed leaves no entry behind, rather than a partly written one.
            resolver.delete(uri, null, null);
            return;
        }
        //写入完成后把IS_PENDING置0，使文件对外部应用可见
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void saveVideoToMediaStore(Context context, String filePath) {
        long date = System.currentTimeMillis();

        //设置文件参数到ContentValues中
        ContentValues values = new ContentValues();
        // index stays -1 for a null or empty path, which selects the timestamped default name.
        int index = -1;
        if(!TextUtils.isEmpty(filePath)){
            index = filePath.lastIndexOf(File.separator);
        }
        // Takes the part after the last separator when there is one and it isn't the final
        // character. Example: "/a/b/clip.mp4" gives "clip.mp4", while "/a/b/" or a bare "clip.mp4"
        // with no separator falls back to the time-based "-video.mp4" name.
        String fileName = index >= 0 && index < filePath.length() - 1 ? filePath.substring(index + 1) : date + "-video.mp4";
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        ContentResolver resolver = context.getContentResolver();
        //设置文件存放位置
        Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
            return;
        }
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w", null);
             BufferedInputStream buf = new BufferedInputStream(new FileInputStream(filePath))) {
            //开始写入文件
            FileOutputStream fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            byte[] bytes = new byte[2048];
            int len = 0;
            while ((len = buf.read(bytes)) >= 0) {
                bos.write(bytes, 0, len);
                bos.flush();
            }
            buf.close();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // As with images, a failed copy deletes the pending entry instead of leaving it half
            // written.
            resolver.delete(uri, null, null);
            return;
        }
        //写入完成后把IS_PENDING置0，使文件对外部应用可见
        values.clear();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
    }
}
