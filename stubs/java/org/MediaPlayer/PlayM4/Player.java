/*
 * Stand-in for the PlayM4 play library, the native decoder and renderer that can't be had here.
 * Plain: the members the player SDK calls, state per port, answers computed from the input, and
 * nothing drawn. It reads the stand-in stream: a 40-byte header, then frames, each an 8-byte
 * big-endian capture time in epoch milliseconds, a 4-byte big-endian length and that many bytes of
 * one JPEG picture. The last shown frame gives the picture size, the capture and the OSD time; a
 * file of that form plays frame by frame at its frame times.
 */
package org.MediaPlayer.PlayM4;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-port state in one shared instance, and the instance's lock guards all of it. Stream
 * bytes collect in a port's pending buffer until whole frames parse out of it. Those frames wait
 * in a queue and are shown, through the display callback, while the port plays and is not paused.
 * An opened file instead plays on a daemon thread. Bumping the port's generation in stop,
 * closeFile or freePort makes that thread return at its next check. Failures set the port's error
 * code, or the shared error when the port number is unknown.
 */
public class Player {

    public static final int HEADER_SIZE = 40;
    private static final int FRAME_HEAD = 12;
    private static final int MAX_PORTS = 500;
    /** Speed steps: each fast() doubles the speed and each slow() halves it, 1/16 to 32. */
    private static final int MIN_SPEED_STEP = -4;
    private static final int MAX_SPEED_STEP = 5;

    public static final int ERROR_PARA = 1;
    public static final int ERROR_ORDER = 2;
    public static final int ERROR_NO_FRAME = 3;
    public static final int ERROR_FILE = 4;
    public static final int ERROR_DATA = 5;

    public static class MPInteger {
        public int value;
    }

    public static class MPFloat {
        public float fValue;
    }

    public static class MPRect {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    public static class MPSystemTime {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int min;
        public int sec;
    }

    public static class PTZ_PARAM {
        public float ptzPositionX;
        public float ptzPositionY;
    }

    public static class CYCLE_PARAM {
        public float radiusLeft;
        public float radiusRight;
        public float radiusTop;
        public float radiusBottom;
    }

    public static class FISHEYE_PARAM {
        public int updateType;
        public float zoom;
        public float wideScanOffset;
        public PTZ_PARAM ptzParam;
        public CYCLE_PARAM cycleParam;
    }

    public static class SRTRANS_ELEMENT {
        public float fAxisX;
        public float fAxisY;
        public float fAxisZ;
        public float fValue;
    }

    public static class SRTRANS_PARAM {
        public SRTRANS_ELEMENT srtransElement;
        public int nTransCount;
    }

    private static final class Frame {
        final long time;
        final byte[] jpeg;
        final int width;
        final int height;

        Frame(long time, byte[] jpeg, int width, int height) {
            this.time = time;
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
        }
    }

    private static final class Port {
        int error;
        boolean streamOpen;
        boolean hardDecode;
        boolean playing;
        boolean paused;
        int speedStep;
        int generation;
        Object window;
        PlayerCallBack.PlayerDisplayCB displayCB;
        PlayerCallBack.PlayerPreRecordCB preRecordCB;
        boolean preRecord;
        PlayerCallBack.PlayerPlayEndCB fileEndCB;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        final ArrayDeque<Frame> queued = new ArrayDeque<>();
        Frame first;
        Frame previous;
        Frame last;
        int shown;
        final Map<Integer, MPRect> regions = new HashMap<>();
        boolean fecEnabled;
        final Map<Integer, FISHEYE_PARAM> fecPorts = new HashMap<>();
        final Map<Integer, Object> fecWindows = new HashMap<>();
        List<Frame> file;
        int filePosition;
    }

    private static final Player INSTANCE = new Player();

    private final Map<Integer, Port> ports = new HashMap<>();
    private int nextPort = 0;
    private int lastError = 0;
    private int soundPort = -1;

    public static Player getInstance() {
        return INSTANCE;
    }

    private Port port(int port) {
        Port p = ports.get(port);
        if (p == null) {
            lastError = ERROR_ORDER;
        }
        return p;
    }

    private static boolean fail(Port p, int error) {
        p.error = error;
        return false;
    }

    public synchronized int getPort() {
        for (int i = 0; i < MAX_PORTS; i++) {
            int candidate = (nextPort + i) % MAX_PORTS;
            if (!ports.containsKey(candidate)) {
                ports.put(candidate, new Port());
                nextPort = candidate + 1;
                return candidate;
            }
        }
        lastError = ERROR_ORDER;
        return -1;
    }

    public synchronized boolean freePort(int port) {
        Port p = ports.remove(port);
        if (p == null) {
            return false;
        }
        p.generation++;
        if (soundPort == port) {
            soundPort = -1;
        }
        return true;
    }

    public synchronized int getLastError(int port) {
        Port p = ports.get(port);
        return p == null ? lastError : p.error;
    }

    /**
     * The mode is only checked to be 0 or 1 and is not kept, while PlayM4 uses it to choose
     * real-time or file stream handling.
     */
    public synchronized boolean setStreamOpenMode(int port, int mode) {
        Port p = port(port);
        return p != null && (mode == 0 || mode == 1 || fail(p, ERROR_PARA));
    }

    /**
     * The key is only checked to be non-null and is never used, so encrypted data is not decrypted
     * here as PlayM4 would after this call.
     */
    public synchronized boolean setSecretKey(int port, int keyType, byte[] key, int keyLength) {
        Port p = port(port);
        return p != null && (key != null || fail(p, ERROR_PARA));
    }

    /**
     * bufferSize is ignored here, while PlayM4 uses it as the size of the stream's source buffer;
     * this stub also requires the header to be exactly HEADER_SIZE bytes.
     */
    public synchronized boolean openStream(int port, byte[] header, int size, int bufferSize) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.streamOpen || p.file != null) {
            return fail(p, ERROR_ORDER);
        }
        if (header == null || size != HEADER_SIZE || header.length < size) {
            return fail(p, ERROR_PARA);
        }
        p.streamOpen = true;
        return true;
    }

    public synchronized boolean closeStream(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.streamOpen = false;
        p.pending.reset();
        p.queued.clear();
        return true;
    }

    /**
     * Like the overlay, private-data and IVS setters below, this only checks that the port exists
     * and ignores its other arguments, where PlayM4 changes how it decodes or draws.
     */
    public synchronized boolean skipErrorData(int port, int skip) {
        return port(port) != null;
    }

    public synchronized boolean setHardDecode(int port, int hardDecode) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.hardDecode = hardDecode == 1;
        return true;
    }

    public synchronized int getDecoderType(int port) {
        Port p = port(port);
        return p != null && p.hardDecode ? 1 : 0;
    }

    public synchronized boolean setPrivateFatio(int port, float ratio) {
        return port(port) != null;
    }

    public synchronized boolean setOverlayPriInfoFlag(int port, int type, int enable, String font) {
        return port(port) != null;
    }

    public synchronized boolean renderPrivateData(int port, int type, int enable) {
        return port(port) != null;
    }

    public synchronized boolean renderPrivateDataEx(int port, int type, int subType, int enable) {
        return port(port) != null;
    }

    public synchronized boolean setIVSDrawFunCallback(int port, PlayerCallBack.PlayerIVSDrawFunCB callback) {
        return port(port) != null;
    }

    public synchronized boolean setDisplayCB(int port, PlayerCallBack.PlayerDisplayCB callback) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.displayCB = callback;
        return true;
    }

    public boolean play(int port, SurfaceHolder surfaceHolder) {
        return startPlay(port, surfaceHolder);
    }

    public boolean playEx(int port, SurfaceTexture surfaceTexture) {
        return startPlay(port, surfaceTexture);
    }

    private synchronized boolean startPlay(int port, Object window) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (window == null) {
            return fail(p, ERROR_PARA);
        }
        if (!p.streamOpen && p.file == null) {
            return fail(p, ERROR_ORDER);
        }
        p.window = window;
        p.playing = true;
        if (p.file != null) {
            startFileThread(port, p);
        } else {
            flushQueued(port, p);
        }
        return true;
    }

    public synchronized boolean stop(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.playing = false;
        p.paused = false;
        p.generation++;
        notifyAll();
        return true;
    }

    public synchronized boolean pause(int port, int pause) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.paused = pause == 1;
        if (!p.paused) {
            flushQueued(port, p);
        }
        notifyAll();
        return true;
    }

    public synchronized boolean fast(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.speedStep >= MAX_SPEED_STEP) {
            return fail(p, ERROR_ORDER);
        }
        p.speedStep++;
        return true;
    }

    public synchronized boolean slow(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.speedStep <= MIN_SPEED_STEP) {
            return fail(p, ERROR_ORDER);
        }
        p.speedStep--;
        return true;
    }

    public synchronized boolean resetSourceBuffer(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.pending.reset();
        p.queued.clear();
        return true;
    }

    public synchronized boolean inputData(int port, byte[] data, int length) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (!p.streamOpen) {
            return fail(p, ERROR_ORDER);
        }
        if (p.preRecord && p.preRecordCB != null) {
            byte[] copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, length);
            p.preRecordCB.onPreRecord(port, copy, length);
        }
        p.pending.write(data, 0, length);
        byte[] buffer = p.pending.toByteArray();
        List<Frame> frames = new ArrayList<>();
        int used = readFrames(buffer, 0, frames);
        p.pending.reset();
        if (used < 0) {
            return fail(p, ERROR_DATA);
        }
        p.pending.write(buffer, used, buffer.length - used);
        p.queued.addAll(frames);
        if (p.playing && !p.paused) {
            flushQueued(port, p);
        }
        return true;
    }

    public synchronized boolean getPictureSize(int port, MPInteger width, MPInteger height) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.last == null) {
            return fail(p, ERROR_NO_FRAME);
        }
        width.value = p.last.width;
        height.value = p.last.height;
        return true;
    }

    /**
     * Copies the picture on screen into the buffer; a null buffer only asks for its size.
     */
    public synchronized boolean getBmpEx(int port, byte[] buffer, int bufferSize, MPInteger size) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.last == null) {
            return fail(p, ERROR_NO_FRAME);
        }
        // The shown frame's JPEG bytes are copied as they are, where PlayM4 gives a BMP picture,
        // so size counts JPEG bytes.
        byte[] jpeg = p.last.jpeg;
        size.value = jpeg.length;
        if (buffer == null) {
            return true;
        }
        if (bufferSize < jpeg.length || buffer.length < jpeg.length) {
            return fail(p, ERROR_PARA);
        }
        System.arraycopy(jpeg, 0, buffer, 0, jpeg.length);
        return true;
    }

    public synchronized boolean getSystemTime(int port, MPSystemTime time) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.last == null) {
            return fail(p, ERROR_NO_FRAME);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(p.last.time);
        time.year = calendar.get(Calendar.YEAR);
        time.month = calendar.get(Calendar.MONTH) + 1;
        time.day = calendar.get(Calendar.DAY_OF_MONTH);
        time.hour = calendar.get(Calendar.HOUR_OF_DAY);
        time.min = calendar.get(Calendar.MINUTE);
        time.sec = calendar.get(Calendar.SECOND);
        return true;
    }

    public synchronized int getCurrentFrameRate(int port) {
        Port p = port(port);
        if (p == null || p.previous == null || p.last.time <= p.previous.time) {
            return 0;
        }
        return (int) (1000 / (p.last.time - p.previous.time));
    }

    public synchronized boolean setExpectedFrameRate(int port, float frameRate, int printFlag) {
        Port p = port(port);
        return p != null && (frameRate > 0 || fail(p, ERROR_PARA));
    }

    public synchronized boolean setDecodeThreadNumber(int port, int threadNum) {
        Port p = port(port);
        return p != null && (threadNum > 0 || fail(p, ERROR_PARA));
    }

    public synchronized boolean setPreRecordFlag(int port, boolean enable) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.preRecord = enable;
        return true;
    }

    public synchronized boolean setPreRecordCallBack(int port, PlayerCallBack.PlayerPreRecordCB callback) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.preRecordCB = callback;
        return true;
    }

    /** Sound plays on one port at a time. */
    public synchronized boolean playSound(int port) {
        if (port(port) == null) {
            return false;
        }
        // Only the port number is recorded and no audio is decoded or played, while PlayM4 plays
        // the port's sound here.
        soundPort = port;
        return true;
    }

    public synchronized boolean stopSound() {
        soundPort = -1;
        return true;
    }

    /**
     * The surface and the enable flag are ignored and only the rectangle is kept, while PlayM4
     * shows that part of the picture in the given surface.
     */
    public boolean setDisplayRegion(int port, int region, MPRect rect, SurfaceHolder surfaceHolder, int enable) {
        return storeRegion(port, region, rect);
    }

    public boolean setDisplayRegionEx(int port, int region, MPRect rect, SurfaceTexture surfaceTexture, int enable) {
        return storeRegion(port, region, rect);
    }

    private synchronized boolean storeRegion(int port, int region, MPRect rect) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (rect != null && (rect.right <= rect.left || rect.bottom <= rect.top)) {
            return fail(p, ERROR_PARA);
        }
        p.regions.put(region, rect);
        return true;
    }

    /** The region last set with setDisplayRegion, or null for the whole picture. */
    public synchronized MPRect getDisplayRegion(int port, int region) {
        Port p = ports.get(port);
        return p == null ? null : p.regions.get(region);
    }

    /** The window the port shows on, or null. */
    public synchronized Object getVideoWindow(int port) {
        Port p = ports.get(port);
        return p == null ? null : p.window;
    }

    public boolean setVideoWindow(int port, int region, SurfaceHolder surfaceHolder) {
        return storeWindow(port, surfaceHolder);
    }

    public boolean setVideoWindowEx(int port, int region, SurfaceTexture surfaceTexture) {
        return storeWindow(port, surfaceTexture);
    }

    private synchronized boolean storeWindow(int port, Object window) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.window = window;
        return true;
    }

    public boolean setWnd(int port, int fecPort, SurfaceHolder surfaceHolder) {
        return storeFecWindow(port, fecPort, surfaceHolder);
    }

    public boolean setWndEx(int port, int fecPort, SurfaceTexture surfaceTexture) {
        return storeFecWindow(port, fecPort, surfaceTexture);
    }

    private synchronized boolean storeFecWindow(int port, int fecPort, Object window) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (!p.fecPorts.containsKey(fecPort) || window == null) {
            return fail(p, ERROR_PARA);
        }
        p.fecWindows.put(fecPort, window);
        return true;
    }

    public synchronized boolean enableFEC(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.fecEnabled = true;
        return true;
    }

    public synchronized boolean disableFEC(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.fecEnabled = false;
        p.fecPorts.clear();
        p.fecWindows.clear();
        return true;
    }

    /**
     * A correction port from 2 to 5 for the given mode (0 PTZ, 1 180, 2 360, 3 to 7 the 3D modes),
     * or -1.
     */
    public synchronized int getPortFEC(int port, int placeType, int correctType) {
        Port p = port(port);
        if (p == null) {
            return -1;
        }
        if (!p.fecEnabled) {
            fail(p, ERROR_ORDER);
            return -1;
        }
        if (correctType < 0 || correctType > 7 || placeType < 0) {
            fail(p, ERROR_PARA);
            return -1;
        }
        for (int fecPort = 2; fecPort <= 5; fecPort++) {
            if (!p.fecPorts.containsKey(fecPort)) {
                FISHEYE_PARAM param = new FISHEYE_PARAM();
                param.zoom = 1;
                param.ptzParam = new PTZ_PARAM();
                param.ptzParam.ptzPositionX = 0.5f;
                param.ptzParam.ptzPositionY = 0.5f;
                param.cycleParam = new CYCLE_PARAM();
                p.fecPorts.put(fecPort, param);
                return fecPort;
            }
        }
        fail(p, ERROR_ORDER);
        return -1;
    }

    public synchronized boolean delPortFEC(int port, int fecPort) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.fecWindows.remove(fecPort);
        return p.fecPorts.remove(fecPort) != null || fail(p, ERROR_PARA);
    }

    private FISHEYE_PARAM fec(Port p, int fecPort) {
        FISHEYE_PARAM param = p.fecPorts.get(fecPort);
        if (param == null) {
            fail(p, ERROR_PARA);
        }
        return param;
    }

    /**
     * updateType says which parts change: 1 the circle, 2 the zoom, 4 the wide-scan offset, 8 the
     * PTZ position.
     */
    public synchronized boolean setParamFEC(int port, int fecPort, FISHEYE_PARAM param) {
        Port p = port(port);
        FISHEYE_PARAM kept = p == null ? null : fec(p, fecPort);
        if (kept == null) {
            return false;
        }
        if ((param.updateType & 1) != 0) {
            kept.cycleParam.radiusLeft = param.cycleParam.radiusLeft;
            kept.cycleParam.radiusRight = param.cycleParam.radiusRight;
            kept.cycleParam.radiusTop = param.cycleParam.radiusTop;
            kept.cycleParam.radiusBottom = param.cycleParam.radiusBottom;
        }
        if ((param.updateType & 2) != 0) {
            kept.zoom = param.zoom;
        }
        if ((param.updateType & 4) != 0) {
            kept.wideScanOffset = param.wideScanOffset;
        }
        if ((param.updateType & 8) != 0) {
            kept.ptzParam.ptzPositionX = param.ptzParam.ptzPositionX;
            kept.ptzParam.ptzPositionY = param.ptzParam.ptzPositionY;
        }
        kept.updateType = param.updateType;
        return true;
    }

    public synchronized boolean getParamFEC(int port, int fecPort, FISHEYE_PARAM out) {
        Port p = port(port);
        FISHEYE_PARAM kept = p == null ? null : fec(p, fecPort);
        if (kept == null) {
            return false;
        }
        out.updateType = kept.updateType;
        out.zoom = kept.zoom;
        out.wideScanOffset = kept.wideScanOffset;
        out.ptzParam.ptzPositionX = kept.ptzParam.ptzPositionX;
        out.ptzParam.ptzPositionY = kept.ptzParam.ptzPositionY;
        out.cycleParam.radiusLeft = kept.cycleParam.radiusLeft;
        out.cycleParam.radiusRight = kept.cycleParam.radiusRight;
        out.cycleParam.radiusTop = kept.cycleParam.radiusTop;
        out.cycleParam.radiusBottom = kept.cycleParam.radiusBottom;
        return true;
    }

    /**
     * Moves the PTZ view by a drag from start to target (fractions of the window), from the given
     * position; the new position stays inside the picture.
     */
    public synchronized boolean setPTZ2Window(int port, int fecPort, PTZ_PARAM position, PTZ_PARAM start,
                                              PTZ_PARAM target, MPFloat outX, MPFloat outY) {
        Port p = port(port);
        if (p == null || fec(p, fecPort) == null) {
            return false;
        }
        if (position == null || start == null || target == null || outX == null || outY == null) {
            return fail(p, ERROR_PARA);
        }
        outX.fValue = Math.max(0f, Math.min(1f, position.ptzPositionX + target.ptzPositionX - start.ptzPositionX));
        outY.fValue = Math.max(0f, Math.min(1f, position.ptzPositionY + target.ptzPositionY - start.ptzPositionY));
        return true;
    }

    /**
     * The rotation is only checked for a non-null element and is neither applied nor kept, unlike
     * PlayM4, which turns the 3D fish-eye view.
     */
    public synchronized boolean setFish3DRotate(int port, int fecPort, SRTRANS_PARAM param) {
        Port p = port(port);
        if (p == null || fec(p, fecPort) == null) {
            return false;
        }
        return param != null && param.srtransElement != null || fail(p, ERROR_PARA);
    }

    /**
     * The callback is not stored and never called, while PlayM4 calls it once the file's index has
     * been built.
     */
    public synchronized boolean setFileRefCB(int port, PlayerCallBack.PlayerFileRefCB callback) {
        return port(port) != null;
    }

    public synchronized boolean setFileEndCB(int port, PlayerCallBack.PlayerPlayEndCB callback) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.fileEndCB = callback;
        return true;
    }

    public synchronized boolean openFile(int port, String path) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.streamOpen || p.file != null) {
            return fail(p, ERROR_ORDER);
        }
        byte[] content;
        try {
            content = Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            return fail(p, ERROR_FILE);
        }
        List<Frame> frames = new ArrayList<>();
        if (content.length < HEADER_SIZE || readFrames(content, HEADER_SIZE, frames) != content.length
                || frames.isEmpty()) {
            return fail(p, ERROR_DATA);
        }
        p.file = frames;
        p.filePosition = 0;
        return true;
    }

    public synchronized boolean closeFile(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.file == null) {
            return fail(p, ERROR_ORDER);
        }
        p.generation++;
        p.file = null;
        notifyAll();
        return true;
    }

    /** File length in milliseconds, from the first frame's time to the last one's. */
    public synchronized long getFileTime(int port) {
        Port p = port(port);
        if (p == null || p.file == null) {
            return -1;
        }
        return p.file.get(p.file.size() - 1).time - p.file.get(0).time;
    }

    public synchronized int getFileTotalFrames(int port) {
        Port p = port(port);
        return p == null || p.file == null ? 0 : p.file.size();
    }

    /** Milliseconds from the file's first frame to the frame on screen. */
    public synchronized int getPlayedTime(int port) {
        Port p = port(port);
        if (p == null || p.file == null || p.last == null) {
            return -1;
        }
        return (int) (p.last.time - p.file.get(0).time);
    }

    public synchronized boolean setCurrentFrameNum(int port, int frameNum) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.file == null || frameNum < 0 || frameNum >= p.file.size()) {
            return fail(p, ERROR_PARA);
        }
        p.filePosition = frameNum;
        show(port, p, p.file.get(p.filePosition++));
        notifyAll();
        return true;
    }

    private void flushQueued(int port, Port p) {
        while (p.playing && !p.paused && !p.queued.isEmpty()) {
            show(port, p, p.queued.poll());
        }
    }

    private void show(int port, Port p, Frame frame) {
        if (p.first == null) {
            p.first = frame;
        }
        p.previous = p.last;
        p.last = frame;
        p.shown++;
        if (p.displayCB != null) {
            p.displayCB.onDisplay(port, frame.jpeg, frame.width, frame.height, 0, 0, p.shown,
                    (int) (frame.time - p.first.time));
        }
    }

    private void startFileThread(final int port, final Port p) {
        final int generation = ++p.generation;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playFile(port, p, generation);
            }
        }, "PlayM4-file-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void playFile(int port, Port p, int generation) {
        while (true) {
            long delay;
            PlayerCallBack.PlayerPlayEndCB end = null;
            synchronized (this) {
                if (p.generation != generation || !p.playing || p.file == null) {
                    return;
                }
                if (p.paused) {
                    try {
                        wait(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                if (p.filePosition >= p.file.size()) {
                    p.playing = false;
                    end = p.fileEndCB;
                    delay = 0;
                } else {
                    Frame frame = p.file.get(p.filePosition++);
                    show(port, p, frame);
                    long gap = p.filePosition < p.file.size() ? p.file.get(p.filePosition).time - frame.time : 0;
                    delay = (long) (Math.max(0, Math.min(gap, 2000)) / Math.pow(2, p.speedStep));
                }
            }
            if (end != null) {
                end.onPlayEnd(port);
                return;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Reads whole frames from offset on; returns where the unread rest begins, or -1 when a frame
     * is not a picture.
     */
    private static int readFrames(byte[] data, int offset, List<Frame> out) {
        while (data.length - offset >= FRAME_HEAD) {
            ByteBuffer head = ByteBuffer.wrap(data, offset, FRAME_HEAD);
            long time = head.getLong();
            int length = head.getInt();
            if (length <= 0) {
                return -1;
            }
            if (data.length - offset - FRAME_HEAD < length) {
                break;
            }
            byte[] jpeg = new byte[length];
            System.arraycopy(data, offset + FRAME_HEAD, jpeg, 0, length);
            int[] size = jpegSize(jpeg);
            if (size == null) {
                return -1;
            }
            out.add(new Frame(time, jpeg, size[0], size[1]));
            offset += FRAME_HEAD + length;
        }
        return offset;
    }

    /** Width and height from the JPEG's frame header, or null when it is no JPEG. */
    private static int[] jpegSize(byte[] jpeg) {
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return null;
        }
        int i = 2;
        while (i + 9 < jpeg.length && (jpeg[i] & 0xFF) == 0xFF) {
            int marker = jpeg[i + 1] & 0xFF;
            int length = ((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF);
            boolean startOfFrame = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (startOfFrame) {
                int height = ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF);
                int width = ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF);
                return new int[]{width, height};
            }
            i += 2 + length;
        }
        return null;
    }
}
