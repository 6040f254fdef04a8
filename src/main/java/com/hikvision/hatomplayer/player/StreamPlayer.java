/*
 * Drives one player-library port for either a pushed byte stream or a local file, and adds raw or
 * format-converted recording, snapshots, digital zoom and fisheye correction on top of it. A
 * stream session starts with inputStreamHeader, which opens and starts a port through
 * handleHeaderData; inputStreamData then feeds bytes into that port. openFile instead gives a
 * fresh port to the embedded LocalPlayer and sets filePlaying. The port field is -1 when closed
 * and is checked by most methods. The render target chosen by playOnTexture or playOnSurface has
 * to be set before a header arrives, because playPort and the window helpers read it. Fisheye
 * control runs in order: setFishEyeEnabled(true), then setRegion, then moveZoomTo before each
 * setZoom.
 */
package com.hikvision.hatomplayer.player;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.convert.FormatConverter;
import com.hikvision.hatomplayer.convert.HikFormatConverter;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.file.PlayerFileUtils;
import com.hikvision.hatomplayer.file.Preconditions;
import com.hikvision.hatomplayer.log.PlayerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

/**
 * 码流播放类.
 */
public class StreamPlayer extends BasePlayer {

    /**
     * Header of the currently open stream, stored only after handleHeaderData succeeds.
     * inputStreamHeader compares against it to skip reopening, and startFormatRecord passes it to
     * the converter. stop() clears it only on the stream path.
     */
    private byte[] headerData = null;
    /**
     * Set by startRecord or startRecordAndConvert once setup succeeds, and cleared by stopRecord.
     * stop() reads it so a recording ends before the port is released.
     */
    private boolean recording = false;
    /**
     * FEC sub-port obtained by setRegion, or -1 when there is none. disableFishEye and the FEC
     * parameter calls act on it together with the main port.
     */
    private int fishEyePort = -1;
    /**
     * After playOnTexture or playOnSurface, at most one of surfaceTexture and surfaceHolder is
     * non-null. Every window helper tries the texture first, then the holder, and returns false
     * when both are null.
     */
    private SurfaceTexture surfaceTexture = null;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Output stream and target file for raw recording. writeRecordData opens the stream lazily,
     * and closeRecordStream clears both fields.
     */
    private FileOutputStream recordStream = null;
    private File recordFile = null;
    /**
     * Running total of bytes passed to inputStreamData, returned by getCurrentFrame. Nothing in
     * this class resets it.
     */
    private long totalInputBytes = 0;
    /**
     * Reused by getOSDTime, so no calendar or time holder is allocated on each call.
     */
    private Calendar calendar = null;
    private Player.MPSystemTime systemTime = null;
    /**
     * Outputs of setPTZ2Window in mode 0. moveZoomTo allocates them, and setZoom sends their
     * values back through setFishEyeParam.
     */
    private Player.MPFloat ptzOutputX;
    private Player.MPFloat ptzOutputY;

    /**
     * True after enableFEC succeeds. setRegion refuses to run without it, and releasePlayerPort
     * tears FEC down when it is set.
     */
    private boolean fishEyeEnabled;
    /**
     * Latest FEC parameters, read by moveZoomTo. setZoom uses their ptzParam and wideScanOffset,
     * and does nothing in modes 0 to 2 while this is null.
     */
    private Player.FISHEYE_PARAM fishEyeParam;
    /**
     * Correction mode stored by setRegion only on success; moveZoomTo and setZoom switch on it.
     */
    private int fishEyeMode;
    /**
     * View size captured by moveZoomTo and used by setZoom to normalise pixel coordinates, so both
     * stay 0 until the first moveZoomTo.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Drag start and drag target for fisheye moves, allocated lazily by moveZoomTo. setZoom
     * dereferences them, so moveZoomTo must run first.
     */
    private Player.PTZ_PARAM ptzPosition = null;
    private Player.PTZ_PARAM ptzTarget = null;

    /**
     * Set by openFile. While true, the time queries, seeking and stop() go to filePlayer instead
     * of the stream calls.
     */
    private boolean filePlaying = false;
    /**
     * Gets the same config, status callback and render target as this player, so file playback
     * uses the same settings as stream playback.
     */
    private LocalPlayer filePlayer = new LocalPlayer();

    /**
     * Converter used by startRecordAndConvert. stopRecord always stops and releases it, whichever
     * recording mode was started.
     */
    private FormatConverter recordClient = new HikFormatConverter();

    /**
     * 处理码流头
     * @param data 数据
     * @param dataSize 数据大小
     * @param openMode 打开模式，{@link StreamType}
     * @return Success 0, failed returns the error code
     */
    private int handleHeaderData(byte[] data, int dataSize, StreamType openMode) {
        // A new header first resets and releases the current port, so only one port is held at a
        // time. The result of the release is not checked here.
        if (this.port != -1) {
            Player.getInstance().resetSourceBuffer(this.port);
            releasePlayerPort();
        }

        // 打开码流
        // 获取端口号
        int port = Player.getInstance().getPort();

        // getPort returning -1 means no port could be taken. Nothing has been allocated yet, so no
        // cleanup is needed.
        if (-1 == port) {
            int errorCode = -1;
            PlayerLog.error("handleHeaderData fail! Player getPort is " + errorCode);
            return errorCode;
        }
        // 打开码流---设置模式，实时流为0，其余为1
        int streamMode = StreamType.STREAM_REAL_PLAY == openMode ? 0 : 1;
        boolean openResult = Player.getInstance().setStreamOpenMode(port, streamMode);
        if (!openResult) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(port));
            PlayerLog.error("handleHeaderData failed! Port=" + port + " ," + "setStreamOpenMode() ErrorCode is = "
                    + errorCode);
            // Each failure path frees the port it just took. When the earlier release succeeded,
            // this.port is already -1, so the object ends up holding no port.
            Player.getInstance().freePort(port);
            return errorCode;
        }

        // A non-empty configured key is given to the port before openStream. A null or empty key
        // skips the call.
        String secretKey = this.playConfig.secretKey;
        if (!TextUtils.isEmpty(secretKey)) {
            Player.getInstance().setSecretKey(port, 1, secretKey.getBytes(), 128);
        }

        // 打开码流-------上传文件头参数
        if (!Player.getInstance().openStream(port, data, dataSize, 5 * 1024 * 1024)) {
            // The buffer argument passed to openStream is 5 * 1024 * 1024 = 5,242,880 bytes. Only
            // freePort is needed on this failure because the stream never opened.
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(port));
            PlayerLog.error("handleHeaderData failed! Port=" + port + " ," + "openStream() ErrorCode is = " + errorCode);
            Player.getInstance().freePort(port);
            return errorCode;
        }

        Player.getInstance().skipErrorData(port, 1);
        // 启动硬解或关闭硬解，0：不启用硬件解码，1：启用硬件解码
        Player.getInstance().setHardDecode(port, this.playConfig.hardDecode ? 1 : 0);
        PlayerLog.info("setHardDecode is " + (playConfig.hardDecode ? "Hard decode!" : "Soft decode！") + "Port=" + port);

        // 打开图形叠加开关和处理私有数据回调
        PlayConfig config = this.playConfig;
        // The third argument is true whenever a waterConfig is present. This call's result is not
        // checked, unlike the display callback below.
        PlayerHelper.setupPrivateRender(port, config.privateData, config.waterConfig != null, privateDataCallback);
        // 设置显示回调
        boolean displayResult = PlayerHelper.setDisplayCallback(port, statusCallback);
        // The stream is open from here on, so each later failure calls closeStream before
        // freePort.
        if (!displayResult) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(port));
            PlayerLog.error("handleHeaderData failed! Port=" + port + " ," + "setDisplayCB() ErrorCode is = "
                    + errorCode);
            Player.getInstance().closeStream(port);
            Player.getInstance().freePort(port);
            return errorCode;
        }
        // 开启播放
        boolean playResult = playPort(port);
        // playPort returns false without calling the player when neither a texture nor a holder is
        // stored, so playOnTexture or playOnSurface must run before the first header.
        if (!playResult) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(port));
            PlayerLog.error("handleHeaderData failed! Port=" + port + " ," + "playEx() ErrorCode is = " + errorCode);
            Player.getInstance().closeStream(port);
            Player.getInstance().freePort(port);
            return errorCode;
        }
        // Success
        this.port = port;
        headerData = data;
        PlayerLog.info("Hi boy！Next, PlayerPort=" + this.port + "   will decode and play video！");
        return 0;
    }

    /**
     * 关闭鱼眼工作模式
     * @return Success 0, failed returns the error code
     */
    private int disableFishEye() {
        // Returns 0 when no port is open. Each step stops at the first failure and returns the
        // mapped error; fishEyeEnabled and fishEyePort are then left as they were, so the state
        // still shows FEC as on.
        int playerPort = this.port;
        if (-1 == playerPort) {
            return 0;
        }
        // Unbinds the FEC port, disables FEC and rebinds region 0 of the main port to the stored
        // texture or holder.
        boolean deletePortFec = Player.getInstance().delPortFEC(playerPort, fishEyePort);
        if (!deletePortFec) {
            return PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
        }
        boolean disableFec = Player.getInstance().disableFEC(playerPort);
        if (!disableFec) {
            return PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
        }
        boolean setOuterWindow = setVideoWindowRegion(playerPort, 0);
        if (!setOuterWindow) {
            return PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
        }
        // All PTZ holders are dropped, so the next moveZoomTo allocates new ones for the next FEC
        // setup.
        fishEyePort = -1;
        fishEyeEnabled = false;
        ptzPosition = null;
        ptzTarget = null;
        ptzOutputX = null;
        ptzOutputY = null;
        return 0;
    }

    /**
     * 获取鱼眼工作参数
     * @return 鱼眼工作参数
     */
    private Player.FISHEYE_PARAM getFishEyeParam() {
        // The sub-objects are allocated before the call so getParamFEC has targets to fill. A
        // failed read is only logged: the object is returned as the constructors left it, and
        // moveZoomTo still assigns it to fishEyeParam.
        Player.FISHEYE_PARAM fisheyeParam = new Player.FISHEYE_PARAM();
        fisheyeParam.cycleParam = new Player.CYCLE_PARAM();
        fisheyeParam.ptzParam = new Player.PTZ_PARAM();
        // 鱼眼参数------获取
        boolean getParamResult = Player.getInstance().getParamFEC(port, fishEyePort, fisheyeParam);
        if (!getParamResult) {
            int errorCode = Player.getInstance().getLastError(port);
            PlayerLog.error("getParamFEC is failed!Port=" + port + " , ErrorCode is = " + errorCode);
        }
        return fisheyeParam;
    }

    /**
     * 释放播放端口
     * @return code Success 0, failed returns the error code
     */
    private int releasePlayerPort() {

        // Returns 0 when no port is open. The teardown order is FEC, stop, hard decoding off,
        // closeStream, freePort. The first failing step returns its error and leaves this.port
        // set, so a later call starts again at stop.
        int playerPort = this.port;
        if (-1 == playerPort) {
            return 0;
        }

        // The result of disableFishEye is ignored; teardown goes on even if FEC removal fails.
        if (fishEyeEnabled) { // 鱼眼操作后========FISHEYE
            // 第一步：释放鱼眼使用的fishEyePort，清除FEC信息
            disableFishEye(); // 释放鱼眼端口，移除绑定
        }

        // 第二步：停止播放
        boolean stopResult = Player.getInstance().stop(playerPort);
        if (!stopResult) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("Player stop() failed! PlayerPort=" + playerPort + ",mErrorCode is " + errorCode);
            return errorCode;
        }
        // 第三步：关闭硬解
        if (playConfig.hardDecode) {
            Player.getInstance().setHardDecode(playerPort, 0); //0：不启用硬件解码，1：启用硬件解码
        }
        // 第四步：关闭码流---清除文件头缓存
        boolean closeStream = Player.getInstance().closeStream(playerPort);
        if (!closeStream) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("Player closeStream() failed! PlayerPort=" + playerPort + ",mErrorCode is " + errorCode);
            return errorCode;
        }
        // 第五步：释放端口
        boolean freePort = Player.getInstance().freePort(playerPort);
        if (!freePort) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("Player freePort() failed! PlayerPort=" + playerPort + ",mErrorCode is " + errorCode);
            return errorCode;
        }

        // 第六步：重置PlayerPort
        PlayerLog.info("PlayerPort=" + playerPort + "，releasePlayerPort success!");
        this.port = -1;
        return 0;
    }

    /**
     * 开启鱼眼工作模式
     * @return Success 0, failed returns the error code
     */
    private int enableFishEye() {

        // Returns -1 when no port is open and 0 when FEC is already on, so repeated calls make no
        // player call. Only FEC on the main port is enabled here; setRegion creates the FEC
        // sub-port afterwards.
        int playerPort = this.port;

        if (-1 == playerPort) {
            return -1;
        }

        if (this.fishEyeEnabled) return 0;

        boolean enableFisheye = Player.getInstance().enableFEC(playerPort); // 开启鱼眼功能
        if (!enableFisheye) {
            fishEyeEnabled = false;
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("setFishEyeMode failed! Port=" + playerPort + " ," + "enableFEC() ErrorCode is = "
                    + errorCode);
            return errorCode;
        }
        fishEyeEnabled = true;

        return 0;
    }

    /**
     * 关闭码流记录文件输出流
     */
    private void closeRecordStream() {
        // Nothing to do when no raw recording stream is open.
        if (recordStream == null) {
            return;
        }
        // IOExceptions from flush are printed and ignored. Any other throwable from flush closes
        // the stream, clears both fields and is rethrown, so the fields are cleared whether or not
        // flush throws.
        try {
            try {
                recordStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            try {
                recordStream.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
            recordStream = null;
            recordFile = null;
            throw e;
        }
        // Close errors are only printed. The fields are cleared regardless, so the next raw
        // recording opens a new stream.
        try {
            recordStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recordStream = null;
        recordFile = null;
    }

    @Override
    public JPEGData captureJpeg() {
        // Works for stream and file playback alike, since openFile also stores its port in
        // this.port.
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, getJPEGData invalid!");
            return null;
        }
        return PlayerHelper.getJpegData(playerPort);
    }

    @Override
    public long getOSDTime() {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, getOSDTime invalid!");
            return -1;
        }
        // The holder is reused across calls. Its fields are zeroed first, so a call that returns
        // true without filling them gives year 0, which is rejected below.
        if (systemTime == null) {
            systemTime = new Player.MPSystemTime();
        }
        systemTime.year = 0;
        systemTime.month = 0;
        systemTime.day = 0;
        systemTime.hour = 0;
        systemTime.min = 0;
        systemTime.sec = 0;
        final boolean getTimeResult = Player.getInstance().getSystemTime(playerPort, systemTime);
        if (!getTimeResult) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("Player getSystemTime() failed, errorCode is " + errorCode);
            return -1;
        }

        int year = systemTime.year;
        int month = systemTime.month;
        int day = systemTime.day;
        int hour = systemTime.hour;
        int minute = systemTime.min;
        int second = systemTime.sec;
        // Year 0 counts as no usable time: the mapped last error is logged and -1 is returned.
        if (year == 0) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("Player getSystemTime() error, year == 0 and  errorCode is " + errorCode);
            return -1;
        }
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        // The player counts months from 1 and Calendar counts from 0, so month 3 becomes index 2.
        // Milliseconds are zeroed because the reused calendar was created with the current time,
        // and set() keeps its milliseconds. The fields are read in the calendar's default time
        // zone.
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public long getPlayedTime() {
        // Only file playback reports time; stream playback returns -1.
        return filePlaying ? filePlayer.getPlayedTime(port) : -1;
    }

    @Override
    public long getTotalTime() {
        return filePlaying ? filePlayer.getTotalTime(port) : -1;
    }

    @Override
    public long getCurrentFrame() {
        // Returns the running byte total, not a count of frames.
        return totalInputBytes;
    }

    @Override
    public int pause() {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, pause invalid!");
            return -1;
        }
        // Flag 1 pauses; resume calls the same pause method with 0.
        boolean pauseResult = Player.getInstance().pause(playerPort, 1);
        if (!pauseResult) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("pause fail! playerPort=" + playerPort + "pause() ErrorCode=" + errorCode);
            return errorCode;
        }
        PlayerLog.info("Player pausing play! playerPort=" + playerPort);
        return 0;
    }

    @Override
    public int resetDisplayCallback() {
        // With no port this returns 0, counting it as success, whereas pause and resume return -1.
        int playerPort = this.port;
        if (-1 == playerPort) {
            return 0;
        }
        // 重新设置显示回调
        boolean result = PlayerHelper.setDisplayCallback(playerPort, statusCallback);
        if (!result) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(this.port));
            PlayerLog.error("resetSourceBuffer failed, errorCode is " + errorCode);
            return errorCode;
        }
        return 0;
    }

    @Override
    public int resetSourceBuffer() {
        // Returns 0 when no port is open; otherwise it returns 0 or the mapped error of
        // resetSourceBuffer.
        if (-1 == port) {
            return 0;
        }
        boolean result = Player.getInstance().resetSourceBuffer(port);
        if (!result) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(port));
            PlayerLog.error("resetSourceBuffer failed, errorCode is " + errorCode);
            return errorCode;
        }
        return 0;
    }

    @Override
    public int resume() {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current  PlayerPort is -1, resume invalid!");
            return -1;
        }
        boolean resumeResult = Player.getInstance().pause(playerPort, 0);
        if (!resumeResult) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("Player resume fail! playerPort=" + playerPort + "resume() ErrorCode=" + errorCode);
            return errorCode;
        }
        PlayerLog.info("Player resume play! playerPort=" + playerPort);
        return 0;
    }

    @Override
    public int slow() {
        // Returns -1 without logging when no port is open; fast behaves the same.
        int playerPort = this.port;
        if (-1 == playerPort) {
            return -1;
        }
        boolean slowResult = Player.getInstance().slow(playerPort);
        if (!slowResult) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("Player slow fail! playerPort=" + playerPort + " ErrorCode=" + errorCode);
            return errorCode;
        }
        return 0;
    }

    @Override
    public int stop() {
        // The recording is stopped first, while the port is still valid, because stopRecord uses
        // it to clear the pre-record callback and flag.
        if (recording) {
            PlayerLog.info("Current This player stopping record........................");
            stopRecord();// 停止录像
        }

        // File playback stops through filePlayer and returns early, so releasePlayerPort is not
        // called and headerData is kept on this path.
        if (filePlaying) {
            // 停止文件播放
            filePlayer.stopVideo(port);
            port = -1;
            filePlaying = false;
            return 0;
        }

        // Release errors are ignored and stop() returns 0. headerData is cleared so that the next
        // header, even an identical one, reopens the stream.
        releasePlayerPort();
        headerData = null;

        return 0;
    }

    @Override
    public int stopRecord() {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, stopRecord invalid!");
            return -1;
        }
        // The callback and flag are cleared before the recording sinks are closed. The converter
        // is stopped and released even after a raw recording, and closeRecordStream returns at
        // once when no raw stream is open.
        Player.getInstance().setPreRecordCallBack(playerPort, null);
        Player.getInstance().setPreRecordFlag(playerPort, false);
        recordClient.stop();
        recordClient.release();
        recording = false;
        closeRecordStream();
        PlayerLog.info("Player stop record! playerPort=" + playerPort);
        return 0;
    }

    @Override
    public int inputStreamHeader(byte[] headerData, int headerSize, StreamType openMode) {
        // Arrays.equals compares contents, so sending the same header bytes again returns 0
        // without reopening. Two null arrays also count as equal. headerSize is not part of the
        // comparison.
        if (Arrays.equals(this.headerData, headerData)) {
            return 0;
        }

        return handleHeaderData(headerData, headerSize, openMode);
    }

    @Override
    public void setPlayConfig(PlayConfig playConfig) {
        // The config is copied into filePlayer so that openFile plays with the same settings.
        super.setPlayConfig(playConfig);
        filePlayer.setPlayConfig(playConfig);
    }

    @Override
    public void setStatusCallback(PlayCallback.PlayStatusCallback statusCallback) {
        super.setStatusCallback(statusCallback);
        filePlayer.setStatusCallback(statusCallback);
    }

    @Override
    public int startRecord(String filePath) {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, startRecord invalid!");
            return -1;
        }
        // A null or empty path is rejected before any player call. recording is set only after
        // startRecordToFile returns 0.
        if (TextUtils.isEmpty(filePath)) {
            PlayerLog.error("Player startRecord failed, mediaFilePath is empty!");
            return -1;
        }
        int errorCode = startRecordToFile(filePath, playerPort);
        if (errorCode != 0) {
            return errorCode;
        }
        recording = true;
        PlayerLog.info("Player start record! playerPort=" + playerPort);
        return 0;
    }

    @Override
    public int inputStreamData(byte[] buffer, int dataSize, StreamType streamType) {
        // The byte total grows even when inputData fails. There is no port check, so with port -1
        // the call still goes to the player. Failures are logged with the unmapped error, and the
        // method returns 0 in every case.
        totalInputBytes += dataSize;
        // Write the stream file to be decoded
        boolean inputResult = Player.getInstance().inputData(port, buffer, dataSize);
        if (!inputResult) {
            int errorCode = Player.getInstance().getLastError(port);
            PlayerLog.error("An exception occurs with Player inputData(), PlayerPort=" + port + ",ErrorCode is = "
                    + errorCode);
        }
        return 0;
    }

    @Override
    public int setAudioEnabled(boolean enabled) {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.error("Current PlayerPort is -1, openAudio invalid!");
            return -1;
        }
        if (enabled) { // 打开声音
            // playSound takes the port while stopSound takes none. On either failure the mapped
            // error of this port is returned.
            boolean result = Player.getInstance().playSound(playerPort);
            if (!result) {
                int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
                PlayerLog.error("playSound failed! Port=" + playerPort + "，ErrorCode = " + errorCode);
                return errorCode;
            }

        } else { // 关闭声音
            boolean result = Player.getInstance().stopSound();
            if (!result) {
                int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
                PlayerLog.error("stopSound failed! Port=" + playerPort + "，ErrorCode = " + errorCode);
                return errorCode;
            }
        }
        PlayerLog.info("声音操作 success! playerPort=" + playerPort);
        return 0;
    }

    /**
     * 开启输出码流记录
     * @param filePath 媒体文件输出路径
     * @param playerPort 播放端口
     * @return Success 0, failed returns the error code
     */
    private int startRecordToFile(String filePath, int playerPort) {
        // If createFileIfAbsent returns null, the method stops before any player call. Each later
        // failure sets recordFile back to null.
        recordFile = PlayerFileUtils.createFileIfAbsent(filePath);
        if (recordFile == null) {
            PlayerLog.error("Player create mediaFile failed!");
            return -1;
        }
        // 设置预录标记
        boolean preRecordFlag = Player.getInstance().setPreRecordFlag(playerPort, true);
        // The flag is set before the callback is registered, and is switched back off if
        // registration fails.
        if (!preRecordFlag) {
            final int lastError = Player.getInstance().getLastError(playerPort);
            int errorCode = PlayerErrors.toPlayerError(lastError);
            PlayerLog.error("Player setPreRecordFlag fail! mErrorCode is " + errorCode);
            recordFile = null;
            return errorCode;
        }

        // 设置预录写数据回调函数-写到本地文件
        boolean preRecordCB = Player.getInstance().setPreRecordCallBack(playerPort, new PlayerCallBack.PlayerPreRecordCB() {
            /**
             * callback function when pre-record data arrived.
             * @param nPid player port
             * @param pPreRecordData pre-record data
             * @param nDataLen pre-record data length.
             */
            @Override
            public void onPreRecord(int nPid, byte[] pPreRecordData, int nDataLen) {
                // Drops data that arrives for a port other than the current one, or after the
                // record file was cleared. recording is already true from startRecord, so stop()
                // ends a recording that no data has reached yet.
                if (nPid != port || recordFile == null) {
                    return;
                }
                // The write result is ignored here. After a failed write, writeRecordData reopens
                // the file in append mode on the next chunk.
                writeRecordData(pPreRecordData, nDataLen);
            }
        });
        if (!preRecordCB) {
            final int lastError = Player.getInstance().getLastError(playerPort);
            int errorCode = PlayerErrors.toPlayerError(lastError);
            PlayerLog.error("Player setPreRecordCallBack fail! mErrorCode is " + errorCode);
            Player.getInstance().setPreRecordFlag(playerPort, false);
            recordFile = null;
            return errorCode;
        }
        return 0;
    }

    /**
     * 开始格式记录
     * @param filePath 文件路径
     * @param playerPort 播放端口
     * @return Success 0, failed returns the error code
     */
    private int startFormatRecord(String filePath, int playerPort) {
        // start receives headerData, the header the current port was opened with. Every later
        // failure stops and releases the converter before returning.
        if (recordClient.open() == -1) {
            return  -1;
        }
        if (recordClient.start(headerData, filePath) == -1) {
            recordClient.stop();
            recordClient.release();
            PlayerLog.error("HikFormatClient start failed");
            return -1;
        }
        // 设置预录标记
        boolean preRecordFlag = Player.getInstance().setPreRecordFlag(playerPort, true);
        if (!preRecordFlag) {
            final int lastError = Player.getInstance().getLastError(playerPort);
            int errorCode = PlayerErrors.toPlayerError(lastError);
            PlayerLog.error("Player setPreRecordFlag fail! mErrorCode is " + errorCode);
            recordClient.stop();
            recordClient.release();
            return errorCode;
        }

        // 设置预录写数据回调函数-写入格式转换
        boolean preRecordCB = Player.getInstance().setPreRecordCallBack(playerPort, new PlayerCallBack.PlayerPreRecordCB() {
            /**
             * callback function when pre-record data arrived.
             * @param nPid player port
             * @param pPreRecordData pre-record data
             * @param nDataLen pre-record data length.
             */
            @Override
            public void onPreRecord(int nPid, byte[] pPreRecordData, int nDataLen) {
                // Data for any other port is dropped. Unlike the raw path there is no file check;
                // chunks go straight to the converter.
                if (nPid != port) {
                    return;
                }
                recordClient.inputData(pPreRecordData, nDataLen);
            }
        });
        if (!preRecordCB) {
            final int lastError = Player.getInstance().getLastError(playerPort);
            int errorCode = PlayerErrors.toPlayerError(lastError);
            PlayerLog.error("Player setPreRecordCallBack fail! mErrorCode is " + errorCode);
            Player.getInstance().setPreRecordFlag(playerPort, false);
            recordClient.stop();
            recordClient.release();
            return errorCode;
        }
        return 0;
    }

    @Override
    public int setVideoWindow(SurfaceTexture surfaceTexture) {
        // Binds region 0 of the open port to the given texture but does not store it; only
        // playOnTexture sets the target that the fisheye and zoom helpers use.
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, setVideoWindow invalid!");
            return -1;
        }
        boolean setVideoWindow = Player.getInstance().setVideoWindowEx(playerPort, 0, surfaceTexture);
        if (!setVideoWindow) {
            final int lastError = Player.getInstance().getLastError(playerPort);
            int errorCode = PlayerErrors.toPlayerError(lastError);
            PlayerLog.info("setVideoWindow fail! playerPort=" + playerPort + "setVideoWindowEx() ErrorCode="
                    + errorCode);
            return errorCode;
        }
        return 0;
    }

    @Override
    public int setVideoWindow(SurfaceHolder surfaceHolder) {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, setVideoWindow invalid!");
            return -1;
        }
        // Same as the texture overload: region 0 is bound to the given holder, and the stored
        // render target is left unchanged.
        boolean setVideoWindow = Player.getInstance().setVideoWindow(playerPort, 0, surfaceHolder);
        if (!setVideoWindow) {
            final int lastError = Player.getInstance().getLastError(playerPort);
            int errorCode = PlayerErrors.toPlayerError(lastError);
            PlayerLog.info("setVideoWindow fail! playerPort=" + playerPort + "setVideoWindow() ErrorCode="
                    + errorCode);
            return errorCode;
        }
        return 0;
    }

    @Override
    public int startRecordAndConvert(String filePath) {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, startRecord invalid!");
            return -1;
        }
        if (TextUtils.isEmpty(filePath)) {
            PlayerLog.error("Player startRecord failed, mediaFilePath is empty!");
            return -1;
        }
        // Starts format-converted recording to filePath. startRecord writes raw data instead.
        int errorCode = startFormatRecord(filePath, playerPort);
        if (errorCode != 0) {
            return errorCode;
        }
        recording = true;
        PlayerLog.info("Player start record! playerPort=" + playerPort);
        return 0;
    }

    @Override
    public int fast() {
        int playerPort = port;
        if (-1 == playerPort) {
            return -1;
        }
        // Returns 0 or the mapped error of fast on this port.
        boolean fastResult = Player.getInstance().fast(playerPort);
        if (!fastResult) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("Player fast fail! playerPort=" + playerPort + " ErrorCode=" + errorCode);
            return errorCode;
        }
        return 0;
    }

    @Override
    public int capture(String filePath, String thumbnailPath) {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, capture invalid!");
            return -1;
        }
        JPEGData jpegData;
        // At least one of the two paths must be non-empty. The JPEG is fetched once and used for
        // both the picture and the thumbnail.
        if (TextUtils.isEmpty(filePath) && TextUtils.isEmpty(thumbnailPath)) {
            PlayerLog.error("Player captureBitmap failed, path is empty!");
            return -1;
        } else {
            jpegData = captureJpeg();
            if (jpegData == null) {
                PlayerLog.error("Player captureBitmap getJPEGData failed !");
                return -1;
            }
            // The result depends only on the main picture. A failed thumbnail is logged, and 0 is
            // still returned.
            if (PlayerFileUtils.saveJpegData(filePath, jpegData)) { // 生成图片文件
                final boolean createThumbnail = PlayerFileUtils.createThumbnailFile(thumbnailPath, jpegData);
                if (!createThumbnail) {
                    PlayerLog.error("Player createThumbnailFile failed !");
                }
                Log.d("HikDecoderClient", "Player createPictureFile success ! bitmapPath = " + filePath);
                return 0;
            } else {
                PlayerLog.error("Player createPictureFile failed !");
                return -1;
            }
        }
    }

    /**
     * Binds the FEC sub-port's output to the stored target, preferring the texture, and returns
     * false when no target is stored.
     */
    private boolean setWindowEx(int playerPort, int portOfFEC) {
        if (this.surfaceTexture != null) {
            return Player.getInstance().setWndEx(playerPort, portOfFEC, this.surfaceTexture);
        }

        if (this.surfaceHolder != null) {
            return Player.getInstance().setWnd(playerPort, portOfFEC, this.surfaceHolder);
        }
        return false;
    }

    /**
     * Unbinds region 0 by passing null to the call that matches the stored target type, and
     * returns false when no target is stored.
     */
    private boolean clearVideoWindow(int playerPort) {
        if (this.surfaceTexture != null) {
            return Player.getInstance().setVideoWindowEx(playerPort, 0, null);
        }

        if (this.surfaceHolder != null) {
            return Player.getInstance().setVideoWindow(playerPort, 0, null);
        }
        return false;
    }

    @Override
    public int setFishEyeEnabled(boolean enabled) {
        // Disabling with no open port returns 0, while enabling with no open port returns -1.
        if (enabled) { // true:开启鱼眼
            return enableFishEye();
        }
        // false:关闭鱼眼
        return disableFishEye();
    }

    /**
     * Starts playback on the stored target, texture first and then holder. With neither stored it
     * returns false without a player call.
     */
    private boolean playPort(int port) {
        if (this.surfaceTexture != null) {

            return Player.getInstance().playEx(port, this.surfaceTexture);
        }

        if (this.surfaceHolder != null) {

            return Player.getInstance().play(port, this.surfaceHolder);
        }
        return false;
    }

    @Override
    public int getFrameRate() {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, getFrameRate invalid!");
            return -1;
        }
        // The rate is returned as the player reports it, with no error mapping.
        int result = Player.getInstance().getCurrentFrameRate(playerPort);
        PlayerLog.info("getFrameRate is " + result);
        return result;
    }

    /**
     * Rebinds the given region to the stored target. disableFishEye and the setRegion rollback use
     * region 0 to bring back the normal view.
     */
    private boolean setVideoWindowRegion(int port, int regionNum) {
        if (this.surfaceTexture != null) {
            return Player.getInstance().setVideoWindowEx(port, regionNum, this.surfaceTexture);
        }

        if (this.surfaceHolder != null) {
            return Player.getInstance().setVideoWindow(port, regionNum, this.surfaceHolder);
        }
        return false;
    }

    @Override
    public int playOnTexture(SurfaceTexture surfaceTexture) {
        // Only stores the target for the next port and for filePlayer; an already open port is not
        // rebound, which setVideoWindow does. Always returns 0.
        this.surfaceTexture = surfaceTexture;
        this.surfaceHolder = null;
        this.filePlayer.setSurfaceTexture(surfaceTexture);
        return 0;
    }

    @Override
    public int playOnSurface(SurfaceHolder surfaceHolder) {
        // Clearing the texture makes every helper use this holder from now on.
        this.surfaceTexture = null;
        this.surfaceHolder = surfaceHolder;
        this.filePlayer.setSurfaceHolder(surfaceHolder);
        return 0;
    }

    @Override
    public int openDigitalZoom(Rect srcRect, Rect subRect) {
        // Null rects fail these checks before the port check runs.
        Preconditions.checkNotNull(srcRect, "Rect is null");
        Preconditions.checkNotNull(subRect, "Rect is null");
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, openDigitalZoom invalid!");
            return -1;
        }

        // 获取播放库解码出来的图片的宽和高
        Player.MPInteger widthInt = new Player.MPInteger();
        Player.MPInteger heightInt = new Player.MPInteger();

        final boolean pictureSize = Player.getInstance().getPictureSize(playerPort, widthInt, heightInt);
        if (!pictureSize) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("getPictureSize failed! Port=" + playerPort + "，ErrorCode = " + errorCode);
            return errorCode;
        }

        // 计算缩放的比例
        float ratioW = (float) (srcRect.width() * 1.0 / subRect.width());

        // 图片的宽和按比例缩放后的高
        int enlargeW = widthInt.value;
        // Only the width ratio is used for scaling, while the vertical offset below divides by
        // subRect.height().
        float enlargeH = ratioW * heightInt.value;

        // 放大后的图形离边界的偏移量 - 相对于原始大小的放大比例
        float offsetLeftX = (float) (enlargeW * Math.abs(subRect.left - srcRect.left) * 1.0 / subRect.width());
        // Absolute differences are used, so a subRect to the left of or above srcRect gives the
        // same offset as one the same distance on the other side.
        float offsetTopY = (float) (heightInt.value * Math.abs(subRect.top - srcRect.top) * 1.0 / subRect.height());

        // 设置窗口区域
        Player.MPRect pDisplayRegion = new Player.MPRect();
        // Example: srcRect (0,0,1000,500), subRect (250,125,750,375), picture 1920x1080. Then
        // ratioW = 1000/500 = 2, enlargeH = 2*1080 = 2160, offsetLeftX = 1920*250/500 = 960 and
        // offsetTopY = 1080*125/250 = 540. The region is left 960, top 540, right 1920*2+960 =
        // 4800, bottom 2160+540 = 2700.
        pDisplayRegion.left = (int) offsetLeftX;
        pDisplayRegion.top = (int) offsetTopY;
        pDisplayRegion.right = (int) (enlargeW * ratioW + offsetLeftX);
        pDisplayRegion.bottom = (int) (enlargeH + offsetTopY);
        boolean result = setDisplayRegion(playerPort, 0, pDisplayRegion, 1);
        if (!result) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("setDisplayRegion failed! Port=" + playerPort + "，ErrorCode = " + errorCode
                    + "，openDigitalZoom failed");
            return errorCode;
        }

        PlayerLog.info("Player openDigitalZoom success! playerPort=" + playerPort);
        return 0;
    }

    @Override
    public int closeDigitalZoom() {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, closeDigitalZoom invalid!");
            return -1;
        }

        // 设置窗口区域
        boolean result = setDisplayRegion(playerPort, 0, null, 1);
        if (!result) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("setDisplayRegion failed! Port=" + playerPort + "，ErrorCode = " + errorCode
                    + "，closeDigitalZoom failed");
            return errorCode;
        }

        PlayerLog.info("Player closeDigitalZoom success! playerPort=" + playerPort);
        return 0;
    }

    /**
     * The output stream is opened lazily on the first chunk and reused afterwards; a write that
     * fails closes it, and the next chunk reopens it to append. Returns false when opening or
     * writing fails.
     */
    private boolean writeRecordData(byte[] pPreRecordData, int nDataLen) {
        boolean result = true;
        try {
            if (recordStream == null) {
                // The first open truncates an existing file; append mode is used only when
                // reopening after a failed write.
                recordStream = new FileOutputStream(recordFile);
            } else if (!recordStream.getChannel().isOpen()) {
                recordStream = new FileOutputStream(recordFile, true);
            }
            recordStream.write(pPreRecordData, 0, nDataLen);
        } catch (Exception e) {
            e.printStackTrace();
            // If opening the stream failed, there is nothing to close.
            if (recordStream == null) {
                return false;
            }
            try {
                // The closed stream stays referenced, so the next call finds its channel closed
                // and reopens the file in append mode.
                recordStream.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
            PlayerLog.error("录像写流数据失败了");
            result = false;
        }
        return result;
    }

    @Override
    public int setRegion(int mode, int index) {
        // Needs an open port and enabled FEC; otherwise it returns -1. Any earlier FEC sub-port is
        // deleted first, without checking the result, so at most one sub-port exists at a time.
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, openFishEyeMode invalid!");
            return -1;
        }

        if (!fishEyeEnabled) {
            return -1;
        } else {
            if (-1 != fishEyePort) {
                PlayerLog.info("PortFEC:" + fishEyePort + "--->Current playing FEC ，deleting this port........................");
                Player.getInstance().delPortFEC(playerPort, fishEyePort);
                fishEyePort = -1;
            }
        }

        //生成一个空闲的临时FEC播放port
        int nFecPort = Player.getInstance().getPortFEC(playerPort, index, mode);
        // getPortFEC receives index before mode, the reverse of this method's parameter order.
        PlayerLog.error("openFishEyeMode Player getPortFEC=" + nFecPort);
        // Only FEC ports 2 to 5 are treated as valid. Outside that range, FEC is disabled, the
        // enabled flag cleared and -1 returned.
        if (nFecPort > 5 || nFecPort < 2) {
            // 清除FEC信息
            Player.getInstance().disableFEC(playerPort);
            // FEC is switched off fully here, so enableFishEye must run again before another
            // setRegion can pass the check above.
            fishEyeEnabled = false;
            return -1;
        }
        // 先解绑原播放窗口
        boolean setOuterWindow = clearVideoWindow(playerPort);
        // The main window is unbound before the FEC sub-port is bound to the same target. On
        // failure the new sub-port is deleted and FEC disabled; fishEyePort is already -1 from
        // above.
        if (!setOuterWindow) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("openFishEyeMode failed! Port=" + playerPort + " ," + "setWnd() ErrorCode is = "
                    + errorCode);
            Player.getInstance().delPortFEC(playerPort, nFecPort);
            Player.getInstance().disableFEC(playerPort);
            fishEyeEnabled = false;
            return errorCode;
        }
        boolean setWindowEx = setWindowEx(playerPort, nFecPort);
        if (!setWindowEx) {
            int errorCode = PlayerErrors.toPlayerError(Player.getInstance().getLastError(playerPort));
            PlayerLog.error("openFishEyeMode failed! Port=" + playerPort + " ," + "setWnd() ErrorCode is = "
                    + errorCode);
            Player.getInstance().delPortFEC(playerPort, nFecPort);
            Player.getInstance().disableFEC(playerPort);
            fishEyeEnabled = false;
            // Binding failed after the main window was unbound, so region 0 is rebound to the
            // stored target to bring the normal view back.
            setVideoWindowRegion(playerPort, 0);
            return errorCode;
        }
        // The mode is stored only on success, so moveZoomTo and setZoom keep the previous mode
        // after a failed call.
        fishEyePort = nFecPort;
        fishEyeMode = mode;
        PlayerLog.info("openFishEyeMode success! FishEyePort=" + fishEyePort);
        return 0;
    }

    @Override
    public void moveZoomTo(float ptzX, float ptzY, int viewWidth, int viewHeight) {
        // Records the drag start for the next setZoom. The holders are allocated once and reused.
        if (ptzPosition == null) {
            ptzPosition = new Player.PTZ_PARAM();
        }

        if (ptzTarget == null) {
            ptzTarget = new Player.PTZ_PARAM();
        }
        if (ptzOutputX == null) {
            ptzOutputX = new Player.MPFloat();
        }
        if (ptzOutputY == null) {
            ptzOutputY = new Player.MPFloat();
        }
        screenWidth = viewWidth;
        screenHeight = viewHeight;

        // The parameters are read again on every call, so setZoom works from the current FEC
        // state.
        fishEyeParam = getFishEyeParam();//恒取一个最新的鱼眼参数
        switch (fishEyeMode) {
            case 0: // PTZ
                // Mode 0 normalises to the view size; for example, ptzX 540 in a 1080-wide view
                // gives 0.5.
                ptzPosition.ptzPositionX = ptzX / screenWidth;
                ptzPosition.ptzPositionY = ptzY / screenHeight;

                // 鱼眼最新的圆心坐标仍为初始值0.5时先修正
                Player.PTZ_PARAM ptzParam = fishEyeParam.ptzParam; // 最新的鱼眼参数
                // This is an exact float comparison. When both coordinates equal 0.5, the centre
                // is moved to 0.49, 0.49 with update type 8 and the parameters are read again.
                if (ptzParam.ptzPositionX == 0.5 && ptzParam.ptzPositionY == 0.5) {
                    setFishEyeParam(8, 0, 0, 0.49f, 0.49f, 0, 0, 0, 0);
                    fishEyeParam = getFishEyeParam(); // 修正后再次获取
                }
                break;
            case 1: // 180
            case 2: // 360
                // Modes 1 and 2 keep the raw pixel X, and Y is not recorded.
                ptzPosition.ptzPositionX = ptzX;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // Modes 4 to 7 keep raw pixel coordinates, which setZoom subtracts from later
                // pixels. Mode 3 and any other value record nothing.
                ptzPosition.ptzPositionX = ptzX;
                ptzPosition.ptzPositionY = ptzY;
                break;
            default:
                break;
        }
    }

    @Override
    public int setZoom(boolean zoomIn, float zoomScale, float moveSpeedSize, float zoomX, float zoomY) {
        // Each branch acts on the FEC sub-port using the state left by moveZoomTo. Modes 0 to 2 do
        // nothing while fishEyeParam is null, and any other unlisted mode returns 0.
        switch (fishEyeMode) {
            case 0: // PTZ
                if (fishEyeParam != null) {
                    // The target is normalised the same way as the start. setPTZ2Window takes the
                    // current ptzParam, the start and the target, and fills ptzOutputX and
                    // ptzOutputY. A failure returns the unmapped last error.
                    ptzTarget.ptzPositionX = zoomX / screenWidth;
                    ptzTarget.ptzPositionY = zoomY / screenHeight;
                    boolean startMove = Player.getInstance().setPTZ2Window(port, fishEyePort, fishEyeParam.ptzParam,
                            ptzPosition, ptzTarget, ptzOutputX, ptzOutputY);
                    if (!startMove) {
                        int errorCode = Player.getInstance().getLastError(port);
                        PlayerLog.error("handleFishEyePTZ FEC_CORRECT_PTZ failed!  setPTZ2Window() ErrorCode is = " + errorCode);
                        return errorCode;
                    }
                    // Zooming in sends update type 2 with zoomScale and the output centre; zooming
                    // out sends type 8 with the centre only.
                    if (zoomIn) { // 放大
                        int errorCode = setFishEyeParam(2, zoomScale, 0, ptzOutputX.fValue,
                                ptzOutputY.fValue, 0, 0, 0, 0);
                        if (errorCode != 0) {
                            PlayerLog.error("setParamFEC FEC_CORRECT_PTZ failed!");
                            return errorCode;
                        }
                    } else { // 缩小
                        int errorCode = setFishEyeParam(8, 0, 0, ptzOutputX.fValue,
                                ptzOutputY.fValue, 0, 0, 0, 0);
                        if (errorCode != 0) {
                            PlayerLog.error("setParamFEC FEC_CORRECT_PTZ failed!");
                            return errorCode;
                        }
                    }
                }
                break;
            case 1: // 180
                if (fishEyeParam != null) {
                    // Example: view width 1080, wideScanOffset 90, and a drag from 300 to 570 give
                    // cur = 270, so 90 + (180/1080)*270 = 135. Results below 0 or above 180 are
                    // clamped to those limits.
                    float cur = zoomX - ptzPosition.ptzPositionX; // 水平拖动距离
                    float offsetY = fishEyeParam.wideScanOffset + (180f / screenWidth) * cur;
                    if (offsetY < 0) {
                        offsetY = 0;
                    } else if (offsetY > 180) {
                        offsetY = 180;
                    }

                    int errorCode = setFishEyeParam(4, 0, offsetY, 0, 0, 0, 0, 0, 0);
                    if (errorCode != 0) {
                        PlayerLog.error("setParamFEC FEC_CORRECT_180 failed!");
                        return errorCode;
                    }
                }
                break;
            case 2: // 360
                if (fishEyeParam != null) {
                    float cur = zoomX - ptzPosition.ptzPositionX; // 水平拖动距离
                    // Same formula with 360 per view width, but out-of-range values wrap instead
                    // of clamping. For example, 90 + (360/1080)*(-540) = -90, which becomes 360;
                    // anything above 360 becomes 0.
                    float offsetY = fishEyeParam.wideScanOffset + (360f / screenWidth) * cur;
                    if (offsetY < 0) {
                        offsetY = 360;
                    } else if (offsetY > 360) {
                        offsetY = 0;
                    }
                    int errorCode = setFishEyeParam(4, 0, offsetY, 0, 0, 0, 0, 0, 0);
                    if (errorCode != 0) {
                        PlayerLog.error("setParamFEC FEC_CORRECT_360 failed!");
                        return errorCode;
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                if (zoomIn) { // 放大
                    // The speed is scaled against view height per mode. For example, 100 in a
                    // 1920-high view becomes 300/1920 = 0.15625 in mode 4, 400/1920 in mode 5 and
                    // 200/1920 in mode 6; mode 7 passes it unchanged.
                    switch (fishEyeMode) {
                        case 4:
                            moveSpeedSize *= 3f;
                            moveSpeedSize /= screenHeight;
                            break;
                        case 5:
                            moveSpeedSize *= 4f;
                            moveSpeedSize /= screenHeight;
                            break;
                        case 6:
                            moveSpeedSize *= 2f;
                            moveSpeedSize /= screenHeight;
                            break;
                        default:
                            break;
                    }

                    // Only the zoom component is non-zero when zooming in.
                    int errorCode = setFish3DRotate(0, 0, 0, moveSpeedSize, 0);
                    if (errorCode != 0) {
                        PlayerLog.error("setFish3DRotate FEC_CORRECT_PTZ failed!");
                        return errorCode;
                    }
                } else { // 缩小
                    // 相对拖动起点的偏移，小于5视为0
                    float offsetX = zoomX - ptzPosition.ptzPositionX;
                    if (Math.abs(offsetX) < 5) {
                        offsetX = 0;
                    }

                    float offsetY = zoomY - ptzPosition.ptzPositionY;
                    if (Math.abs(offsetY) < 5) {
                        offsetY = 0;
                    }

                    // Each offset is divided by three view sizes; for example, 300 px in a
                    // 1080-wide view gives 300/3240 ≈ 0.0926. The vertical offset is then passed
                    // as the X-axis move and the horizontal offset as the Y-axis move.
                    offsetX /= (screenWidth * 3);
                    offsetY /= (screenHeight * 3);

                    // 发送相关参数
                    int errorCode = setFish3DRotate(offsetY, offsetX, 0, 0, 0);
                    if (errorCode != 0) {
                        PlayerLog.error("setFish3DRotate FEC_CORRECT_PTZ failed!");
                        return errorCode;
                    }
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Builds a new FISHEYE_PARAM on every call. ptzGeoRotate goes to wideScanOffset, and the radii
     * map X to left, Y to top, X360 to right and Y360 to bottom. Returns 0 or the unmapped last
     * error, not a PlayerErrors.toPlayerError value.
     */
    private int setFishEyeParam(int setMode, float ptzZoom, float ptzGeoRotate, float ptzPositionX, float ptzPositionY, float cycleRadiusX, float cycleRadiusY, float cycleRadiusX360, float cycleRadiusY360) {
        Player.PTZ_PARAM ptzParamPos = new Player.PTZ_PARAM();
        ptzParamPos.ptzPositionX = ptzPositionX;
        ptzParamPos.ptzPositionY = ptzPositionY;

        Player.CYCLE_PARAM cycleParam = new Player.CYCLE_PARAM();
        cycleParam.radiusLeft = cycleRadiusX;
        cycleParam.radiusRight = cycleRadiusX360;
        cycleParam.radiusTop = cycleRadiusY;
        cycleParam.radiusBottom = cycleRadiusY360;

        Player.FISHEYE_PARAM updateParam = new Player.FISHEYE_PARAM();
        updateParam.updateType = setMode;
        updateParam.zoom = ptzZoom;
        updateParam.wideScanOffset = ptzGeoRotate;
        updateParam.ptzParam = ptzParamPos;
        updateParam.cycleParam = cycleParam;

        boolean result = Player.getInstance().setParamFEC(port, fishEyePort, updateParam);
        if (!result) {
            int errorCode = Player.getInstance().getLastError(port);
            PlayerLog.error("setParamFEC is failed! Port=" + port + " , ErrorCode is = " + errorCode);
            return errorCode;
        }
        return 0;
    }

    /**
     * Wraps a single rotation element. type becomes nTransCount, and every caller in this class
     * passes 0. Returns 0 or the unmapped last error.
     */
    private int setFish3DRotate(float moveX, float moveY, float moveZ, float zoomSize, int type) {

        Player.SRTRANS_PARAM srParams = new Player.SRTRANS_PARAM();
        Player.SRTRANS_ELEMENT srElement = new Player.SRTRANS_ELEMENT();
        srParams.srtransElement = srElement;

        srElement.fAxisX = moveX; // x轴移动
        srElement.fAxisY = moveY; // y轴移动
        srElement.fAxisZ = moveZ; // z轴移动
        srElement.fValue = zoomSize; // 放大缩小
        srParams.nTransCount = type;

        boolean result = Player.getInstance().setFish3DRotate(port, fishEyePort, srParams);
        if (!result) {
            int errorCode = Player.getInstance().getLastError(port);
            PlayerLog.error("setFish3DRotate is failed with: " + "Port=" + port + " , ErrorCode is = " + errorCode);
            return errorCode;
        }
        return 0;
    }

    @Override
    public int openFile(String filePath) {

        // 停止播放
        if (-1 != port) {
            // stop() ends any recording and whichever playback is active before a new port is
            // taken.
            stop();
        }

        // The path check runs after stop, so an empty path still ends the current playback before
        // the NullPointerException is thrown.
        if (TextUtils.isEmpty(filePath)) {
            throw new NullPointerException("playFile fail! filePath is null");
        }

        // 获取本地播放端口
        int port = Player.getInstance().getPort();

        // When no port can be taken, -1 is returned and filePlaying is not set.
        if (port == -1) {
            return -1;
        }

        this.port = port; // 重新设置端口号

        // 打开并播放
        filePlaying = true;
        // filePlaying is set before playVideo runs and stays set whatever it returns, so stop()
        // will go through filePlayer.
        return this.filePlayer.playVideo(port, filePath);
    }

    @Override
    public int seekToProgress(double progress) {
        // The progress value is passed on unchanged. Outside file playback the call does nothing
        // and returns 0.
        if (filePlaying) {
            return filePlayer.setPlayTime(port, progress);
        }
        return 0;
    }

    @Override
    public int setExpectedFrameRate(float frameRate) {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, setExpectedFrameRate invalid!");
            return -1;
        }
        // Print flag 1 is passed with the rate. A port whose decoder type is 1 is rejected with -1
        // before the call.
        int printFlag = 1;
        int decoderType = Player.getInstance().getDecoderType(playerPort);
        if (decoderType == 1) {
            PlayerLog.error("current DecodeType is HardDecode,do not support setExpectedFrameRate");
            return -1;
        }
        boolean result = Player.getInstance().setExpectedFrameRate(playerPort, frameRate, printFlag);
        if (!result) {
            int errorCode = Player.getInstance().getLastError(playerPort);
            PlayerLog.error("setExpectedFrameRate failed with: Port=" + playerPort + " , ErrorCode is = " + errorCode);
            return errorCode;
        }
        return 0;
    }

    @Override
    public int setDecodeThreadNum(int threadNum) {
        int playerPort = this.port;
        if (-1 == playerPort) {
            PlayerLog.info("Current PlayerPort is -1, setDecodeThreadNum invalid!");
            return -1;
        }
        // The same decoder-type check as setExpectedFrameRate applies: type 1 is rejected with -1.
        int decoderType = Player.getInstance().getDecoderType(playerPort);
        if (decoderType == 1) {
            PlayerLog.error("current DecodeType is HardDecode,do not support setDecodeThreadNum");
            return -1;
        }
        // The count is clamped to 1..8; for example, 12 becomes 8 and 0 becomes 1.
        if (threadNum > 8) {
            threadNum = 8;
        }
        if (threadNum < 1) {
            threadNum = 1;
        }
        boolean result = Player.getInstance().setDecodeThreadNumber(playerPort, threadNum);
        if (!result) {
            int errorCode = Player.getInstance().getLastError(playerPort);
            PlayerLog.error("setDecodeThreadNum failed with: Port=" + playerPort + " , ErrorCode is = " + errorCode);
            return errorCode;
        }
        return 0;
    }

    /**
     * Uses the same texture-first choice as the other window helpers and passes recycle through.
     * Returns false when no target is stored.
     */
    private boolean setDisplayRegion(int playerPort, int region, Player.MPRect rect, int recycle) {
        if (surfaceTexture != null ) {
            return Player.getInstance().setDisplayRegionEx(playerPort, region, rect, surfaceTexture, recycle);
        }

        if (surfaceHolder != null ) {
            return Player.getInstance().setDisplayRegion(playerPort, region, rect, surfaceHolder, recycle);
        }
        return false;
    }
}
