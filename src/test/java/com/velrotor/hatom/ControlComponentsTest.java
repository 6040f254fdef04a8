/*
 * Checks the two control overlays: the normal control starts visible and the full-screen one
 * starts hidden. setVisible(false) makes the host view GONE and makes isVisible report false.
 */
package com.velrotor.hatom;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class ControlComponentsTest extends HostTestBase {

    @Test
    public void normalControlsShowAndFullScreenControlsHideUntilSetVisible() {
        assertEquals(true, call("hatom_video_player_control", "isVisible").returned);
        assertEquals(false, call("hatom_video_player_fullscreen_control", "isVisible").returned);

        call("hatom_video_player_control", "setVisible", false);

        assertEquals(View.GONE, host.component("hatom_video_player_control").getHostView().getVisibility());
        assertEquals(false, call("hatom_video_player_control", "isVisible").returned);
    }
}
