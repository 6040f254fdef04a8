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
    protected PlayConfig playConfig;
    protected PlayCallback.PlayStatusCallback statusCallback;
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

    public abstract int play();

    public abstract int isAudioEnabled(boolean disable);

    public abstract int inputData(byte[] data, int length, StreamType streamType);

    public abstract int openStream(byte[] data, int length, StreamType streamType);

    public abstract int setVolume(float volume);

    public abstract int setMute(boolean on);

    public abstract int customZoom(boolean enable, float x, float y, float screenWidth, float screenHeight);

    public abstract void moveZoomTo(float screenX, float screenY, int screenWidth, int screenHeight);

    public abstract int resume();

    public abstract int pause();

    public abstract int setPlayerSpeed(int speed);

    public abstract long getTotalTime();

    public abstract int getPlayStatus();

    public abstract long getPlayedTime();

    public abstract long getCurrentFrame();

    public abstract JPEGData captureJpeg();

    public abstract int captureBitmap(String saveFile);

    public abstract int saveRecord(String saveFile);

    public abstract int playOnSurface(SurfaceHolder surfaceHolder);

    public abstract int playOnTexture(SurfaceTexture surfaceTexture);

    public abstract int openFile(String filePath);

    public abstract int setRegion(int displayRegionNum, int displayRegion);

    public abstract int stop();

    public abstract int stopOnSurface(SurfaceHolder surfaceHolder);

    public abstract int stopOnTexture(SurfaceTexture surfaceTexture);

    public abstract int seekToProgress(double progress);

    public abstract int convertFile(String srcPath, String outPath);

    public abstract int setCropRect(Rect cropRectSize, Rect imgRectSize);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getDecoderType();

    public abstract int getLastError();

    public abstract int getFrameRate();

    public abstract int getDisplayStatus();
}
