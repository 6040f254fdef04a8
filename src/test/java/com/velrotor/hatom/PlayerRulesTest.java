/*
 * Checks rules inside the Hikvision player classes directly, without the host's call path:
 * StreamPlayer's reaction to repeated or changed headers, the component's mapping of quality
 * numbers, HpsPlayer's routing of message types, and DefaultHatomPlayer refusing to start without
 * a source. Two tests reach private members by reflection. One swaps the view's mHatomPlayer for a
 * recording proxy, and the other invokes dispatchStreamData. Renaming either member breaks these
 * tests only at run time.
 */
package com.velrotor.hatom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.view.SurfaceView;

import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.HatomPlayer;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.player.StreamPlayer;
import com.hikvision.hatomplayer.player2.BasePlayer;
import com.hikvision.hatomplayer.player2.HpsPlayer;
import com.velrotor.hatom.videoplayer.HatomVideoPlayerView;

import example.SampleStreams;

import org.junit.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerRulesTest extends HostTestBase {

    /**
     * Builds one sample frame of the given width and height and passes its full length as
     * real-play data, so that captureJpeg has a picture to return.
     */
    private static void input(StreamPlayer player, int width, int height) throws Exception {
        byte[] frame = SampleStreams.frame(0, 1, 0, 40, width, height);
        player.inputStreamData(frame, frame.length, StreamType.STREAM_REAL_PLAY);
    }

    @Test
    public void theSameHeaderKeepsThePortAndANewHeaderReopensIt() throws Exception {
        StreamPlayer player = new StreamPlayer();
        player.setPlayConfig(new PlayConfig());
        player.playOnSurface(new SurfaceView(host.activity()).getHolder());
        assertEquals(0, player.inputStreamHeader(SampleStreams.header(64, 48), 40, StreamType.STREAM_REAL_PLAY));
        input(player, 64, 48);

        // Feeding the identical header again returns 0 and keeps the picture already decoded, so a
        // capture still reports width 64.
        assertEquals(0, player.inputStreamHeader(SampleStreams.header(64, 48), 40, StreamType.STREAM_REAL_PLAY));
        assertEquals(64, player.captureJpeg().mOriginalWidth);

        // A header of a new size also returns 0, but the capture is null until a frame of the new
        // size arrives, after which it reports 96.
        assertEquals(0, player.inputStreamHeader(SampleStreams.header(96, 64), 40, StreamType.STREAM_REAL_PLAY));
        assertNull(player.captureJpeg());
        input(player, 96, 64);
        assertEquals(96, player.captureJpeg().mOriginalWidth);
        player.stop();
    }

    @Test
    public void theComponentMapsQualitiesToStreams() throws Exception {
        // The list is synchronized because the test polls its size while the proxy handler may run
        // on another thread.
        final List<Object> asked = Collections.synchronizedList(new ArrayList<>());
        HatomPlayer recorder = (HatomPlayer) Proxy.newProxyInstance(HatomPlayer.class.getClassLoader(),
                new Class<?>[]{HatomPlayer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("changeStream")) {
                        asked.add(args[0]);
                    }
                    // A proxy that returned null for a primitive return type would cause a
                    // NullPointerException. So int methods get 0, and any other primitive return
                    // type would still fail.
                    return method.getReturnType() == int.class ? 0 : null;
                });
        Object view = host.component(PLAYER).getHostView();
        // Replacing the private field routes the component's later changeStream calls to the
        // recorder instead of a real player.
        java.lang.reflect.Field field = HatomVideoPlayerView.class.getDeclaredField("mHatomPlayer");
        field.setAccessible(true);
        field.set(view, recorder);

        for (int quality : new int[]{0, 1, 2, 3, -1}) {
            // Each call is awaited until the list grows by one before the next is made, so the
            // recorded order equals the call order.
            final int expected = asked.size() + 1;
            call(PLAYER, "changeStream", quality);
            host.waitUntil(() -> asked.size() == expected, TIMEOUT);
        }

        // The mapping is 0 to MAIN_STREAM_HIGH, 1 to SUB_STREAM_STANDARD, 2 to SUB_STREAM_LOW, and
        // both 3 and the unknown -1 to STREAM_SUPER_CLEAR.
        assertEquals(List.of(Quality.MAIN_STREAM_HIGH, Quality.SUB_STREAM_STANDARD, Quality.SUB_STREAM_LOW,
                Quality.STREAM_SUPER_CLEAR, Quality.STREAM_SUPER_CLEAR), asked);
    }

    @Test
    public void hpsMessagesGoToHeaderBodyAndOneFinish() throws Exception {
        final List<String> seen = new ArrayList<>();
        HpsPlayer player = new HpsPlayer();
        player.setCallback(new BasePlayer.PlayerCallback() {
            public void audioEncodeType(int audioEncode) {
            }

            public void headData(byte[] headData, int size, StreamType streamType) {
                seen.add("head");
            }

            public void bodyData(byte[] bodyData, int size, StreamType streamType) {
                seen.add("body");
            }

            public void onError(StreamType streamType, int error) {
            }

            public void onPlaybackFinish() {
                seen.add("finish");
            }
        });
        // The lookup uses the exact parameter types, so a renamed method or a changed signature
        // throws NoSuchMethodException here.
        Method dispatch = HpsPlayer.class.getDeclaredMethod("dispatchStreamData",
                int.class, byte[].class, int.class, StreamType.class);
        dispatch.setAccessible(true);
        // Type 1 gives head, types 2 and 18 give body, type 7 gives nothing, and type 100 sent
        // twice yields only one finish.
        for (int type : new int[]{1, 2, 18, 7, 100, 100}) {
            dispatch.invoke(player, type, new byte[1], 1, StreamType.STREAM_FILE);
        }

        assertEquals(List.of("head", "body", "body", "finish"), seen);
    }

    @Test
    public void startNeedsADataSource() {
        DefaultHatomPlayer player = new DefaultHatomPlayer();
        player.setPlayConfig(new PlayConfig());

        NullPointerException refused = assertThrows(NullPointerException.class, player::start);
        // The exact message is asserted, so any change to its wording fails this test.
        assertEquals("url is null,you should setDataSource() before play", refused.getMessage());
    }
}
