/*
 * Runs runtime permission requests for the microphone and for storage and reports the outcome
 * through an OnPermissionListener. When nothing needs asking, the listener is called at once with
 * success; otherwise it is stored in the singleton, and the host must forward
 * onRequestPermissionsResult or, for the all-files access screen on Android 11 and later,
 * onActivityResult, both matched on request code 32. Only one pending listener is kept, so a new
 * request replaces the previous caller's listener.
 */
package com.velrotor.hatom.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请工具
 *
 */
public class PermissionUtil {
    /**
     * Created lazily by getInstance; because the pending listener is stored on it, results reach
     * whichever caller asked last.
     */
    private static PermissionUtil instance = null;

    private OnPermissionListener mPermissionListener;

    /**
     * One request code serves both the permission dialog and the settings screen, so each result
     * handler filters on it.
     */
    private static final int PERMISSION_REQ_ID = 32;


    private PermissionUtil() {
    }

    public static PermissionUtil getInstance() {
        // Double-checked creation: the inner check stops two threads that both saw null from
        // building two instances.
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 请求权限
     * @param activity
     * @param onPermissionListener
     */
    public void requestPermissions(Activity activity, OnPermissionListener onPermissionListener) {
        // A null activity is treated as nothing to ask, and the listener is told success.
        if(activity != null) {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }

            // The listener is stored only when a dialog is shown; otherwise it is answered
            // directly below.
            if (permissions.size() > 0) {
                mPermissionListener = onPermissionListener;
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), PERMISSION_REQ_ID);
                return;
            }
        }
        if (onPermissionListener != null) {
            onPermissionListener.onCompleted(true,"");
        }
    }

    /**
     * 请求视频存储权限
     * @param activity
     * @param onPermissionListener
     */
    public void requestFilePermission(Activity activity,  OnPermissionListener onPermissionListener){
        // From Android 11 (R) storage access goes through the all-files access setting, whose
        // result comes back via onActivityResult rather than the permission dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                mPermissionListener = onPermissionListener;
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + activity.getPackageName());
                intent.setData(uri);
                activity.startActivityForResult(intent, PERMISSION_REQ_ID);
            }else{
                if(onPermissionListener != null){
                    onPermissionListener.onCompleted(true,"");
                }
            }
        }else{
            // Older versions ask for write and read separately; if both are already held the call
            // succeeds at once.
            if(activity != null) {
                List<String> permissions = new ArrayList<>();
                if (ActivityCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (ActivityCompat.checkSelfPermission(activity,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                if (permissions.size() > 0) {
                    mPermissionListener = onPermissionListener;
                    ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), PERMISSION_REQ_ID);
                    return;
                }

            }
            if (onPermissionListener != null) {
                onPermissionListener.onCompleted(true,"");
            }
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if (requestCode == PERMISSION_REQ_ID) {
            // Only the R-and-later settings path uses startActivityForResult here, so lower
            // versions report nothing from this method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The result code is not used; the current access state alone decides the outcome.
                if (Environment.isExternalStorageManager()) {
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(true,"");
                    }
                }else{
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(false, "存储权限获取失败");
                    }
                }
            }
        }

    }


    /**
     * 监请求权限后的回调处理
     *
     * @param requestCode  请求code
     * @param permissions  请求权限的数组
     * @param grantResults 对应权限的结果数组
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is ignored and the listener is not called.
        if (requestCode == PERMISSION_REQ_ID && grantResults != null && grantResults.length > 0) {
            boolean isAllow = true;
            for (int i = 0; i < grantResults.length; i++) {
                // The first denied permission reports its message and ends the loop, so the
                // listener fires once per result. Example: results [GRANTED, DENIED] for write and
                // read report only the read message.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllow = false;
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                    }
                    break;
                }
            }

            if(isAllow) {
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(true,"");
                }
            }
        }
    }

    /**
     * 获取权限失败的提示信息
     *
     * @param permission 没有获取的权限
     */
    private String getPermissionMsg(String permission) {
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "存储卡写权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            return "相机权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            return "麦克风权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return "存储卡读权限被禁止啦！";
        }
        // Any permission not listed above yields an empty message.
        return "";
    }

    /**
     * msg is empty on success, and otherwise holds the first denied permission's message or the
     * storage failure text.
     */
    public interface OnPermissionListener {
        /**
         * 请求权限后的回调
         *
         * @param isAllow 是否给了权限
         * @param msg 错误信息
         */
        void onCompleted(boolean isAllow, String msg);
    }
}
