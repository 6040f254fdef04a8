/*
 * Plays a local recording file through the native player on a port supplied by the caller.
 * playVideo registers the file-reference and end callbacks, opens the file, sets up private-data
 * rendering and the first-frame display callback, then starts rendering on whichever surface was
 * set last. On any failure it frees the port and returns the library's last error. The end
 * callback reports FINISH and releases the port through stopVideo. The surface, config and status
 * callback have to be set before playVideo, and a port of -1 makes the other methods return
 * without acting.
 */
package com.hikvision.hatomplayer.player;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.log.PlayerLog;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

/**
 * Implements the file-reference callback only so that playVideo can register this instance; the
 * notification itself is ignored.
 */
class LocalPlayer implements PlayerCallBack.PlayerFileRefCB {

    private SurfaceTexture surfaceTexture = null;
    private SurfaceHolder surfaceHolder = null;
    private PlayConfig playConfig;
    private PlayCallback.PlayStatusCallback statusCallback;

    LocalPlayer() {
    }

    /**
     * A SurfaceTexture takes precedence and is used through playEx. If neither surface is set the
     * method returns false, and playVideo reports that as a play() failure with the library's last
     * error.
     */
    private boolean startPlayer(final int port) {
        if (surfaceTexture != null) {
            return Player.getInstance().playEx(port, surfaceTexture);
        } else if (surfaceHolder != null) {
            return Player.getInstance().play(port, surfaceHolder);
        }
        return false;
    }

    /**
     * Returns -1 both for a -1 port and when getFileTime fails, and logs the library error code on
     * failure.
     */
    public long getTotalTime(final int port) {
        if (-1 == port) {
            PlayerLog.info("Current PlayerPort is -1, getTotalTime invalid!");
            return -1;
        }

        long totalTime = Player.getInstance().getFileTime(port);
        if (-1 == totalTime) {
            PlayerLog.error("MediaPlayer getTotalTime fail!"
                    + " playerPort=" + port
                    + "getFileTime() ErrorCode=" + Player.getInstance().getLastError(port));
        }

        return totalTime;
    }

    /**
     * Stops playback, closes the file and frees the port in that order. It logs each failure and
     * carries on, so the result is 1 in every case, including a -1 port.
     */
    public int stopVideo(final int port) {
        if (-1 == port) {
            PlayerLog.info("Current PlayerPort is -1, stopVideo invalid!");
            return 1;
        }

        if (!Player.getInstance().stop(port)) {
            PlayerLog.error("MediaPlayer stop() failed!"
                    + " 播放库端口号是" + port
                    + ",mErrorCode is " + Player.getInstance().getLastError(port));
        }

        if (!Player.getInstance().closeFile(port)) {
            PlayerLog.error("MediaPlayer closeFile() failed!"
                    + " 播放库端口号是" + port
                    + ",mErrorCode is " + Player.getInstance().getLastError(port));
        }

        if (!Player.getInstance().freePort(port)) {
            PlayerLog.error("MediaPlayer freePort() failed!"
                    + " 播放库端口号是" + port
                    + ",mErrorCode is " + Player.getInstance().getLastError(port));
        }

        PlayerLog.info("播放库端口号：" + port + "，释放成功");
        return 1;
    }

    /**
     * Expects a port already obtained from the player library, because every failure path frees
     * it. Returns 1 on success, otherwise the library's last error for the step that failed.
     */
    public int playVideo(final int port, String path) {

        //设置播放结束回调函数
        PlayerCallBack.PlayerPlayEndCB playEndCB = new PlayerCallBack.PlayerPlayEndCB() {
            @Override
            public void onPlayEnd(int callbackPort) {
                // The callback is bound to this port, so end events for other ports are ignored.
                if (port == callbackPort) {
                    // 通知视频播放完毕
                    if (statusCallback != null) {
                        statusCallback.onPlayerStatus(PlayCallback.Status.FINISH, "-1");
                    }
                    PlayerLog.info("PlayerPort=" + port + "的本地视频播放结束！");
                    // Teardown happens here, after the listener has been told, so the port is
                    // freed without a separate stop call.
                    stopVideo(callbackPort);
                }
            }
        };

        PlayerCallBack.PlayerFileRefCB refCB = this;

        if (!Player.getInstance().setFileRefCB(port, refCB)) {
            int error = Player.getInstance().getLastError(port);
            PlayerLog.error("playVideo failed!"
                    + " Port=" + port + " ,setFileRefCB() ErrorCode is = " + error);
            Player.getInstance().freePort(port);
            return error;
        }

        if (!Player.getInstance().setFileEndCB(port, playEndCB)) {
            int error = Player.getInstance().getLastError(port);
            PlayerLog.error("playVideo failed!"
                    + " Port=" + port + " ,setFileEndCB() ErrorCode is = " + error);
            Player.getInstance().freePort(port);
            return error;
        }

        if (!Player.getInstance().openFile(port, path)) {
            int error = Player.getInstance().getLastError(port);
            PlayerLog.error("playVideo failed!"
                    + " Port=" + port + " ,openFile() ErrorCode is = " + error);
            Player.getInstance().freePort(port);
            return error;
        }

        // Requires setPlayConfig to have been called first, because playConfig is dereferenced
        // here. No private-data callback is passed for local files, and watermark mode is on
        // whenever waterConfig is non-null.
        PlayerHelper.setupPrivateRender(port, playConfig.privateData, playConfig.waterConfig != null, null);
        if (!PlayerHelper.setDisplayCallback(port, statusCallback)) {
            int error = Player.getInstance().getLastError(port);
            PlayerLog.error("playVideo failed!"
                    + " Port=" + port + " ,setDisplayCB() ErrorCode is = " + error);
            // From this step on the file is open, so failures also close it before freeing the
            // port.
            Player.getInstance().closeFile(port);
            Player.getInstance().freePort(port);
            return error;
        }

        if (!startPlayer(port)) {
            int error = Player.getInstance().getLastError(port);
            PlayerLog.error("playVideo failed!"
                    + " Port=" + port + " ,play() ErrorCode is = " + error);
            Player.getInstance().closeFile(port);
            Player.getInstance().freePort(port);
            return error;
        }

        PlayerLog.info("程序猿您好！接下来将由：PlayerPort=" + port + "给您播放本地录像视频");
        return 1;
    }

    /**
     * Seeks by frame number, not by time. The total time multiplied by progress only guards
     * against a zero or failed duration, and then progress scales the frame count. Example:
     * progress 0.25 on a 1000-frame file seeks to frame 250, while progress 0 returns 0 without
     * seeking. Returns 1 on success, 0 when the seek is skipped, or the library error.
     */
    public int setPlayTime(final int port, double progress) {
        if (-1 == port) {
            PlayerLog.info("Current PlayerPort is -1, setPlayTime invalid!");
            return 0;
        }

        // getTotalTime returns -1 on failure, so any positive progress gives a negative product
        // here and the seek is skipped.
        if ((long) (getTotalTime(port) * progress) <= 0) {
            return 0;
        }

        int fSeek = (int) (progress * Player.getInstance().getFileTotalFrames(port));

        if (Player.getInstance().setCurrentFrameNum(port, fSeek)) {
            return 1;
        }

        int error = Player.getInstance().getLastError(port);
        PlayerLog.error("MediaPlayer setCurrentFrameNum fail!"
                + " playerPort=" + port
                + "setCurrentFrameNum() ErrorCode=" + error);
        return error;
    }



    /**
     * Returns -1 for a -1 port; otherwise it passes the library's played-time value through
     * unchanged.
     */
    public int getPlayedTime(final int port) {
        if (-1 == port) {
            PlayerLog.info("Current PlayerPort is -1, getPlayedTime invalid!");
            return -1;
        }
        return Player.getInstance().getPlayedTime(port);
    }

    @Override
    public void onFileRefDone(int i) {
        // do nothing
    }

    /**
     * Clearing the holder keeps only one surface set at a time, so the most recent setter wins.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceHolder = null;
        this.surfaceTexture = surfaceTexture;
    }

    /**
     * Clears the texture so that startPlayer falls through to play with this holder.
     */
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceTexture = null;
        this.surfaceHolder = surfaceHolder;
    }

    /**
     * Has to be called before playVideo, which reads privateData and waterConfig from it.
     */
    public void setPlayConfig(PlayConfig config) {
        this.playConfig = config;
    }

    public void setStatusCallback(PlayCallback.PlayStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }
}
