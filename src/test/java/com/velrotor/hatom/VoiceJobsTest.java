/*
 * Exercises the Hatom-Voice module: the microphone permission request, and the voice-talk cycle of
 * status callback, data source, start and stop. Talk streams are written into fresh temporary
 * files by SampleStreams.talk. The tests then read private fields of HatomVoiceManager,
 * DefaultHatomPlayer, AudioEngineCodec and BasePlayer by reflection to see what was played and
 * what was released. What was sent is measured from a file named after the stream with ".sent"
 * appended.
 */
package com.velrotor.hatom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.hikvision.audio.AudioEngine;
import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.audio.AudioEngineCodec;
import com.hikvision.hatomplayer.player2.BasePlayer;
import com.velrotor.hatom.voice.HatomVoiceManager;

import example.SampleStreams;
import example.UniHost;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.ShadowHPSClient;

public class VoiceJobsTest extends HostTestBase {

    private static final String VOICE = "Hatom-Voice";

    /**
     * The callback is set before the source and the start, so the first status is not missed. The
     * helper returns once that first status exists.
     */
    private UniHost.Call talk(File stream) {
        UniHost.Call status = call(VOICE, "setVoiceStatusCallback");
        call(VOICE, "setVoiceDataSource", stream.toURI().toString(), new JSONObject());
        call(VOICE, "startVoiceTalk");
        host.waitUntil(() -> status.last() != null, TIMEOUT);
        return status;
    }

    private File talkStream(int encodeType, int chunks) throws Exception {
        return SampleStreams.talk(folder.newFile(), encodeType, chunks, 160);
    }

    private static String talkStatus(UniHost.Call status) {
        // The status is read from the path data.status of the last delivered JSON.
        return ((JSONObject) status.last()).getJSONObject("data").getString("status");
    }

    @Test
    public void audioPermissionIsAskedAndAnswered() {
        UniHost.Call denied = call(VOICE, "checkAudioPermission");
        // The first request is denied and must answer false with a message. The second is granted
        // and must answer true with an empty msg.
        host.answerPermissions(false);
        assertEquals("{\"result\":false,\"msg\":\"麦克风权限被禁止啦！\"}", denied.last().toString());

        UniHost.Call granted = call(VOICE, "checkAudioPermission");
        host.answerPermissions(true);
        assertEquals("{\"result\":true,\"msg\":\"\"}", granted.last().toString());

        // The third call is already granted and gets its answer without a new permission reply.
        UniHost.Call already = call(VOICE, "checkAudioPermission");
        assertEquals("{\"result\":true,\"msg\":\"\"}", already.last().toString());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void talkSendsWhatIsRecordedAndPlaysWhatComes() throws Exception {
        File stream = talkStream(0xC001, 30);
        UniHost.Call status = talk(stream);
        assertEquals("SUCCESS", talkStatus(status));
        File sent = new File(stream.getPath() + ".sent");
        // Waits until at least 3 × 320 = 960 bytes have been sent.
        host.waitUntil(() -> sent.length() >= 3 * 320, TIMEOUT);

        // The reflection chain follows the manager's mHatomPlayer, then its audioCodec, then the
        // codec's engine, to see what reached the speaker.
        Object player = field(HatomVoiceManager.getInstance(), HatomVoiceManager.class, "mHatomPlayer");
        Object codec = field(player, DefaultHatomPlayer.class, "audioCodec");
        AudioEngine engine = (AudioEngine) field(codec, AudioEngineCodec.class, "engine");
        host.waitUntil(() -> engine.getPlayedData().length >= 320, TIMEOUT);
        byte[] played = engine.getPlayedData();
        byte[] expected = new byte[320];
        // The first 320 played bytes must be two whole 160-byte chunks in order, each filled with
        // one value, the second one higher. If played[0] is 5, bytes 0–159 are 5 and bytes 160–319
        // are 6.
        Arrays.fill(expected, 0, 160, played[0]);
        Arrays.fill(expected, 160, 320, (byte) (played[0] + 1));
        assertArrayEquals("whole chunks, in order", expected, Arrays.copyOf(played, 320));

        call(VOICE, "stopVoiceTalk");
        host.waitFor(200);
        // After stop, the sent length must be a whole multiple of 320 and must not grow during
        // another 200 ms. The codec field must also be nulled.
        long length = sent.length();
        assertEquals(0, length % 320);
        host.waitFor(200);
        assertEquals(length, sent.length());
        assertNull(field(player, DefaultHatomPlayer.class, "audioCodec"));
    }

    @Test
    public void aTalkStoppedRightAfterItsStartEnds() throws Exception {
        UniHost.Call status = call(VOICE, "setVoiceStatusCallback");
        call(VOICE, "setVoiceDataSource", talkStream(0xC001, 30).toURI().toString(), new JSONObject());
        call(VOICE, "startVoiceTalk");
        call(VOICE, "stopVoiceTalk");
        host.waitFor(300);

        // A stop issued straight after start still reports SUCCESS first, and it must release both
        // the codec and the talk handle, which is reset to -1.
        assertEquals("SUCCESS", talkStatus(status));
        Object player = field(HatomVoiceManager.getInstance(), HatomVoiceManager.class, "mHatomPlayer");
        assertNull(field(player, DefaultHatomPlayer.class, "audioCodec"));
        Object hps = field(player, DefaultHatomPlayer.class, "hpsPlayer");
        assertEquals(-1, field(hps, BasePlayer.class, "talkHandle"));
    }

    @Test
    public void talkFailsOrBreaksWithItsCode() throws Exception {
        UniHost.Call unsupported = talk(talkStream(0x9999, 3));
        // An encode type the player does not accept fails with the error code 64028683.
        assertEquals("FAILED", talkStatus(unsupported));
        assertTrue(unsupported.last().toString().contains("\"errorCode\":\"64028683\""));

        UniHost.Call missing = talk(new File(folder.getRoot(), "none.bin"));
        assertTrue(missing.last().toString().contains("\"errorCode\":\"" + ShadowHPSClient.ERROR_OPEN + "\""));

        // Cutting 20 bytes from a four-chunk stream must end in EXCEPTION with ERROR_STREAM. The
        // talk is then stopped explicitly.
        File cut = talkStream(0xC001, 4);
        byte[] content = Files.readAllBytes(cut.toPath());
        Files.write(cut.toPath(), Arrays.copyOf(content, content.length - 20));
        UniHost.Call broken = talk(cut);
        host.waitUntil(() -> "EXCEPTION".equals(talkStatus(broken)), TIMEOUT);
        assertTrue(broken.last().toString().contains("\"errorCode\":\"" + ShadowHPSClient.ERROR_STREAM + "\""));
        call(VOICE, "stopVoiceTalk");
    }

    @Test
    public void talkNeedsASourceAndStoppingNoTalkIsQuiet() {
        DefaultHatomPlayer player = new DefaultHatomPlayer();
        player.setPlayConfig(new PlayConfig());
        // Without setVoiceDataSource, startVoiceTalk throws NullPointerException.
        assertThrows(NullPointerException.class, player::startVoiceTalk);

        UniHost.Call status = call(VOICE, "setVoiceStatusCallback");
        // Stopping when no talk was started must deliver no status at all.
        call(VOICE, "stopVoiceTalk");
        host.waitFor(200);
        assertNull(status.last());
    }
}
