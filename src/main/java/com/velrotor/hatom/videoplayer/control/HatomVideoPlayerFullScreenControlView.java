/*
 * FrameLayout type for the full-screen control overlay; handleUniView in the player view matches
 * this type to adopt it into the inner layer.
 */
package com.velrotor.hatom.videoplayer.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HatomVideoPlayerFullScreenControlView extends FrameLayout {

    public HatomVideoPlayerFullScreenControlView(Context context) {
        this(context, null);
    }

    public HatomVideoPlayerFullScreenControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HatomVideoPlayerFullScreenControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts hidden, so it appears only when full screen shows it or a script sets it visible.
        setVisibility(GONE);
    }
}
