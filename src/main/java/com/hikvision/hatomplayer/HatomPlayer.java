/*
 * Contract a caller uses to drive one player: give it a config, a data source, a surface and a
 * status callback, then start it. After that it controls playback (pause, resume, stream quality,
 * seeking, speed, frame position) and side jobs such as screenshots, recording, audio, digital
 * zoom and fish-eye correction. Voice talk has its own data source, its own callback and its own
 * start and stop pair, kept apart from playback.
 */
package com.hikvision.hatomplayer;

import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;

import java.util.Map;

/**
 * 播放器对外接口：取流、播放、抓图、录像、鱼眼和语音对讲
 */
public interface HatomPlayer {

    void setPlayConfig(PlayConfig playConfig);

    void setDataSource(String url, Map<String, String> params);

    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    void setPlayStatusCallback(PlayCallback.PlayStatusCallback callback);

    void start();

    void stop();

    void pause();

    void resume();

    int changeStream(Quality quality);

    void seekPlayback(String seekTime);

    String getOSDTime();

    boolean setPlaybackSpeed(PlaybackSpeed speed);

    PlaybackSpeed getPlaybackSpeed();

    /**
     * Returns the picture in memory; only the first mJpegSize bytes of mJpegBuffer are the JPEG,
     * the rest of the buffer is not part of it.
     */
    JPEGData screenshot();

    /**
     * Writes the picture and a thumbnail to the two given paths and reports the outcome as an int
     * status instead of data.
     */
    int screenshot(String filePath, String thumbnailPath);

    int startRecord(String filePath);

    int startRecordAndConvert(String filePath);

    int stopRecord();

    int enableAudio(boolean enable);

    int openDigitalZoom(Rect original, Rect current);

    int closeDigitalZoom();

    int setFishEyeEnable(boolean enable);

    int setFishEyeMode(int fishEyeMode, int screenType);

    void setOriginalFECParam(float x, float y, int viewWidth, int viewHeight);

    void handleFishEyeCorrect(boolean zoomIn, float zoomScale, float moveSpeed, float x, float y);

    void playFile(String filePath);

    long getTotalTime();

    long getPlayedTime();

    int setCurrentFrame(double progress);

    void setVoiceStatusCallback(PlayCallback.VoiceTalkCallback callback);

    void setVoiceDataSource(String url, Map<String, String> params);

    void startVoiceTalk();

    void stopVoiceTalk();
}
