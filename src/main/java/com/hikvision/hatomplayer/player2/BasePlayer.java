/*
 * Abstract player front end that stores the play and talk sources, the play config and the
 * callback, which subclasses read when they open sessions. Subclasses implement the stream
 * operations and report header data, body data, errors and the end of playback through
 * PlayerCallback.
 */
package com.hikvision.hatomplayer.player2;

import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;

import java.util.Map;

/**
 * <pre>
 *     @description: 播放器，抽象对外接口
 * </pre>
 */
public abstract class BasePlayer {
    /**
     * May be null; HpsPlayer checks it before each notification.
     */
    protected PlayerCallback callback;
    protected String url;
    protected Map<String, String> params;
    protected String talkUrl;
    protected Map<String, String> talkParams;
    protected PlayConfig playConfig;
    /**
     * Session handles for the main stream and the talk stream, kept apart; -1 means no open
     * session.
     */
    protected int playHandle = -1;
    protected int talkHandle = -1;

    public void setCallback(PlayerCallback callback){
        this.callback = callback;
    }

    //设置对讲地址
    public void setTalkSource(String url, Map<String, String> params){
        this.talkUrl = url;
        this.talkParams = params;
    }

    //设置播放地址
    public void setDataSource(String url,Map<String, String> params){
        this.url = url;
        this.params = params;
    }
    //设置播放配置
    public void setPlayConfig(PlayConfig playConfig){
        this.playConfig = playConfig;
    }
    public abstract int play();//播放流
    public abstract int pause();//暂停
    public abstract int resume(); //恢复
    public abstract int stop();//停止播放
    public abstract int setSpeed(float speed);//播放速度
    public abstract int sendVoiceData(byte[] data, int size); // 对讲发送数据
    public abstract int changeStream(Quality quality);//切换码流
    public abstract int startTalk();//对讲
    public abstract int stopTalk();//停止对讲

    /**
     * Default option hooks ignore their arguments and return 0; a subclass overrides the ones it
     * supports.
     */
    public int applyOption(int opt, int value) {
        return 0;
    }
    public int applyOption(int opt, int value1, int value2) {
        return 0;
    }
    public int applyOption(int opt, int value1, int value2, int value3) {
        return 0;
    }
    public int applyAltOption(int opt, int value) {
        return 0;
    }

    // 回调接口
    public interface PlayerCallback {

        //音频编码类型
        void audioEncodeType(int audioEncode);

        /**
         * 播放的头数据
         *
         * @param headData 头数据
         * @param size 大小
         */
        void headData(byte[] headData, int size,StreamType streamType);

        /**
         * 播放的数据
         */
        void bodyData(byte[] bodyData, int size, StreamType streamType);

        /**
         * 出现异常
         */
        void onError(StreamType streamType, int error);

        /**
         * 播放完成的回调
         */
        void onPlaybackFinish();

    }
}
