/*
 * Stand-in for HPSClient's native library (the HPS streaming client, which can't be had here): a
 * Robolectric shadow of its native methods, registered in robolectric.properties. Sessions read the
 * stream from the URL they are given (file: or a loopback http:) on their own thread.
 *
 * Play stream: a 40-byte header, then frames, each an 8-byte big-endian capture time in epoch
 * milliseconds, a 4-byte big-endian length and that many bytes of one JPEG picture. The header goes
 * out as STREAM_HEAD and each whole frame as STREAM_DATA, paced by the frame times and the rate; a
 * time-range playback (ISO 8601 times with offset) sends only the frames inside the range, then
 * STREAM_PLAYBACK_FINISH. A frame cut short is a stream exception.
 *
 * Talk stream, this stand-in's own framing: a 4-byte big-endian encode type, then chunks of audio,
 * each a 4-byte big-endian length and that many bytes, one chunk every 40 ms. What the app sends
 * is written beside a file: URL's file as <file>.sent (for other URLs, in java.io.tmpdir).
 */
package standin;

import com.hikvision.hpsclient.AudioParam;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.HPSDataCallback;
import com.hikvision.hpsclient.HPSVoiceDataCallBack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = HPSClient.class, isInAndroidSdk = false)
public class ShadowHPSClient {

    public static final int ERROR_NO_SESSION = 0x100;
    public static final int ERROR_OPEN = 0x101;
    public static final int ERROR_STREAM = 0x102;
    public static final int ERROR_TIME = 0x103;
    public static final int ERROR_ORDER = 0x104;

    private static final int HEADER_SIZE = 40;
    private static final int TALK_CHUNK_MILLIS = 40;
    private static final long MAX_GAP_MILLIS = 1000;

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();

    private static final class Session {
        volatile int error;
        volatile boolean stopped;
        volatile boolean paused;
        volatile float rate = 1f;
        volatile int timeout;
        InputStream input;
        int encodeType;
        OutputStream sent;
    }

    @Resetter
    public static void reset() {
        for (Integer id : SESSIONS.keySet()) {
            stop(id);
        }
        SESSIONS.clear();
    }

    @Implementation
    protected static boolean initLib(boolean isDebug) {
        return true;
    }

    @Implementation
    protected static int createSession() {
        int id = NEXT_ID.getAndIncrement();
        SESSIONS.put(id, new Session());
        return id;
    }

    @Implementation
    protected static boolean destroySession(int id) {
        stop(id);
        return SESSIONS.remove(id) != null;
    }

    @Implementation
    protected static int getLastError(int id) {
        Session session = SESSIONS.get(id);
        return session == null ? ERROR_NO_SESSION : session.error;
    }

    @Implementation
    protected static boolean setRtspTimeout(int id, int millis) {
        Session session = SESSIONS.get(id);
        if (session == null) {
            return false;
        }
        session.timeout = millis;
        return true;
    }

    @Implementation
    protected static boolean pause(int id) {
        return setPaused(id, true);
    }

    @Implementation
    protected static boolean resume(int id) {
        return setPaused(id, false);
    }

    private static boolean setPaused(int id, boolean paused) {
        Session session = streaming(id);
        if (session != null) {
            session.paused = paused;
        }
        return session != null;
    }

    @Implementation
    protected static boolean changeRate(int id, float rate) {
        Session session = streaming(id);
        if (session != null) {
            session.rate = rate;
        }
        return session != null;
    }

    /** The session when it has a stream open; otherwise the failure is recorded and null comes back. */
    private static Session streaming(int id) {
        Session session = SESSIONS.get(id);
        if (session == null || session.input == null) {
            fail(session, ERROR_ORDER);
            return null;
        }
        return session;
    }

    @Implementation
    protected static boolean stop(int id) {
        Session session = SESSIONS.get(id);
        if (session == null) {
            return false;
        }
        session.stopped = true;
        close(session.input);
        close(session.sent);
        return true;
    }

    @Implementation
    protected static boolean startRealPlay(int id, HPSDataCallback callback, String url, String indexCode,
                                           int indexCodeLength, String waterJson, int waterLength) {
        return startStream(id, callback, url, Long.MIN_VALUE, Long.MAX_VALUE, false);
    }

    @Implementation
    protected static boolean playbackByTimeEx(int id, HPSDataCallback callback, String url, String recordSegments,
                                              int recordSegmentLength, String beforeTime, String afterTime,
                                              String waterJson, int waterLength) {
        long from;
        long to;
        try {
            from = OffsetDateTime.parse(beforeTime).toInstant().toEpochMilli();
            to = OffsetDateTime.parse(afterTime).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return fail(SESSIONS.get(id), ERROR_TIME);
        }
        return startStream(id, callback, url, from, to, true);
    }

    @Implementation
    protected static boolean startVoiceTalk(final int id, final HPSVoiceDataCallBack callBack, String url, String indexCode,
                                            int indexCodeLength) {
        final Session session = SESSIONS.get(id);
        final DataInputStream input = open(session, url);
        if (input == null) {
            return false;
        }
        try {
            session.encodeType = input.readInt();
            session.sent = new FileOutputStream(sentFile(url, id));
        } catch (IOException e) {
            close(input);
            return fail(session, ERROR_STREAM);
        }
        start("HPS-talk-" + id, session, () -> {
            while (!session.stopped) {
                int length;
                try {
                    length = input.readInt();
                } catch (EOFException end) {
                    return;
                }
                byte[] chunk = new byte[length];
                input.readFully(chunk);
                callBack.onHPSVoiceData(id, HPSClient.VOICE_DATA, chunk, length);
                Thread.sleep(TALK_CHUNK_MILLIS);
            }
        }, error -> callBack.onHPSVoiceException(id, 0, error));
        return true;
    }

    @Implementation
    protected static boolean getAudioInfo(int id, AudioParam audioParam) {
        Session session = SESSIONS.get(id);
        if (session == null || session.sent == null) {
            return fail(session, ERROR_ORDER);
        }
        audioParam.encodeType = session.encodeType;
        return true;
    }

    @Implementation
    protected static boolean sendVoiceData(int id, byte[] data, int length) {
        Session session = SESSIONS.get(id);
        if (session == null || session.sent == null || session.stopped) {
            return fail(session, ERROR_ORDER);
        }
        try {
            synchronized (session) {
                session.sent.write(data, 0, length);
                session.sent.flush();
            }
            return true;
        } catch (IOException e) {
            return fail(session, ERROR_STREAM);
        }
    }

    private static File sentFile(String url, int id) throws IOException {
        if (url.startsWith("file:")) {
            return new File(new URL(url).getPath() + ".sent");
        }
        return new File(System.getProperty("java.io.tmpdir"), "hps-talk-" + id + ".sent");
    }

    private static boolean startStream(final int id, final HPSDataCallback callback, String url,
                                       final long from, final long to, final boolean playback) {
        final Session session = SESSIONS.get(id);
        final DataInputStream input = open(session, url);
        if (input == null) {
            return false;
        }
        start("HPS-stream-" + id, session, () -> {
            byte[] header = new byte[HEADER_SIZE];
            input.readFully(header);
            callback.onHPSStreamData(id, HPSClient.STREAM_HEAD, header, header.length);
            long previous = Long.MIN_VALUE;
            while (!session.stopped) {
                long time;
                try {
                    time = input.readLong();
                } catch (EOFException end) {
                    break;
                }
                int length = input.readInt();
                byte[] frame = new byte[12 + length];
                ByteBuffer.wrap(frame).putLong(time).putInt(length);
                input.readFully(frame, 12, length);
                if (time < from) {
                    continue;
                }
                if (time > to) {
                    break;
                }
                pace(session, previous == Long.MIN_VALUE ? 0 : time - previous);
                previous = time;
                if (!session.stopped) {
                    callback.onHPSStreamData(id, HPSClient.STREAM_DATA, frame, frame.length);
                }
            }
            if (playback && !session.stopped) {
                callback.onHPSStreamData(id, HPSClient.STREAM_PLAYBACK_FINISH, new byte[0], 0);
            }
        }, error -> callback.onHPSException(id, 0, error));
        return true;
    }

    /** Waits out the gap between two frames at the session's rate, and while it is paused. */
    private static void pace(Session session, long gap) throws InterruptedException {
        long wait = (long) (Math.max(0, Math.min(gap, MAX_GAP_MILLIS)) / session.rate);
        Thread.sleep(wait);
        while (session.paused && !session.stopped) {
            Thread.sleep(20);
        }
    }

    /** The stream at url, or null (no session, or the URL can't be opened). */
    private static DataInputStream open(Session session, String url) {
        if (session == null) {
            return null;
        }
        try {
            URLConnection connection = new URL(url).openConnection();
            if (session.timeout > 0) {
                connection.setConnectTimeout(session.timeout);
                connection.setReadTimeout(session.timeout);
            }
            session.input = connection.getInputStream();
            return new DataInputStream(session.input);
        } catch (IOException | IllegalArgumentException e) {
            session.error = ERROR_OPEN;
            return null;
        }
    }

    private interface Reader {
        void read() throws IOException, InterruptedException;
    }

    private interface Broken {
        void report(int error);
    }

    /** Reads on a thread of its own; a read that breaks while the session runs is reported. */
    private static void start(String name, final Session session, final Reader reader, final Broken broken) {
        Thread thread = new Thread(() -> {
            try {
                reader.read();
            } catch (IOException | RuntimeException e) {
                if (!session.stopped) {
                    session.error = ERROR_STREAM;
                    broken.report(ERROR_STREAM);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean fail(Session session, int error) {
        if (session != null) {
            session.error = error;
        }
        return false;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
