/*
 * Drives HPSClient sessions for live view, time-range playback and voice talk. play chooses
 * playback when params hold both startTime and endTime and live view otherwise. Each start path
 * registers a callback that checks the session handle before forwarding headers, data, the end of
 * playback or errors to PlayerCallback through dispatchStreamData and notifyError. playHandle and
 * talkHandle are separate sessions, with -1 meaning none. play and startTalk stop the existing
 * session first, while changeStream swaps in the new session only after it starts. setPlayConfig
 * and setDataSource must be called before play or changeStream.
 */
package com.hikvision.hatomplayer.player2;

import android.text.TextUtils;

import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.file.Preconditions;
import com.hikvision.hpsclient.AudioParam;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.HPSDataCallback;
import com.hikvision.hpsclient.HPSVoiceDataCallBack;

import java.util.Map;

/**
 * <pre>
 *     @description:底层封装HPSClient
 * </pre>
 */
public class HpsPlayer extends BasePlayer {

    /**
     * Makes sure onPlaybackFinish fires only once per stream; play and changeStream reset it.
     */
    private boolean playbackFinished = false;

    private int createSession() {
        return HPSClient.createSession();
    }

    private void applyTimeout() {
        // Only positive timeouts are applied; zero or a negative value leaves this call out.
        int timeout = playConfig.timeout;
        if (timeout > 0) {
            HPSClient.setRtspTimeout(playHandle, timeout);
        }
    }

    @Override
    public int play() {
        int ret;

        // Both checks run before any existing session is stopped.
        Preconditions.checkNotNull(playConfig, "playInfo is null ,you should setPlayConfig() before play");
        String playUrl = Preconditions.checkNotEmpty(url, "url is null,you should setDataSource() before play");

        if (playHandle != -1) {
            // 停止已经播放
            stop();
        }

        // On -1 play returns at once, with playHandle left at -1.
        playHandle = createSession();
        if (playHandle == -1) {
            return -1;
        }
        // Reset so the new stream can report its end of playback once.
        playbackFinished = false;

        String startTime = "";
        String endTime = "";
        String token ="";

        // A missing key gives null, and hasBothParams treats null as empty, so a request with only
        // startTime still starts live view.
        if(params!=null&&!params.isEmpty()){
            startTime = params.get("startTime");
            endTime = params.get("endTime");
            token = params.get("token");
        }

        applyTimeout();

        boolean isInitTimeEffective = hasBothParams(startTime, endTime);

        if (isInitTimeEffective) {

            ret = startPlayback(playUrl, token, startTime, endTime);

        } else {

            // isFirstSession is true, so a failed start destroys this session and clears
            // playHandle.
            ret = startLive(playHandle, playUrl, token, true);
        }

        return ret;
    }

    @Override
    public int resume() {
        if (playHandle == -1) {
            //must call play method success
            return -1;
        }
        boolean result = HPSClient.resume(playHandle);
        if (!result) {
            // On failure this returns HPSClient's own error code for the session, not -1.
            return HPSClient.getLastError(playHandle);
        }
        return 0;
    }

    @Override
    public int stop() {
        if (playHandle == -1) {
            return 0;
        }
        // The results of stop and destroySession are ignored here, so the handle is cleared in
        // every case.
        HPSClient.stop(playHandle);
        HPSClient.destroySession(playHandle);
        playHandle = -1;
        return 0;
    }

    @Override
    public int stopTalk() {
        if (talkHandle == -1) {
            return 0;
        }
        // If either step fails, its error code is returned and talkHandle keeps its value.
        boolean result = HPSClient.stop(talkHandle);
        if (!result) {
            return HPSClient.getLastError(talkHandle);
        }
        boolean destroyResult = HPSClient.destroySession(talkHandle);
        if (!destroyResult) {
            return HPSClient.getLastError(talkHandle);
        }
        talkHandle = -1;
        return 0;
    }

    @Override
    public int startTalk() {
        // checkNotEmpty returns the URL it checked.
        String talkPlayUrl = Preconditions.checkNotEmpty(talkUrl, "talkUrl is null");
        String talkToken = "";

        if (talkHandle != -1) {
            // 停止已经播放
            stopTalk();
        }
        talkHandle = HPSClient.createSession();
        if (talkHandle == -1) {
            return -1;
        }

        if(talkParams!=null&&!talkParams.isEmpty()){
            talkToken =talkParams.get("token");
        }
        boolean result = HPSClient.startVoiceTalk(talkHandle, new HPSVoiceDataCallBack() {
            @Override
            public void onHPSVoiceData(int handle, int type, byte[] data, int dataSize) {
                // Compares against the current talkHandle field, so data from a session that has
                // since been stopped or replaced is dropped.
                if (handle == talkHandle && callback != null) {
                    //音频数据
                    callback.bodyData(data,dataSize,StreamType.STREAM_TALK);
                }
            }

            @Override
            public void onHPSVoiceException(int handle, int type, int status/*talk status*/) {
                //当前对讲流
                if (handle == talkHandle) {
                    notifyError(StreamType.STREAM_TALK, status);
                }
            }
        }, talkPlayUrl, talkToken);



        // A failed start only destroys the session; after a successful start, later failures also
        // stop it.
        if (!result) {
            // 获取错误码 HPSClient 自己定义的错误码
            int error = HPSClient.getLastError(talkHandle);
            //释放资源
            HPSClient.destroySession(talkHandle);
            talkHandle = -1;
            return error;
        }
        // Audio info is read only after the talk starts, and its encodeType is reported through
        // audioEncodeType before the method returns 0.
        AudioParam audioParam = new AudioParam();
        boolean audioInfoResult = HPSClient.getAudioInfo(talkHandle, audioParam);
        if (!audioInfoResult) {
            int error = HPSClient.getLastError(talkHandle);
            HPSClient.stop(talkHandle);
            HPSClient.destroySession(talkHandle);
            talkHandle = -1;
            return error;
        }
        //音频编码类型
        if (callback != null){
            callback.audioEncodeType(audioParam.encodeType);
        }


        return 0;
    }

    /**
     * isFirstSession tells whether the handle is playHandle; only then is the session released and
     * the field cleared on failure. changeStream releases its own new session.
     */
    private int startLive(final int handle, final String playUrl, final String token, boolean isFirstSession) {
        // 开启实时播放
        boolean result = HPSClient.startRealPlay(handle, new HPSDataCallback() {

            @Override
            public void onHPSException(int callbackHandle, int type/*never used*/, int status/*play status*/) {
                //当前点播流
                if (callbackHandle == handle) {
                    notifyError(StreamType.STREAM_REAL_PLAY, status);
                }
            }

            @Override
            public void onHPSStreamData(int callbackHandle, int type/*frame head or data end or data*/, byte[] data, int dataSize) {
                // Compares against the handle captured at start rather than playHandle, so a
                // session opened by changeStream keeps delivering once it becomes playHandle.
                if (callbackHandle == handle) {
                    dispatchStreamData(type, data, dataSize, StreamType.STREAM_REAL_PLAY);
                }
            }
        }, playUrl, token, playConfig.waterConfig);

        if (!result) {
            // 获取错误码 HPSClient 自己定义的错误码
            int error = HPSClient.getLastError(handle);
            if (isFirstSession) {
                //释放资源
                HPSClient.destroySession(handle);
                playHandle = -1;
            }
            return error;
        } else {
            return 0;
        }
    }

    /**
     * Always uses playHandle; on failure the session is destroyed and the field is cleared.
     */
    private int startPlayback(final String playUrl, final String token, final String startTime, final String endTime) {
        // 按时间开启回放流
        boolean result = HPSClient.playbackByTimeEx(playHandle, new HPSDataCallback() {
            @Override
            public void onHPSException(int handle, int type/*never used*/, int status/*play status*/) {
                //当前点播流
                if (handle == playHandle) {
                    notifyError(StreamType.STREAM_FILE, status);
                }
            }

            @Override
            public void onHPSStreamData(int handle, int type/*frame head or data end or data*/, byte[] data, int dataSize) {
                // Compares against the current playHandle, so data from a playback session that
                // changeStream has replaced is dropped.
                if (handle == playHandle) {
                    dispatchStreamData(type, data, dataSize, StreamType.STREAM_FILE);
                }

            }
        }, playUrl, token, startTime, endTime, playConfig.waterConfig);


        if (!result) {
            // 获取错误码 HPSClient 自己定义的错误码
            int ret = HPSClient.getLastError(playHandle);
            //释放资源
            HPSClient.destroySession(playHandle);
            playHandle = -1;
            return ret;
        } else {
            return 0;
        }
    }


    @Override
    public int changeStream(Quality quality) {
        Preconditions.checkNotNull(playConfig, "playInfo is null ,you should setPlayConfig() before changeStream");
        String playUrl = Preconditions.checkNotEmpty(url, "url is null,you should setDataSource() before changeStream");

        // The new session starts while the old one keeps playing, and the old one is stopped only
        // after the new one succeeds, so a failed switch leaves the current stream running.
        int newPlayHandle = createSession();
        if (newPlayHandle == -1) {
            return -1;
        }


        // Only the token is read and startTime and endTime are ignored, so changeStream always
        // starts a live stream, even during playback.
        String token ="";
        if(params!=null&& !params.isEmpty()){
            token = params.get("token");
        }

        int ret = startLive(newPlayHandle, playUrl, token, false);

        if (ret == 0) {
            // stop must run before the assignment because it releases whatever playHandle holds
            // and resets it to -1.
            stop();
            playbackFinished = false;
            playHandle = newPlayHandle;
            return 0;
        } else {
            // 新的开流失败，停流并释放
            HPSClient.stop(newPlayHandle);
            HPSClient.destroySession(newPlayHandle);
            return ret;
        }
    }

    @Override
    public int setSpeed(float speed) {
        if (playHandle == -1) {
            return -1;
        }
        // The speed value is passed to changeRate unchanged.
        boolean result = HPSClient.changeRate(playHandle, speed);
        if (!result) {
            return HPSClient.getLastError(playHandle);
        }
        return 0;
    }


    @Override
    public int sendVoiceData(byte[] data, int size) {
        if (talkHandle == -1) {
            return -1;
        }
        // The result of sendVoiceData is not checked, so 0 is returned whenever a talk session
        // exists.
        HPSClient.sendVoiceData(talkHandle, data, size);
        return 0;
    }

    @Override
    public int pause() {
        if (playHandle == -1) {
            return -1;
        }
        boolean result = HPSClient.pause(playHandle);
        if (!result) {
            return HPSClient.getLastError(playHandle);
        }
        return 0;
    }

    private void dispatchStreamData(int messageType, byte[] data, int dataSize, StreamType type) {
        if (callback == null) {
            return;
        }
        switch (messageType) {
            // Header data, body data (stream or voice) and the end of playback; other types are
            // dropped.
            case HPSClient.STREAM_HEAD:
                //头数据
                callback.headData(data, dataSize,type);
                break;
            case HPSClient.STREAM_DATA:
            case HPSClient.VOICE_DATA:
                //流数据
                callback.bodyData(data,dataSize,type);
                break;
            case HPSClient.STREAM_PLAYBACK_FINISH:
                // 回放结束，只通知一次
                if (!playbackFinished) {
                    // Further finish messages for this stream are ignored until play or
                    // changeStream resets the flag.
                    playbackFinished = true;
                    callback.onPlaybackFinish();
                }
                break;
            default:
                break;
        }
    }

    private boolean hasBothParams(String startTime, String endTime) {
        // TextUtils.isEmpty counts null as empty, so both values must be non-null and non-empty.
        return !TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime);
    }

    /**
     * The HPSClient status is passed on unchanged as the error code.
     */
    private void notifyError(StreamType streamType,int status){
        if(callback!=null){
            callback.onError(streamType,status);
        }
    }

}
