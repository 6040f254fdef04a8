/*
 * Combines a stream source, a decoder and display, and an audio engine behind the player
 * interface. HpsPlayer fetches media and calls back into this object, registered in the
 * constructor, with header and body data, errors and playback end; headers and non-talk bodies go
 * to StreamPlayer, while talk bodies feed the current AudioCodec, whose recorded data is sent back
 * through HpsPlayer. Status reaches the app through the play and talk callbacks, with the error
 * code as a string and -1 passed with SUCCESS and FINISH. The url and params are kept so
 * seekPlayback can restart the source from another startTime.
 */
package com.hikvision.hatomplayer;

import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.audio.AudioCodec;
import com.hikvision.hatomplayer.audio.AudioEngineCodec;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.player.StreamPlayer;
import com.hikvision.hatomplayer.player2.BasePlayer;
import com.hikvision.hatomplayer.player2.HpsPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 默认播放器：HpsPlayer取流，StreamPlayer解码、显示、抓图和录像，AudioEngineCodec负责对讲音频
 */
public class DefaultHatomPlayer implements HatomPlayer, BasePlayer.PlayerCallback {

    /**
     * The form of the startTime/endTime params, so an OSD time can be handed back to seekPlayback.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private final HpsPlayer hpsPlayer = new HpsPlayer();
    private final StreamPlayer streamPlayer = new StreamPlayer();
    /**
     * Created in audioEncodeType and nulled in closeAudio; bodyData reads it once into a local so
     * the check and the feed use the same instance.
     */
    private AudioCodec audioCodec;
    /**
     * Reset to 0 before each talk start; only 1 counts as an opened engine.
     */
    private int audioOpenResult;
    private PlayCallback.PlayStatusCallback playStatusCallback;
    private PlayCallback.VoiceTalkCallback voiceTalkCallback;
    private String url;
    /**
     * Kept as given and put back on the source after each seek.
     */
    private Map<String, String> params;
    /**
     * The step StreamPlayer has actually reached; starts at NORMAL.
     */
    private PlaybackSpeed playbackSpeed = PlaybackSpeed.NORMAL;

    public DefaultHatomPlayer() {
        hpsPlayer.setCallback(this);
    }

    private void notifyPlayStatus(PlayCallback.Status status, int errorCode) {
        if (playStatusCallback != null) {
            playStatusCallback.onPlayerStatus(status, String.valueOf(errorCode));
        }
    }

    private void notifyTalkStatus(PlayCallback.Status status, int errorCode) {
        if (voiceTalkCallback != null) {
            voiceTalkCallback.onTalkStatus(status, String.valueOf(errorCode));
        }
    }

    @Override
    public void setPlayConfig(PlayConfig playConfig) {
        hpsPlayer.setPlayConfig(playConfig);
        streamPlayer.setPlayConfig(playConfig);
    }

    @Override
    public void setDataSource(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
        hpsPlayer.setDataSource(url, params);
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        streamPlayer.playOnSurface(surfaceHolder);
    }

    @Override
    public void setPlayStatusCallback(PlayCallback.PlayStatusCallback callback) {
        playStatusCallback = callback;
        // The decoder gets the same callback so it can report status itself.
        streamPlayer.setStatusCallback(callback);
    }

    @Override
    public void start() {
        // A zero return sends no status from here; only failures are reported.
        int ret = hpsPlayer.play();
        if (ret != 0) {
            notifyPlayStatus(PlayCallback.Status.FAILED, ret);
        }
    }

    @Override
    public void stop() {
        hpsPlayer.stop();
        streamPlayer.stop();
    }

    @Override
    public void pause() {
        hpsPlayer.pause();
        streamPlayer.pause();
    }

    @Override
    public void resume() {
        hpsPlayer.resume();
        streamPlayer.resume();
    }

    @Override
    public int changeStream(Quality quality) {
        return hpsPlayer.changeStream(quality);
    }

    /**
     * Restarts the time-range playback from seekTime; the data source keeps its own startTime.
     */
    @Override
    public void seekPlayback(String seekTime) {
        // Copying leaves the caller's map untouched; with no params the seek source carries only
        // startTime.
        Map<String, String> seekParams = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        seekParams.put("startTime", seekTime);
        // Both buffers are cleared so frames from before the seek are not shown after it.
        streamPlayer.resetSourceBuffer();
        streamPlayer.resetDisplayCallback();
        hpsPlayer.setDataSource(url, seekParams);
        int ret = hpsPlayer.play();
        // The seek parameters are used for this one play; restoring them means a later start plays
        // from the original startTime.
        hpsPlayer.setDataSource(url, params);
        if (ret != 0) {
            notifyPlayStatus(PlayCallback.Status.FAILED, ret);
        }
    }

    @Override
    public String getOSDTime() {
        long time = streamPlayer.getOSDTime();
        // -1 means no frame time is known yet, so an empty string is returned.
        if (time == -1) {
            return "";
        }
        // Formatted in the JVM's default zone with its offset, in the same form as startTime, so
        // the text can go straight back to seekPlayback.
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(time));
    }

    /**
     * The stream is asked for the new rate, and the player steps to it one doubling or halving at a
     * time.
     */
    @Override
    public boolean setPlaybackSpeed(PlaybackSpeed speed) {
        // If the source refuses the rate the decoder is left as it was.
        if (hpsPlayer.setSpeed(speed.value) != 0) {
            return false;
        }
        // Relies on neighbouring enum constants being one doubling apart: two steps faster means
        // two fast() calls, with playbackSpeed updated after each, so a failure leaves it at the
        // last step reached.
        while (playbackSpeed != speed) {
            boolean faster = speed.ordinal() > playbackSpeed.ordinal();
            if ((faster ? streamPlayer.fast() : streamPlayer.slow()) != 0) {
                return false;
            }
            playbackSpeed = PlaybackSpeed.values()[playbackSpeed.ordinal() + (faster ? 1 : -1)];
        }
        return true;
    }

    @Override
    public PlaybackSpeed getPlaybackSpeed() {
        return playbackSpeed;
    }

    @Override
    public JPEGData screenshot() {
        return streamPlayer.captureJpeg();
    }

    @Override
    public int screenshot(String filePath, String thumbnailPath) {
        return streamPlayer.capture(filePath, thumbnailPath);
    }

    @Override
    public int startRecord(String filePath) {
        return streamPlayer.startRecord(filePath);
    }

    @Override
    public int startRecordAndConvert(String filePath) {
        return streamPlayer.startRecordAndConvert(filePath);
    }

    @Override
    public int stopRecord() {
        return streamPlayer.stopRecord();
    }

    @Override
    public int enableAudio(boolean enable) {
        return streamPlayer.setAudioEnabled(enable);
    }

    @Override
    public int openDigitalZoom(Rect original, Rect current) {
        return streamPlayer.openDigitalZoom(original, current);
    }

    @Override
    public int closeDigitalZoom() {
        return streamPlayer.closeDigitalZoom();
    }

    @Override
    public int setFishEyeEnable(boolean enable) {
        return streamPlayer.setFishEyeEnabled(enable);
    }

    @Override
    public int setFishEyeMode(int fishEyeMode, int screenType) {
        return streamPlayer.setRegion(fishEyeMode, screenType);
    }

    @Override
    public void setOriginalFECParam(float x, float y, int viewWidth, int viewHeight) {
        streamPlayer.moveZoomTo(x, y, viewWidth, viewHeight);
    }

    @Override
    public void handleFishEyeCorrect(boolean zoomIn, float zoomScale, float moveSpeed, float x, float y) {
        streamPlayer.setZoom(zoomIn, zoomScale, moveSpeed, x, y);
    }

    @Override
    public void playFile(String filePath) {
        streamPlayer.openFile(filePath);
    }

    @Override
    public long getTotalTime() {
        return streamPlayer.getTotalTime();
    }

    @Override
    public long getPlayedTime() {
        return streamPlayer.getPlayedTime();
    }

    @Override
    public int setCurrentFrame(double progress) {
        return streamPlayer.seekToProgress(progress);
    }

    @Override
    public void setVoiceStatusCallback(PlayCallback.VoiceTalkCallback callback) {
        voiceTalkCallback = callback;
    }

    @Override
    public void setVoiceDataSource(String url, Map<String, String> params) {
        hpsPlayer.setTalkSource(url, params);
    }

    /**
     * The talk session reports the device's encode type while it starts, which opens the audio
     * engine; SUCCESS needs both.
     */
    @Override
    public void startVoiceTalk() {
        // audioEncodeType runs during startTalk and sets this, so it must be cleared first.
        audioOpenResult = 0;
        int ret = hpsPlayer.startTalk();
        if (ret != 0) {
            notifyTalkStatus(PlayCallback.Status.FAILED, ret);
        } else if (audioOpenResult != 1) {
            hpsPlayer.stopTalk();
            closeAudio();
            notifyTalkStatus(PlayCallback.Status.FAILED, audioOpenResult);
        } else {
            notifyTalkStatus(PlayCallback.Status.SUCCESS, -1);
        }
    }

    @Override
    public void stopVoiceTalk() {
        hpsPlayer.stopTalk();
        closeAudio();
    }

    private void closeAudio() {
        if (audioCodec != null) {
            audioCodec.closeEngine();
            audioCodec = null;
        }
    }

    @Override
    public void audioEncodeType(int audioEncode) {
        // Closes any earlier engine, so a repeated report never leaves two open.
        closeAudio();
        audioCodec = new AudioEngineCodec();
        audioCodec.setListener(new AudioCodec.RecordDataListener() {
            @Override
            public void onRecordData(byte[] data, int length) {
                // Microphone data recorded by the engine is sent to the device.
                hpsPlayer.sendVoiceData(data, length);
            }
        });
        audioOpenResult = audioCodec.openEngine(audioEncode);
    }

    @Override
    public void headData(byte[] headData, int size, StreamType streamType) {
        int ret = streamPlayer.inputStreamHeader(headData, size, streamType);
        if (ret != 0) {
            notifyPlayStatus(PlayCallback.Status.FAILED, ret);
        }
    }

    @Override
    public void bodyData(byte[] bodyData, int size, StreamType streamType) {
        // Talk data is the device's audio for the local engine, not for the video decoder.
        if (streamType == StreamType.STREAM_TALK) {
            AudioCodec codec = audioCodec;
            if (codec != null) {
                codec.feedData(bodyData, size);
            }
        } else {
            streamPlayer.inputStreamData(bodyData, size, streamType);
        }
    }

    @Override
    public void onError(StreamType streamType, int error) {
        // Source errors go to the talk or play callback according to the stream they came from.
        if (streamType == StreamType.STREAM_TALK) {
            notifyTalkStatus(PlayCallback.Status.EXCEPTION, error);
        } else {
            notifyPlayStatus(PlayCallback.Status.EXCEPTION, error);
        }
    }

    @Override
    public void onPlaybackFinish() {
        notifyPlayStatus(PlayCallback.Status.FINISH, -1);
    }
}
