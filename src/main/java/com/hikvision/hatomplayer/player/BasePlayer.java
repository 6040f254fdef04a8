/*
 * Declares the operations a player on one native port has to offer: opening files, feeding stream
 * data, zoom, capture, recording and speed control. It also holds the state that subclasses share,
 * namely the port, the play configuration and two callbacks. The setters only store references,
 * and subclasses read these fields when they act. port starts at -1, the same value LocalPlayer's
 * methods treat as meaning there is no port.
 */
package com.hikvision.hatomplayer.player;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.StreamType;

/**
 * 播放器具备的功能
 *
 */
public abstract class BasePlayer {
    /**
     * 当前播放端口
     */
    protected int port = -1;
    /**
     * Stays null until setPlayConfig is called.
     */
    protected PlayConfig playConfig;
    /**
     * The same callback type that PlayerHelper.setDisplayCallback and LocalPlayer use to report
     * SUCCESS and FINISH.
     */
    protected PlayCallback.PlayStatusCallback statusCallback;
    /**
     * The callback type to which PlayerHelper.setupPrivateRender forwards overlay object data.
     */
    protected PlayCallback.PrivateDataCallback privateDataCallback;

    public void setPlayConfig(PlayConfig config) {
        this.playConfig = config;
    }

    public void setPrivateDataCallback(PlayCallback.PrivateDataCallback callback) {
        this.privateDataCallback = callback;
    }

    public void setStatusCallback(PlayCallback.PlayStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public abstract int closeDigitalZoom();

    public abstract int setAudioEnabled(boolean enabled);

    public abstract int inputStreamData(byte[] data, int length, StreamType streamType);

    public abstract int inputStreamHeader(byte[] data, int length, StreamType streamType);

    public abstract int setExpectedFrameRate(float frameRate);

    public abstract int setFishEyeEnabled(boolean enabled);

    public abstract int setZoom(boolean zoomIn, float zoomScale, float moveSpeedSize, float zoomX, float zoomY);

    public abstract void moveZoomTo(float screenX, float screenY, int screenWidth, int screenHeight);

    public abstract int resume();

    public abstract int pause();

    public abstract int setDecodeThreadNum(int threadNum);

    public abstract long getTotalTime();

    public abstract long getOSDTime();

    public abstract long getPlayedTime();

    public abstract long getCurrentFrame();

    public abstract JPEGData captureJpeg();

    public abstract int capture(String filePath, String thumbnailPath);

    public abstract int startRecord(String filePath);

    public abstract int playOnSurface(SurfaceHolder surfaceHolder);

    public abstract int playOnTexture(SurfaceTexture surfaceTexture);

    public abstract int openFile(String filePath);

    public abstract int setRegion(int mode, int index);

    public abstract int stop();

    public abstract int setVideoWindow(SurfaceHolder surfaceHolder);

    public abstract int setVideoWindow(SurfaceTexture surfaceTexture);

    /**
     * LocalPlayer.setPlayTime takes the same kind of double and treats it as a fraction of the
     * file's frames.
     */
    public abstract int seekToProgress(double progress);

    public abstract int startRecordAndConvert(String filePath);

    public abstract int openDigitalZoom(Rect original, Rect current);

    public abstract int resetDisplayCallback();

    public abstract int resetSourceBuffer();

    public abstract int stopRecord();

    public abstract int fast();

    public abstract int getFrameRate();

    public abstract int slow();
}
