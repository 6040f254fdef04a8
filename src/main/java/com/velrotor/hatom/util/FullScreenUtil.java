/*
 * Makes a player view fill the screen by moving it out of its layout into a new FrameLayout laid
 * over the activity content, and puts it back on exit. setPlayerView must be called first;
 * showFullScreen remembers the original parent and the container, and quitFullScreen uses them to
 * undo the move and clear the window's fullscreen flag. mFullScreenFlag turns either call into a
 * no-op when the view is already in the requested state.
 */
package com.velrotor.hatom.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 视频全屏
 *
 */
public class FullScreenUtil implements View.OnClickListener {
    private FrameLayout mContainer;//当前窗口全屏布局
    private ViewGroup mParentView;//播放窗口父布局
    private View mPlayerView;//播放窗口
    private boolean mFullScreenFlag = false;//默认不是全屏

    public void setPlayerView(View playerView) {
        this.mPlayerView = playerView;
    }

    public boolean isFullScreen() {
        return mFullScreenFlag;
    }

    public void showFullScreen(){
        if(mPlayerView != null){

            if(mFullScreenFlag){
                return;
            }
            // If the view's context is not an Activity, nothing is moved and the flag stays false.
            if(mPlayerView.getContext() instanceof Activity){
                // The parent is saved before removal because removeView detaches the view from it,
                // and quitFullScreen needs it to put the view back.
                mParentView = (ViewGroup) mPlayerView.getParent();
                mParentView.removeView(mPlayerView);

                Activity activity = (Activity) mPlayerView.getContext();
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                mContainer = new FrameLayout(activity);
                mContainer.addView(mPlayerView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Setting a click listener makes the container clickable, so taps stop there
                // instead of reaching views beneath it; onClick itself does nothing.
                mContainer.setOnClickListener(this);
                activity.addContentView(mContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mFullScreenFlag = true;
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    public void quitFullScreen(){

        if(!mFullScreenFlag){
            return;
        }

        if(mContainer != null){
            Context context = mContainer.getContext();
            if(mParentView != null && mPlayerView != null){
                mContainer.removeView(mPlayerView);
                mPlayerView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                // Index 0 reinserts the player as the first child of its old parent, which may
                // differ from the position it had before.
                mParentView.addView(mPlayerView, 0);
            }
            ViewGroup parent = (ViewGroup) mContainer.getParent();
            mContainer.setOnClickListener(null);
            parent.removeView(mContainer);

            mContainer = null;
            if(context instanceof Activity){
                Activity activity = (Activity) context;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        // The flag is cleared even when mContainer is null, so a later showFullScreen can run
        // again.
        mFullScreenFlag = false;
    }
}
