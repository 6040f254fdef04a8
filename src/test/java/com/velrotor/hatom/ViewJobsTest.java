/*
 * Checks how the player component moves its video layer between its own view, the activity's
 * content root and full screen, and how the two control overlays swap visibility. Each test first
 * stores the player's first child in layer and then compares that child's current parent with the
 * player view. The tests wait 150 ms after fullScreen or quitFullScreen before asserting, while
 * setPlayerTop and removePlayerTop are mostly checked at once.
 */
package com.velrotor.hatom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;

public class ViewJobsTest extends HostTestBase {

    /**
     * The host view is looked up afresh on each use rather than cached.
     */
    private ViewGroup player() {
        return host.component(PLAYER).getHostView();
    }

    /** The video layer: the player's own first child, wherever it has been moved since. */
    private View layer;

    /**
     * Exactly one overlay must be visible: the plain control outside full screen, the full-screen
     * control inside it.
     */
    private void assertOverlays(boolean fullScreen) {
        assertEquals(!fullScreen, call("hatom_video_player_control", "isVisible").returned);
        assertEquals(fullScreen, call("hatom_video_player_fullscreen_control", "isVisible").returned);
    }

    /**
     * True only while FLAG_FULLSCREEN is set among the activity window's flags.
     */
    private boolean windowFullScreen() {
        return (host.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void fullScreenMovesTheLayerAndSwapsTheOverlays() {
        layer = player().getChildAt(0);
        call(PLAYER, "fullScreen");
        host.waitFor(150);
        assertEquals(true, call(PLAYER, "isFullScreen").last());
        // Going full screen takes the layer out of the player view, and quitting must put it back.
        assertNotSame(player(), layer.getParent());
        assertOverlays(true);

        call(PLAYER, "quitFullScreen");
        host.waitFor(150);
        assertEquals(false, call(PLAYER, "isFullScreen").last());
        assertSame(player(), layer.getParent());
        assertOverlays(false);
    }

    @Test
    public void theLiftedLayerFillsTheScreenAndGoesBack() {
        layer = player().getChildAt(0);
        call(PLAYER, "setPlayerTop");
        // setPlayerTop must re-parent the layer onto the first child of the activity's content
        // view.
        ViewGroup root = (ViewGroup) ((ViewGroup) host.activity().findViewById(android.R.id.content)).getChildAt(0);
        assertSame(root, layer.getParent());

        call(PLAYER, "fullScreen");
        host.waitFor(150);
        // In lifted mode the layer stretches to MATCH_PARENT and the window flag is set, in place
        // of a plain move.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getLayoutParams().width);
        assertEquals(true, windowFullScreen());
        assertOverlays(true);

        call(PLAYER, "quitFullScreen");
        host.waitFor(150);
        assertEquals(false, windowFullScreen());
        assertOverlays(false);

        call(PLAYER, "removePlayerTop");
        assertSame(player(), layer.getParent());
    }

    @Test
    public void removingTheLiftedLayerEndsItsFullScreen() {
        layer = player().getChildAt(0);
        call(PLAYER, "setPlayerTop");
        call(PLAYER, "fullScreen");
        host.waitFor(150);
        // Removing the lifted layer while in full screen must, on its own, clear the window flag
        // and restore the plain overlay.
        call(PLAYER, "removePlayerTop");
        assertEquals(false, windowFullScreen());
        assertOverlays(false);

        call(PLAYER, "setPlayerTop");
        call(PLAYER, "fullScreen");
        host.waitFor(150);
        // In the second round quitFullScreen comes first, and the end state must be the same.
        call(PLAYER, "quitFullScreen");
        call(PLAYER, "removePlayerTop");
        host.waitFor(150);
        assertSame(player(), layer.getParent());
        assertEquals(false, windowFullScreen());
        assertOverlays(false);
    }

    @Test
    public void destroyLeavesFullScreenAndTheLiftedLayer() {
        layer = player().getChildAt(0);
        call(PLAYER, "fullScreen");
        host.waitFor(150);
        // destroy alone must return the layer to the player and end full screen. onActivityDestroy
        // must likewise return a lifted layer.
        host.component(PLAYER).destroy();
        assertSame(player(), layer.getParent());
        assertEquals(false, call(PLAYER, "isFullScreen").last());

        call(PLAYER, "setPlayerTop");
        host.component(PLAYER).onActivityDestroy();
        assertSame(player(), layer.getParent());
    }
}
