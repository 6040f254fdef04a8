/*
 * Static helpers that each act on one native player port, passed in explicitly; the class has no
 * fields and keeps nothing between calls. getJpegData sizes a buffer from the picture dimensions,
 * or asks the library for the size when the decoder type is 1, and then fills the buffer through
 * getBmpEx. setupPrivateRender chooses a font and switches overlay rendering on or off flag by
 * flag. setDisplayCallback reports SUCCESS once, on the first displayed frame. LocalPlayer calls
 * setupPrivateRender and then setDisplayCallback after opening a file and before starting
 * playback.
 */
package com.hikvision.hatomplayer.player;

import android.os.Environment;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.file.PlayerFileUtils;
import com.hikvision.hatomplayer.log.PlayerLog;

import java.io.File;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

/**
 * 播放器操作帮助类
 *
 */
public class PlayerHelper {
    /**
     * 获取一张JPEG格式的数据
     *
     * @param port player port
     * @return jpeg数据
     */
    public static JPEGData getJpegData(final int port) {

        JPEGData jpegData = new JPEGData();

        // 初始化变量
        Player.MPInteger nPicWidth = new Player.MPInteger();
        Player.MPInteger nPicHeight = new Player.MPInteger();

        // The picture size is needed first because the default buffer size is derived from it; if
        // no size is available the method returns null.
        if (!Player.getInstance().getPictureSize(port, nPicWidth, nPicHeight)) {
            PlayerLog.error("Player getPictureSize fail!"
                    + " playerPort=" + port
                    + " errorCode is " + PlayerErrors.describe(Player.getInstance().getLastError(port)));
            return null;
        }
        jpegData.mOriginalHeight = nPicHeight.value;
        jpegData.mOriginalWidth = nPicWidth.value;

        // Width times height times 4, plus 54 bytes; for example, 1920x1080 gives 8294454 bytes.
        int jpegBuffSize = jpegData.mOriginalHeight * jpegData.mOriginalWidth * 4 + 54;
        Player.MPInteger jpegSize = new Player.MPInteger();
        // 硬解码时先查询所需的缓冲区大小
        if (Player.getInstance().getDecoderType(port) == 1) {
            // A query with a null buffer and length 0 fills jpegSize with the size needed. A
            // failed query is only logged, and whatever jpegSize then holds replaces the computed
            // size.
            if (!Player.getInstance().getBmpEx(port, null, 0, jpegSize)) {
                PlayerLog.error("Player getJPEG fail! "
                        + "playerPort=" + port
                        + " errorCode is " + PlayerErrors.describe(Player.getInstance().getLastError(port)));
            }
            jpegBuffSize = jpegSize.value;
        }

        // Catches a zero picture area or a non-positive queried size before any buffer is
        // allocated.
        if (jpegBuffSize <= 0) {
            PlayerLog.error("Player getJPEG size <= 0 ! "
                    + "playerPort=" + port
                    + " errorCode is " + PlayerErrors.describe(Player.getInstance().getLastError(port)));
            return null;
        }

        byte[] jpegBuff = new byte[jpegBuffSize];
        if (!Player.getInstance().getBmpEx(port, jpegBuff, jpegBuffSize, jpegSize)) {
            PlayerLog.error("Player getBMP() fail!"
                    + " playerPort=" + port
                    + " errorCode is " + PlayerErrors.describe(Player.getInstance().getLastError(port)));
            return null;
        }

        // A successful call that reports a size of zero or less is still treated as a failure.
        if (jpegSize.value <= 0) {
            PlayerLog.error("Player  jpegSize.value <= 0 !"
                    + " playerPort=" + port
                    + " errorCode is " + PlayerErrors.describe(Player.getInstance().getLastError(port)));
            return null;
        }

        // The buffer can be larger than the data it holds; mJpegSize gives the number of valid
        // bytes.
        jpegData.mJpegBuffer = jpegBuff;
        jpegData.mJpegSize = jpegSize.value;

        PlayerLog.info("Player getJPEGData success!"
                + " playerPort=" + port);

        return jpegData;
    }

    /**
     * When privateData is false, flags 1, 2, 8, 16 and 32 are turned off but 4 stays on. When it
     * is true, all six flags are turned on together with the listed sub-flags of 16 and 32. The
     * IVS callback is registered only when privateData is true and callback is non-null, and it
     * forwards every value except the port.
     */
    public static void setupPrivateRender(final int port, boolean privateData, boolean waterEnable, final PlayCallback.PrivateDataCallback callback) {
        //渲染私有数据所用的字体
        String font = PlayerFileUtils.getExternalFilesDirPath() + "/font/songti.ttf";
        // The fallback path is built from the system root directory and is not checked for
        // existence.
        if (!PlayerFileUtils.fileExists(font)) {
            //字体文件不存在时使用系统字体
            font = Environment.getRootDirectory().getAbsolutePath() + File.separator + "fonts" + File.separator + "Roboto-Black.ttf";
        }

        // Set only when a watermark is enabled; otherwise the ratio is left unchanged.
        if (waterEnable) {
            Player.getInstance().setPrivateFatio(port, 1.0f);
        }
        Player.getInstance().setOverlayPriInfoFlag(port, 32, 1, font);
        if (!privateData) {
            //关闭私有数据渲染
            Player.getInstance().renderPrivateData(port, 1, 0);
            Player.getInstance().renderPrivateData(port, 2, 0);
            Player.getInstance().renderPrivateData(port, 4, 1);
            Player.getInstance().renderPrivateData(port, 8, 0);
            Player.getInstance().renderPrivateData(port, 16, 0);
            Player.getInstance().renderPrivateData(port, 32, 0);

        } else {

            //打开私有数据渲染
            Player.getInstance().renderPrivateData(port, 1, 1);
            Player.getInstance().renderPrivateData(port, 2, 1);
            Player.getInstance().renderPrivateData(port, 4, 1);
            Player.getInstance().renderPrivateData(port, 8, 1);

            Player.getInstance().renderPrivateData(port, 16, 1);
            Player.getInstance().renderPrivateDataEx(port, 16, 1, 1);
            Player.getInstance().renderPrivateDataEx(port, 16, 2, 1);
            Player.getInstance().renderPrivateDataEx(port, 16, 4, 1);
            Player.getInstance().renderPrivateDataEx(port, 16, 8, 1);

            Player.getInstance().renderPrivateData(port, 32, 1);
            Player.getInstance().renderPrivateDataEx(port, 32, 1, 1);
            Player.getInstance().renderPrivateDataEx(port, 32, 2, 1);
            Player.getInstance().renderPrivateDataEx(port, 32, 4, 1);

            if (callback != null) {
                Player.getInstance().setIVSDrawFunCallback(port, new PlayerCallBack.PlayerIVSDrawFunCB() {

                    @Override
                    public void onIVSDrawFun(int port, int objectNum,
                                             int left, int top, int right, int bottom,
                                             int leftT, int topT, int rightB, byte[] bytes) {
                        callback.onPrivateData(objectNum, left, top, right, bottom, leftT, topT, rightB, bytes);
                    }
                });
            }
        }
    }

    /**
     * 设置播放器状态回调
     *
     * @param port           播放库端口号
     * @param statusCallback 回调
     * @return true-设置状态回调成功
     */
    public static boolean setDisplayCallback(final int port, final PlayCallback.PlayStatusCallback statusCallback) {
        // A one-element array lets the anonymous callback change a flag it captures, since
        // captured locals must be effectively final. Each call to this method gets its own flag,
        // so SUCCESS fires once per registration.
        final boolean[] rendered = {false};
        // Returns the library's registration result. The callback is registered even when
        // statusCallback is null, in which case frames are simply ignored.
        return Player.getInstance().setDisplayCB(port, new PlayerCallBack.PlayerDisplayCB() {
            @Override
            public void onDisplay(int callbackPort, byte[] data, int width, int height, int pre1, int pre2, int frames, int timestamp) {
                // Frames from other ports are ignored.
                if (port == callbackPort) {
                    //首帧显示时通知播放成功
                    if (statusCallback != null && !rendered[0]) {
                        rendered[0] = true;
                        statusCallback.onPlayerStatus(PlayCallback.Status.SUCCESS, "-1");
                        PlayerLog.info("PlayerPort=" + port + "正在为您播放本地视频中···········");
                    }
                }
            }
        });
    }
}
