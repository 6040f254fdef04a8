/*
 * Stand-in for the Hikvision audio engine library (a device: microphone and speaker), plain. While
 * recording is on it hands the callback one frame of encoded silence every 40 ms, of the size the
 * record parameters' bit rate gives; it keeps what it is given to play.
 */
package com.hikvision.audio;

import java.io.ByteArrayOutputStream;

public class AudioEngine {

    public static final int FRAME_MILLIS = 40;
    public static final int ERROR_ORDER = 0x80000002;
    public static final int ERROR_PARAM = 0x80000003;

    private boolean opened;
    private boolean playing;
    private volatile boolean recording;
    private AudioCodecParam playParam;
    private AudioCodecParam recordParam;
    private AudioEngineCallBack.RecordDataCallBack recordCallBack;
    private Thread recorder;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    public AudioEngine(int mode) {
    }

    public synchronized int open() {
        opened = true;
        return 0;
    }

    public synchronized int close() {
        stopRecord();
        playing = false;
        opened = false;
        return 0;
    }

    public int setAECType(int type) {
        return 0;
    }

    /** mode 1 sets the record parameters, mode 2 the play parameters. */
    public synchronized int setAudioParam(AudioCodecParam param, int mode) {
        if (!opened) {
            return ERROR_ORDER;
        }
        if (param == null || param.nBitRate <= 0 || param.nSampleRate <= 0) {
            return ERROR_PARAM;
        }
        if (mode == 1) {
            recordParam = param;
        } else if (mode == 2) {
            playParam = param;
        } else {
            return ERROR_PARAM;
        }
        return 0;
    }

    public synchronized int setAudioCallBack(AudioEngineCallBack.RecordDataCallBack callBack, int type) {
        recordCallBack = callBack;
        return 0;
    }

    public synchronized int startPlay() {
        if (!opened || playParam == null) {
            return ERROR_ORDER;
        }
        playing = true;
        return 0;
    }

    public synchronized int stopPlay() {
        playing = false;
        return 0;
    }

    public synchronized int inputData(byte[] data, int length) {
        if (!playing) {
            return ERROR_ORDER;
        }
        played.write(data, 0, length);
        return 0;
    }

    /** What was given to play so far. */
    public synchronized byte[] getPlayedData() {
        return played.toByteArray();
    }

    public synchronized int startRecord() {
        if (!opened || recordParam == null || recordCallBack == null) {
            return ERROR_ORDER;
        }
        if (recording) {
            return 0;
        }
        final int frameSize = recordParam.nBitRate / 8 * FRAME_MILLIS / 1000;
        final AudioEngineCallBack.RecordDataCallBack callBack = recordCallBack;
        recording = true;
        recorder = new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    try {
                        Thread.sleep(FRAME_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (recording) {
                        callBack.onRecordDataCallBack(1, new byte[frameSize], frameSize);
                    }
                }
            }
        }, "AudioEngine-record");
        recorder.setDaemon(true);
        recorder.start();
        return 0;
    }

    public synchronized int stopRecord() {
        recording = false;
        if (recorder != null) {
            recorder.interrupt();
            recorder = null;
        }
        return 0;
    }
}
