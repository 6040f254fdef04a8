/*
 * Static Java front for a native streaming client library: each operation is a native method, and
 * the public wrappers only check their arguments and work out extra length values before they call
 * it. createSession returns an int, and the other calls take such an int as their first argument.
 * The static block loads four native libraries in a fixed order when the class initializes.
 * Watermark settings become JSON through one cached Gson instance. Stream and voice data reach the
 * caller through the callback objects passed in.
 */
package com.hikvision.hpsclient;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HPS client. This class can not be instantiated.
 */
public class HPSClient {

    /**
     * The only key GSONS ever uses.
     */
    private static final String KEY_DEFAULT = "defaultGson";

    /**
     * A concurrent map used as a lazy cache for getGson.
     */
    private static final Map<String, Gson> GSONS = new ConcurrentHashMap<>();

    /**
     * Message option codes 0x01 to 0x09, made public for callers; nothing in this class reads
     * them.
     */
    public static final int HPS_MSGOPT_SERVER_TCP_ADDR = 0x01;

    public static final int HPS_MSGOPT_NOT_SUPPORT_TRANS_PS = 0x02;

    public static final int HPS_MSGOPT_OPEN_TRANS_PS_FAIL = 0x03;

    public static final int HPS_MSGOPT_DEVICE_CHANGED_ENCODE = 0x04;

    public static final int HPS_MSGOPT_SEND_HEARTBEAT_FAIL = 0x05;

    public static final int HPS_MSGOPT_NOT_TRANS_PS_STREAM = 0x06;

    public static final int HPS_MSGOPT_RECV_MSG_FROM_SERVER = 0x07;

    public static final int HPS_MSGOPT_RECV_SERVER_HEAD = 0x08;

    public static final int HPS_MSGNOTIFY_RECV_MSG_FROM_SERVER = 0x09;

    /**
     * Stream data kinds; 0x01 and 0x02 are also message codes above, so a value alone does not
     * show which group it belongs to.
     */
    public static final int STREAM_HEAD = 0x01;

    public static final int STREAM_DATA = 0x02;

    public static final int VOICE_DATA = 0x12;

    public static final int STREAM_PLAYBACK_FINISH = 0x64;

    public static final int STREAM_SDP = 0x0A;

    public static final int STREAM_ALL_FRAME_INDEX = 0x0B;

    public static final int STREAM_SINGLE_FRAME_INFO = 0x0C;

    /**
     * Transport mode codes, a run from 0x9000 to 0x9004.
     */
    public static final int RTPRTSP_TRANSMODE     = 0x9000;

    public static final int RTPTCP_TRANSMODE      = 0x9001;

    public static final int RTPUDP_TRANSMODE      = 0x9002;

    public static final int RTPTCP_INITIATIVE_TRANSMODE      = 0x9003;

    public static final int RTPTCP_PASSITIVE_TRANSMODE = 0x9004;

    private HPSClient() {
        // Throws even when reached by reflection, so the class is used only through its static
        // members.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    static {
        // If any library cannot be loaded, class initialization fails and none of the native
        // methods can be called.
        System.loadLibrary("crypto_1.1.1d");
        System.loadLibrary("ssl_1.1.1d");
        System.loadLibrary("HPSClient");
        System.loadLibrary("HPSClientSDK");
    }

    private static <T> T checkNotNull(T reference, String errorMessage) {
        return Objects.requireNonNull(reference, errorMessage);
    }

    /**
     * Null and "" both throw NullPointerException; whitespace passes.
     */
    private static String checkStringNotNull(String str, String errorMessage) {
        if (TextUtils.isEmpty(str)) {
            throw new NullPointerException(errorMessage);
        }
        return str;
    }

    private static Gson getGson() {
        // Two threads can both miss the lookup and each build a Gson; the instances are configured
        // alike, so the output does not depend on which one is kept.
        Gson gson = GSONS.get(KEY_DEFAULT);
        if (null == gson) {
            // serializeNulls writes null fields, such as an unset offset list, as JSON null
            // instead of leaving them out, and disableHtmlEscaping leaves characters like < and =
            // in watermark text unescaped.
            gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
            GSONS.put(KEY_DEFAULT, gson);
        }
        return gson;
    }


    private native static boolean startRealPlay(int i, HPSDataCallback hpsDataCallback, String url,
                                               String indexCode, int indexCodeLength, String waterJson, int waterLength);

    /**
     * Example: indexCode "abc" goes out with length 3, while null or "" goes out with 0. A null
     * waterConfig sends "" with length 0, and otherwise the JSON is sent with its length() in
     * UTF-16 units, not in UTF-8 bytes.
     */
    public static boolean startRealPlay(int id, HPSDataCallback callback ,String url,String indexCode,WaterConfig waterConfig){
        checkNotNull(callback, "HPSDataCallback can`t is null!");
        checkStringNotNull(url,"RealPlay url can`t is empty!");
        //noinspection ConstantConditions
        String waterJson = null != waterConfig ? getGson().toJson(waterConfig) : "";
        return startRealPlay(id, callback, url, indexCode, TextUtils.isEmpty(indexCode) ? 0 : indexCode.length(), waterJson, waterJson.length());
    }

    private native static boolean startVoiceTalk(int i, HPSVoiceDataCallBack callBack, String url, String indexCode, int indexCodeLength);

    /**
     * Only callBack and url are required; indexCode may be null and then gets length 0.
     */
    public static boolean startVoiceTalk(int id, HPSVoiceDataCallBack callBack, String url,String indexCode){
        checkNotNull(callBack, "HPSVoiceDataCallBack can`t is empty!");
        checkStringNotNull(url,"VoiceTalk url can`t is empty!");
        return startVoiceTalk(id, callBack, url, indexCode, TextUtils.isEmpty(indexCode) ? 0 : indexCode.length());
    }

    /**
     * Both AbsTime bounds are required; dataIdentify is optional and goes out with length 0 when
     * empty.
     */
    @Deprecated
    public static boolean playbackByTime(int id, HPSDataCallback hpsDataCallBack, String url, String dataIdentify,
                                         AbsTime beforeTime, AbsTime afterTime) {
        checkNotNull(hpsDataCallBack, "HPSDataCallback can`t is null!");
        checkStringNotNull(url, "Playback url can`t is empty!");
        checkNotNull(beforeTime, "From time  can`t is null!");
        checkNotNull(afterTime, "To time url can`t is null!");
        return playbackByTime(id, hpsDataCallBack, url, dataIdentify, TextUtils.isEmpty(dataIdentify) ? 0 : dataIdentify.length(), beforeTime, afterTime);

    }

    /**
     * 播放
     *
     * @param id               id
     * @param hpsDataCallBack  数据回调，参考Java doc
     * @param url              播放地址
     * @param recordsegments   各个片段的times段信息
     * @param beforeTime       开始查询的时间
     * @param afterTime        结束查询的时间
     * @param waterConfig      水印配置，可不传
     * @return true 成功 false 失败
     */
    public static boolean playbackByTimeEx(int id,HPSDataCallback hpsDataCallBack,String url,String recordsegments,String beforeTime,String afterTime,WaterConfig waterConfig) {
        checkNotNull(hpsDataCallBack, "HPSDataCallback can`t is null!");
        checkStringNotNull(url, "Playback url can`t is empty!");
        // Here the time bounds are strings, and both must be non-empty; recordsegments is optional
        // and goes out with length 0 when null or empty.
        checkStringNotNull(beforeTime, "From time can`t is empty!");
        checkStringNotNull(afterTime, "To time can`t is empty!");
        // The watermark JSON is built as in startRealPlay, with "" when no config is given.
        String waterJson = null != waterConfig ? getGson().toJson(waterConfig) : "";
        return playbackByTimeEx(id, hpsDataCallBack, url, recordsegments, TextUtils.isEmpty(recordsegments) ? 0 : recordsegments.length(), beforeTime, afterTime, waterJson, waterJson.length());
    }

    private native static boolean playbackByTimeEx(int id, HPSDataCallback hpsDataCallBack, String url, String recordsegments, int recordSegmentLength, String beforeTime, String afterTime,String waterJson, int waterLength);

    @Deprecated
    private native static boolean playbackByTime(int id, HPSDataCallback hpsDataCallBack, String url, String dataIdentify,
                                                int identifyLength, AbsTime beforeTime, AbsTime afterTime);

    /**
     * These natives have no Java-side checks; their results come straight from the library.
     */
    public native static int createSession();

    public native static boolean destroySession(int id);

    public native static boolean initLib(boolean isDebug);

    public native static boolean finishLib();

    @Deprecated
    public native static boolean randomPlayByAbs(int id, AbsTime absTime,AbsTime absTime1);

    public native static boolean setRtspTimeout(int id, int millSecond);

    public native static boolean setExtractFrame(int id, int frameNum);

    public native static boolean pause(int id);

    public native static boolean resume(int id);

    public native static boolean getAudioInfo(int id, AudioParam audioParam);

    public native static boolean sendVoiceData(int id, byte[] date, int length);

    public native static boolean forceIFrame(int id);

    public native static boolean changeRate(int id, float rate);

    public native static boolean recordStream(int id, String recordUrl);

    public native static boolean stop(int id);

    public native static int getLastError(int id);

    private native static boolean startBroadcast(int taskId, HPSVoiceDataCallBack callBack, String url, String indexCode, String bearInfo, int bearInfoLength);

    /**
     * Unlike the other wrappers, indexCode is required here; bearInfo is the optional string whose
     * length is worked out.
     */
    public static boolean startBroadcast(int id, HPSVoiceDataCallBack callBack, String url,String indexCode,String bearInfo){
        checkNotNull(callBack, "HPSVoiceDataCallBack can`t is empty!");
        checkStringNotNull(url,"Broadcast url can`t is empty!");
        checkStringNotNull(indexCode,"Broadcast indexcodes can`t is empty!");
        return startBroadcast(id, callBack, url, indexCode, bearInfo, TextUtils.isEmpty(bearInfo) ? 0 : bearInfo.length());
    }

}
