/*
 * Drives a native audio engine that both plays and records. openEngine configures the engine for
 * one encode type and starts playback and recording. feedData queues incoming bytes for the engine
 * on a single background thread. Recorded bytes come back through the engine callback to the
 * inherited listener. The running flag is set only at the end of a successful open and cleared
 * first in closeEngine, and it decides whether queued data still reaches the engine. closeEngine
 * stops recording, then playback, then closes the engine.
 */
package com.hikvision.hatomplayer.audio;

import android.util.Log;

import com.hikvision.audio.AudioCodecParam;
import com.hikvision.audio.AudioEngine;
import com.hikvision.audio.AudioEngineCallBack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioEngineCodec extends AudioCodec {

    /**
     * One worker thread keeps inputData calls in the same order as the feedData calls and off the
     * caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private AudioEngine engine;
    /**
     * Volatile because openEngine and closeEngine write it on the caller's thread while the
     * executor task reads it.
     */
    private volatile boolean running = false;

    public AudioEngineCodec() {
    }

    /**
     * Returns null for any type outside the four recognised values, and openEngine turns that into
     * its own error code. Example: 49153 gives codec type 2, 8000 Hz and 64000 bit/s, and every
     * case is mono with bit width 2 and volume 100.
     */
    private AudioCodecParam buildCodecParam(int audioEncodeType) {
        Log.i("HAudioEngine", "current audioEncodeType is " + Integer.toHexString(audioEncodeType));
        AudioCodecParam param = new AudioCodecParam();
        param.nVolume = 100;
        param.nChannel = 1;
        param.nBitWidth = 2;
        if (audioEncodeType == 49155) {
            param.nCodecType = 3;
            param.nSampleRate = 16000;
            param.nBitRate = 16000;
        } else if (audioEncodeType == 49153) {
            param.nCodecType = 2;
            param.nSampleRate = 8000;
            param.nBitRate = 64000;
        } else if (audioEncodeType == 49154) {
            param.nCodecType = 1;
            param.nSampleRate = 8000;
            param.nBitRate = 64000;
        } else if (audioEncodeType == 49156) {
            param.nCodecType = 4;
            param.nSampleRate = 8000;
            param.nBitRate = 16000;
        } else {
            Log.e("HAudioEngine", "the device audio type is not support by AudioEngineSDK for android ,type : " + audioEncodeType);
            return null;
        }

        return param;
    }

    @Override
    public int feedData(final byte[] data, final int length) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it was queued, so data queued just before
                // closeEngine is dropped instead of being sent to a closed engine.
                if (running && engine != null)
                    engine.inputData(data, length);
            }
        });
        // Reports 1 as soon as the data is queued, so the result says nothing about whether the
        // engine accepted it.
        return 1;
    }

    @Override
    public int openEngine(int audioEncodeType) {
        // The engine object is created once and reused across later open/close cycles.
        if (engine == null)
            engine = new AudioEngine(3);
        int ret;
        if ((ret = engine.open()) != 0) { // 打开设备
            Log.e("HAudioEngine", "audio engine open failed, error:" + ret);
            return ret;
        }

        AudioCodecParam param;
        // An unsupported type closes the engine that was already opened and returns a fixed code
        // that differs from the engine's own error codes.
        if ((param = buildCodecParam(audioEncodeType)) == null) {
            engine.close();
            return 64028683;
        }

        engine.setAECType(0);

        // The same parameters are applied to both the play and the record mode, so both sides
        // share the same codec, rate and channel settings.
        if ((ret = engine.setAudioParam(param, 2)) != 0) { // 设置播放参数
            Log.e("HAudioEngine", "audio.setAudioParam PARAM_MODE_PLAY failed, error:" + ret);
            engine.close();
            return ret;
        }

        if ((ret = engine.setAudioParam(param, 1)) != 0) { // 设置录音参数
            Log.e("HAudioEngine", "audio.setAudioParam PARAM_MODE_RECORDE failed, error:" + ret);
            engine.close();
            return ret;
        }

        if ((ret = engine.setAudioCallBack(new AudioEngineCallBack.RecordDataCallBack() {
            @Override
            public void onRecordDataCallBack(int dataType, byte[] data, int dataLen) {
                //录音数据转交给监听者
                RecordDataListener recordListener = listener;
                // Copying the field into a local first means a concurrent setListener(null) cannot
                // turn into a null call between the check and the call.
                if (recordListener != null)
                    recordListener.onRecordData(data, dataLen);
            }
        }, 2)) != 0) { // 设置数据回调函数
            Log.e("HAudioEngine", "audio.setAudioCallBack RECORDE_DATA_CALLBACK failed, error:" + ret);
            engine.close();
            return ret;
        }
        if ((ret = engine.startPlay()) != 0) { // 开始播放
            Log.e("HAudioEngine", "audio.startPlay failed, error:" + ret);
            engine.close();
            return ret;
        }
        if ((ret = engine.startRecord()) != 0) { // 开始录音
            Log.e("HAudioEngine", "audio.startRecord failed, error:" + ret);
            // Playback has already started at this point, so it is stopped before the engine is
            // closed.
            engine.stopPlay();
            engine.close();
            return ret;
        }
        Log.e("HAudioEngine", "ISMSNetPlayer openAudioEngine success!");
        // Set only after every step has succeeded, so queued data never reaches a half-configured
        // engine.
        running = true;
        return 1;
    }

    @Override
    public void closeEngine() {
        // Does nothing if openEngine never created an engine.
        if (engine == null)
            return;
        // Cleared before the engine is stopped, so pending executor tasks stop calling inputData.
        running = false;
        engine.stopRecord();
        engine.stopPlay();
        engine.close();
    }
}
