/*
 * Bridges one lazily created Hatom player's voice talk to a uniapp JavaScript callback. Module
 * calls reach this singleton, which sets the player's voice source directly and queues start and
 * stop on a one-thread executor, so they never overlap and run in call order. The player reports
 * talk status through onTalkStatus, which wraps it in JSON and posts it to a Handler. The Handler
 * passes it to the JS callback registered last, and status arriving while none is set is dropped.
 */
package com.velrotor.hatom.voice;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.HatomPlayer;
import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HatomVoiceManager implements PlayCallback.VoiceTalkCallback {

    private static HatomVoiceManager instance;
    /**
     * Shared by every method below; getHatomPlayer creates it on first use.
     */
    private HatomPlayer mHatomPlayer = null;
    private UniJSCallback mVoiceStatusCallback = null;
    /**
     * Runs start and stop one at a time, in the order they were called; its one thread ends when
     * idle.
     */
    private final Executor mTalkExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * Built with no Looper argument, so it delivers on the Looper of the thread that first calls
     * getInstance. This moves status off whatever thread the player reports on.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mVoiceStatusCallback != null) {
                // invokeAndKeepAlive leaves the JS callback usable, so later status events reach
                // it too.
                mVoiceStatusCallback.invokeAndKeepAlive(msg.obj);
            }
            return false;
        }
    });

    /*
     *
     * 类方法
     *
     */
    private HatomVoiceManager() {

    }

    public static HatomVoiceManager getInstance() {
        if (instance == null) {
            synchronized (HatomVoiceManager.class) {
                if (instance == null) {
                    instance = new HatomVoiceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the player once and registers this object as its voice callback, so the player can
     * report talk status to onTalkStatus.
     */
    private HatomPlayer getHatomPlayer() {
        if (mHatomPlayer == null) {
            mHatomPlayer = new DefaultHatomPlayer();
            mHatomPlayer.setVoiceStatusCallback(this);
            mHatomPlayer.setPlayConfig(new PlayConfig());
        }

        return mHatomPlayer;
    }


    /*
     *
     * 对外接口
     *
     */
    public void setVoiceStatusCallback(UniJSCallback callback) {
        this.mVoiceStatusCallback = callback;
    }

    public void setVoiceDataSource(String url, Map<String, String> params) {
        HatomPlayer hatomPlayer = getHatomPlayer();
        hatomPlayer.setVoiceDataSource(url, params);
    }

    /**
     * The start call runs on the talk executor, so this returns before talk begins and results
     * arrive only through onTalkStatus.
     */
    public void startVoiceTalk() {
        // The player is fetched on the caller's thread, so it is never created on the executor.
        final HatomPlayer hatomPlayer = getHatomPlayer();
        mTalkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                hatomPlayer.startVoiceTalk();
            }
        });
    }

    /**
     * Stop is also fire-and-forget on the talk executor, after any start called before it.
     */
    public void stopVoiceTalk() {
        final HatomPlayer hatomPlayer = getHatomPlayer();
        mTalkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                hatomPlayer.stopVoiceTalk();
            }
        });
    }

    /*
     *
     * VoiceTalkCallback：语音对讲状态回调接口
     *
     */
    @Override
    public void onTalkStatus(PlayCallback.Status status, String errorCode) {
        // For example, FAILED becomes
        // {"type":"onTalkStatus","data":{"status":"FAILED","errorCode":errorCode}}; a status
        // outside these four leaves out the status key.
        JSONObject callbackJson = new JSONObject();
        callbackJson.put("type","onTalkStatus");

        JSONObject dataJson = new JSONObject();
        if (status == PlayCallback.Status.SUCCESS) {
            dataJson.put("status", "SUCCESS");
        }
        if (status == PlayCallback.Status.FAILED) {
            dataJson.put("status", "FAILED");
        }
        if (status == PlayCallback.Status.EXCEPTION) {
            dataJson.put("status", "EXCEPTION");
        }
        if (status == PlayCallback.Status.FINISH) {
            dataJson.put("status", "FINISH");
        }
        dataJson.put("errorCode",errorCode);

        callbackJson.put("data", dataJson);

        // Message.obtain reuses a pooled message, and the Handler, not this thread, calls the JS
        // side.
        Message msg = Message.obtain();
        msg.obj = callbackJson;
        mHandler.sendMessage(msg);
    }
}
