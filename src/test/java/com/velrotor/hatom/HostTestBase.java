/*
 * Robolectric base for the plug-in tests. Before each test it starts a UniHost with an app key,
 * captures everything the host prints into printed, and then waits 150 ms. Subclasses drive
 * components by name through call. stream writes sample stream files into the per-test temporary
 * folder, and play sets the callback, surface, source and start in the order a page does. field
 * and playerPort read private fields to reach the play library's port for assertions.
 */
package com.velrotor.hatom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.player.BasePlayer;
import com.velrotor.hatom.videoplayer.HatomVideoPlayerView;

import example.SampleStreams;
import example.UniHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/** Starts the plug-ins as the host does, with the player's overlays inside it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    /**
     * Component name of the video player, the usual call target.
     */
    protected static final String PLAYER = "hatom_video_player";
    /**
     * Upper bound in milliseconds for waits on an asynchronous status.
     */
    protected static final long TIMEOUT = 5000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The PrintStream wrapping it autoflushes, so host output can be checked as soon as it is
     * printed, as in the check for no EXCEPTION.
     */
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    protected UniHost host;

    @Before
    public void startHost() throws IOException {
        host = new UniHost(Collections.singletonMap("Hatom_AppKey", "test-key"), new PrintStream(printed, true));
        host.waitFor(150);
    }

    protected UniHost.Call call(String target, String method, Object... args) {
        // The varargs become one JSONArray, the argument list the host passes to the named method.
        return host.call(target, method, (JSONArray) JSON.toJSON(Arrays.asList(args)));
    }

    /** A sample stream of frames stepMillis apart from SampleStreams.DEFAULT_START; its file: URL. */
    protected String stream(int frames, int stepMillis, int width, int height) throws IOException {
        // nanoTime in the file name keeps several streams in one test from sharing a file.
        File file = SampleStreams.play(new File(folder.getRoot(), "s" + System.nanoTime() + ".hik"), frames,
                SampleStreams.DEFAULT_START, stepMillis, width, height);
        return file.toURI().toString();
    }

    /** Plays url (with params) on the player as a page does, and waits for the first status. */
    protected UniHost.Call play(String url, Object params) {
        // The status callback is registered first so the returned Call collects the status events
        // of this start; the surface is created before the source is set and play starts.
        UniHost.Call status = call(PLAYER, "setPlayStatusCallback");
        host.surfaceCreated();
        call(PLAYER, "setDataSource", url, params);
        call(PLAYER, "start");
        // Waits up to TIMEOUT ms for the first status to arrive.
        host.waitUntil(() -> status.last() != null, TIMEOUT);
        return status;
    }

    /** A private field's value, for what only the play library's state can show. */
    protected static Object field(Object owner, Class<?> declaring, String name) {
        try {
            Field field = declaring.getDeclaredField(name);
            // The field is looked up on declaring, so it must be declared there and not just
            // inherited; setAccessible lets private fields be read.
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** The play-library port the player's StreamPlayer holds. */
    protected int playerPort() {
        Object player = ((HatomVideoPlayerView) host.component(PLAYER).getHostView()).getHatomVideoPlayer();
        Object streamPlayer = field(player, DefaultHatomPlayer.class, "streamPlayer");
        // port is declared on BasePlayer, so the lookup names that class while reading the value
        // from the streamPlayer object.
        return (Integer) field(streamPlayer, BasePlayer.class, "port");
    }

    protected static String status(UniHost.Call statusCall) {
        JSONObject last = (JSONObject) statusCall.last();
        // Null before any status arrives; otherwise the status string from the data object of the
        // last event.
        return last == null ? null : last.getJSONObject("data").getString("status");
    }

    protected static String errorCode(UniHost.Call statusCall) {
        // Unlike status, this needs at least one event; with none it throws a
        // NullPointerException.
        return ((JSONObject) statusCall.last()).getJSONObject("data").getString("errorCode");
    }
}
