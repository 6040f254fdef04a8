/*
 * Runs the Hatom player component through the host's call interface and checks what a user of each
 * playback job would observe: status callbacks with their error codes, the OSD time, pause and
 * resume, stream change, speed, and local-file timing. Most tests build a sample file with
 * stream(...), start it with play(...), then either poll with host.waitUntil or sleep with
 * host.waitFor before reading values back through call(...). The helpers status, errorCode, play,
 * stream and call, and the fields host, printed, folder and TIMEOUT, are inherited from
 * HostTestBase. Every check therefore follows the same order: create the source, play it, wait,
 * then assert.
 */
package com.velrotor.hatom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.hikvision.hatomplayer.file.PlayerFileUtils;
import com.taobao.weex.WXSDKEngine;

import example.SampleStreams;
import example.UniHost;

import org.junit.Test;

import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import io.dcloud.feature.uniapp.UniSDKEngine;
import standin.ShadowHPSClient;

public class PlayerJobsTest extends HostTestBase {

    /**
     * Formats the instant given by an ISO time with offset in the JVM's default zone, with
     * milliseconds and an XXX offset. The expected OSD text then does not depend on the offset
     * written in the test. For example, an input at +08:00 read on a UTC JVM comes out eight hours
     * earlier, with the offset "Z".
     */
    private static String osd(String isoTime) {
        long millis = OffsetDateTime.parse(isoTime).toInstant().toEpochMilli();
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(millis));
    }

    /**
     * The value delivered to the getOSDTime call arrives untyped, so it is cast to String here.
     */
    private String osdTime() {
        return (String) call(PLAYER, "getOSDTime").last();
    }

    @Test
    public void startUpRegistersThePlugInsAndStartsTheSdk() throws Exception {
        assertTrue(UniSDKEngine.getModules().containsKey("Hatom-Voice"));
        assertTrue(WXSDKEngine.getComponents().keySet().containsAll(Arrays.asList(
                PLAYER, "hatom_video_player_control", "hatom_video_player_fullscreen_control")));
        assertNotNull(PlayerFileUtils.getExternalFilesDirPath());

        // A second host built with an empty meta-data map writes to the shared printed stream. The
        // only check is that no "ERROR hook" line appears, so start-up must tolerate missing
        // configuration.
        new UniHost(Collections.emptyMap(), new PrintStream(printed, true));
        assertFalse("an app with no meta-data starts too", printed.toString().contains("ERROR hook"));
    }

    @Test
    public void livePlayReportsSuccessOnTheFirstFrame() throws Exception {
        UniHost.Call status = play(stream(20, 50, 64, 48), new JSONObject());

        assertEquals("SUCCESS", status(status));
        // SUCCESS comes with the error code "-1", so that value must stay the no-error marker in
        // the status payload.
        assertEquals("-1", errorCode(status));
        assertTrue(printed.toString().contains("event hatom_video_player: onViewCreated"));
        // Only the first ten characters, the yyyy-MM-dd part, are compared, because playback has
        // already moved the clock past the start by the time it is read.
        assertTrue(osdTime().startsWith(osd(SampleStreams.DEFAULT_START).substring(0, 10)));
    }

    @Test
    public void aStreamThatCannotBeOpenedFailsWithItsCode() {
        // A file URI that was never written must fail at once with ShadowHPSClient.ERROR_OPEN,
        // compared as a string.
        UniHost.Call status = play(new File(folder.getRoot(), "missing.hik").toURI().toString(), new JSONObject());

        assertEquals("FAILED", status(status));
        assertEquals(String.valueOf(ShadowHPSClient.ERROR_OPEN), errorCode(status));
    }

    @Test
    public void aStreamCutShortIsAnException() throws Exception {
        File file = new File(URI.create(stream(5, 20, 64, 48)));
        byte[] content = Files.readAllBytes(file.toPath());
        // Dropping the last ten bytes gives a file whose error is ERROR_STREAM rather than
        // ERROR_OPEN. The status only turns to EXCEPTION after play has begun, which is why the
        // test waits for it.
        Files.write(file.toPath(), Arrays.copyOf(content, content.length - 10));

        UniHost.Call status = play(file.toURI().toString(), new JSONObject());
        host.waitUntil(() -> "EXCEPTION".equals(status(status)), TIMEOUT);

        assertEquals("EXCEPTION", status(status));
        assertEquals(String.valueOf(ShadowHPSClient.ERROR_STREAM), errorCode(status));
    }

    @Test
    public void playbackPlaysTheRangeFinishesAndSeeks() throws Exception {
        JSONObject range = new JSONObject();
        // A range with startTime and endTime makes this a playback. The status reaches FINISH, and
        // the OSD then rests exactly on the end time.
        range.put("startTime", "2026-03-01T08:00:02.000+08:00");
        range.put("endTime", "2026-03-01T08:00:04.000+08:00");
        UniHost.Call status = play(stream(40, 250, 64, 48), range);
        host.waitUntil(() -> "FINISH".equals(status(status)), TIMEOUT);
        assertEquals(osd("2026-03-01T08:00:04.000+08:00"), osdTime());

        // Seeking inside the finished range must switch the status back to SUCCESS and show the
        // seek target, then reach FINISH again.
        call(PLAYER, "seekPlayback", "2026-03-01T08:00:03.000+08:00");
        host.waitUntil(() -> "SUCCESS".equals(status(status)), TIMEOUT);
        assertEquals(osd("2026-03-01T08:00:03.000+08:00"), osdTime());
        host.waitUntil(() -> "FINISH".equals(status(status)), TIMEOUT);
        assertEquals("FINISH", status(status));
    }

    @Test
    public void pauseHoldsThePictureUntilResume() throws Exception {
        play(stream(60, 100, 64, 48), new JSONObject());
        // The first wait lets playback start before pausing. Each 1300 ms wait is long enough that
        // a running clock would change the OSD text.
        host.waitFor(300);
        call(PLAYER, "pause");
        String paused = osdTime();
        host.waitFor(1300);
        assertEquals(paused, osdTime());

        call(PLAYER, "resume");
        host.waitFor(1300);
        assertNotEquals(paused, osdTime());
    }

    @Test
    public void changeStreamKeepsPlaying() throws Exception {
        UniHost.Call status = play(stream(60, 50, 64, 48), new JSONObject());
        // The result of changeStream arrives later, so the test waits for a non-null value. After
        // the change, the status must still be SUCCESS and the clock must keep advancing.
        UniHost.Call changed = call(PLAYER, "changeStream", 0);
        host.waitUntil(() -> changed.last() != null, TIMEOUT);

        assertEquals(0, changed.last());
        assertEquals("SUCCESS", status(status));
        String before = osdTime();
        host.waitFor(1200);
        assertNotEquals(before, osdTime());
    }

    @Test
    public void playbackSpeedIsSetAndReadBack() throws Exception {
        play(stream(60, 100, 64, 48), new JSONObject());
        // Every speed in the list must be accepted and read back exactly, which is why the delta
        // is 0.
        for (float speed : new float[]{0.125f, 0.25f, 0.5f, 1, 2, 4, 8, 16}) {
            assertEquals(true, call(PLAYER, "setPlaybackSpeed", speed).last());
            assertEquals(speed, (Float) call(PLAYER, "getPlaybackSpeed").last(), 0f);
        }
        // The integer 3 is not read back as 3: the getter must then report 32, a value outside the
        // float list above.
        call(PLAYER, "setPlaybackSpeed", 3);
        assertEquals(32f, (Float) call(PLAYER, "getPlaybackSpeed").last(), 0f);
    }

    @Test
    public void aLocalFileTellsItsTimesAndJumps() throws Exception {
        String path = new File(URI.create(stream(20, 100, 64, 48))).getPath();
        // The status callback is registered, and the surface created, before playFile, so the
        // first status is delivered to the callback.
        UniHost.Call status = call(PLAYER, "setPlayStatusCallback");
        host.surfaceCreated();
        call(PLAYER, "playFile", path);
        host.waitUntil(() -> status.last() != null, TIMEOUT);

        // The total time is 1900 ms. Setting the position to 0.5 returns 1, and the played time
        // then reads 1000 ms, not exactly half of 1900 (950).
        assertEquals(1900L, call(PLAYER, "getTotalTime").last());
        assertEquals(1, call(PLAYER, "setCurrentFrame", 0.5).last());
        assertEquals(1000L, call(PLAYER, "getPlayedTime").last());
        host.waitUntil(() -> "FINISH".equals(status(status)), TIMEOUT);
        assertEquals("FINISH", status(status));
    }
}
