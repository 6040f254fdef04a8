/*
 * Plain FrameLayout for the normal control overlay; its own type is what handleUniView in the
 * player view matches to adopt it, showing it in normal mode and hiding it in full screen.
 */
package com.velrotor.hatom.videoplayer.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HatomVideoPlayerControlView extends FrameLayout {

    public HatomVideoPlayerControlView(Context context) {
        this(context, null);
    }

    public HatomVideoPlayerControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HatomVideoPlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
