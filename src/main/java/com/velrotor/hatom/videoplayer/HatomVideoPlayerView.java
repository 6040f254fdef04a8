/*
 * Hosts a player's video surface and two control overlays inside one inner layer, and turns calls
 * from the JS side into playback, full screen and status events. The constructor builds the
 * player, the inner layer and a SurfaceView; once the surface exists the player gets its holder,
 * and playback starts if a source was already set. handleUniView moves the control children into
 * the inner layer, so they follow it when setPlayerTop lifts it onto the activity's root or when
 * full screen enlarges it. fullScreen and quitFullScreen take a lifted path or a helper path
 * depending on whether saved lift params exist, and onDestroy clears the source and undoes both.
 * Player status goes to a JS callback as JSON on the UI thread.
 */
package com.velrotor.hatom.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.HatomPlayer;
import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.velrotor.hatom.util.CallbackUtil;
import com.velrotor.hatom.util.FullScreenUtil;
import com.velrotor.hatom.videoplayer.control.HatomVideoPlayerControlView;
import com.velrotor.hatom.videoplayer.control.HatomVideoPlayerFullScreenControlView;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Registered with its own player as the status listener, so the player reports playback status to
 * onPlayerStatus.
 */
public class HatomVideoPlayerView extends FrameLayout implements PlayCallback.PlayStatusCallback {


    /**
     * Created once in the constructor and never replaced by the code here.
     */
    private HatomPlayer mHatomPlayer = null;

    /**
     * Inner layer holding the surface and, after handleUniView, both control overlays; it is the
     * view that setPlayerTop moves and full screen resizes.
     */
    private FrameLayout mVideoLayout = null;

    private SurfaceView mSurfaceView = null;

    private HatomVideoPlayerControlView mControlView = null;

    private HatomVideoPlayerFullScreenControlView mFullScreenControlView = null;


    /**
     * 视频资源地址
     */
    private String mUrl = null;

    /**
     * Set by setPlayStatusCallback and read each time onPlayerStatus reports.
     */
    private UniJSCallback mPlayStatusCallback = null;

    /**
     * Size and screen position saved by setPlayerTop. Non-null means the layer sits on the
     * activity root, which makes fullScreen and quitFullScreen take the lifted path;
     * removePlayerTop sets it back to null.
     */
    private FrameLayout.LayoutParams mVideoLayoutParams = null;

    /**
     * Built on first use by getFullScreenUtil and dropped by removeFullScreenUtil.
     */
    private FullScreenUtil mFullScreen = null;

    /**
     * Runs start and stop one at a time, in the order they were called; its one thread ends when
     * idle.
     */
    private final Executor mPlayerExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public HatomVideoPlayerView(Context context) {
        this(context, null);
    }

    public HatomVideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HatomVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mHatomPlayer = new DefaultHatomPlayer();
        // The status listener is set before any source or surface exists, so it is in place for
        // the first start.
        mHatomPlayer.setPlayStatusCallback(this);

        mVideoLayout = new FrameLayout(context);

        addView(mVideoLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The surface fills the inner layer, and the overlays added later by handleUniView stack
        // above it, since a FrameLayout draws later children on top.
        mSurfaceView = new SurfaceView(context);

        mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        mSurfaceView.setBackgroundColor(Color.TRANSPARENT);

        mVideoLayout.addView(mSurfaceView);

        // Playback waits for the surface: surfaceCreated hands its holder to the player and then
        // starts, but only if setDataSource has already stored a url. So calling setDataSource
        // before the surface appears plays with no explicit start, while a surface created with no
        // url stays idle.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                mHatomPlayer.setSurfaceHolder(surfaceHolder);

                // isEmpty is true for null, so once onDestroy clears the url a newly created
                // surface starts nothing. Detaching and reattaching the layer, as setPlayerTop and
                // removePlayerTop do, recreates the surface and runs this again with the new
                // holder.
                if (!TextUtils.isEmpty(mUrl)) {
                    start();
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {


            }
        });

        mHatomPlayer.setPlayConfig(new PlayConfig());

    }

    /**
     * Adopts control overlays that the JS layout placed as direct children of this view: the
     * normal one is shown and the full-screen one hidden, then each is moved into the inner layer.
     * If a type appears more than once, only the last match is kept and moved.
     */
    public void handleUniView() {
        // The loop only collects children and removal happens after it, so the count and indices
        // stay valid while iterating.
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof HatomVideoPlayerControlView) {
                mControlView = (HatomVideoPlayerControlView) childAt;
                mControlView.setVisibility(View.VISIBLE);
            } else if (childAt instanceof HatomVideoPlayerFullScreenControlView) {
                mFullScreenControlView = (HatomVideoPlayerFullScreenControlView) childAt;
                mFullScreenControlView.setVisibility(View.GONE);
            }
        }

        if (mControlView != null) {
            // A view can have only one parent, so it must leave this view before being added to
            // the inner layer, which would otherwise throw.
            removeView(mControlView);
            mControlView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            ));
            mVideoLayout.addView(mControlView);
        }

        if (mFullScreenControlView != null) {
            removeView(mFullScreenControlView);
            mFullScreenControlView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            ));
            mVideoLayout.addView(mFullScreenControlView);
        }

    }

    /**
     * Lifts the inner layer out of this view onto the activity's root, keeping its measured size
     * and using its screen coordinates as margins. For example a layer at screen (0, 240)
     * measuring 1080 by 608 becomes a 1080 by 608 child with leftMargin 0 and topMargin 240. It
     * must run after layout, since before measurement the saved size is 0 by 0. Outside an
     * Activity context it does nothing.
     */
    public void setPlayerTop() {

        if (getContext() instanceof Activity) {

            int[] position = new int[2];

            mVideoLayout.getLocationOnScreen(position);

            // These params are kept for quitFullScreen, which uses them to return the layer to
            // this spot.
            mVideoLayoutParams = new LayoutParams(mVideoLayout.getMeasuredWidth(), mVideoLayout.getMeasuredHeight());

            mVideoLayoutParams.leftMargin = position[0];
            mVideoLayoutParams.topMargin = position[1];

            removeView(mVideoLayout);

            ViewGroup rootView = getRootView((Activity) getContext());

            mVideoLayout.setLayoutParams(mVideoLayoutParams);

            rootView.addView(mVideoLayout);

        }
    }

    /**
     * Undoes setPlayerTop, leaving its full screen too. It does nothing unless the layer was
     * lifted, and clearing the params switches full screen back to the helper path.
     */
    public void removePlayerTop() {
        if (mVideoLayoutParams != null && mVideoLayout != null) {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (mControlView != null) {
                    mControlView.setVisibility(View.VISIBLE);
                }
                if (mFullScreenControlView != null) {
                    mFullScreenControlView.setVisibility(View.GONE);
                }
                ViewGroup rootView = getRootView((Activity) getContext());
                rootView.removeView(mVideoLayout);
                // Back inside this view it fills it again, as in the constructor.
                mVideoLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                addView(mVideoLayout);
                mVideoLayoutParams = null;
            }
        }
    }

    /**
     * Clears the url first so a surface created later starts nothing, then undoes the lift and
     * releases the full-screen helper.
     */
    public void onDestroy() {
        mUrl = null;
        removePlayerTop();
        removeFullScreenUtil();
    }

    public HatomPlayer getHatomVideoPlayer() {
        return mHatomPlayer;
    }

    public void setPlayStatusCallback(UniJSCallback playStatusCallback) {
        mPlayStatusCallback = playStatusCallback;
    }

    /**
     * Start and stop run on the player executor so the UI thread is not blocked, in the order they
     * were called.
     */
    public void start() {
        final HatomPlayer player = getHatomVideoPlayer();

        if (player != null) {
            mPlayerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    player.start();
                }
            });
        }
    }

    /**
     * Passes the source and params to the player and records the url only after that; it does not
     * start playback, which comes from start or from surfaceCreated.
     */
    public void setDataSource(String url, Map<String, String> params) {
        HatomPlayer player = getHatomVideoPlayer();
        if (player != null) {
            player.setDataSource(url, params);
            mUrl = url;
        }
    }

    public void stop() {
        final HatomPlayer player = getHatomVideoPlayer();
        if (player != null) {

            // Queued behind any pending start on the same executor, so a start followed by a stop
            // runs in that order.
            mPlayerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    player.stop();
                }
            });
        }
    }

    public FullScreenUtil getFullScreenUtil() {
        // The helper is bound to the inner layer, so the helper path acts on the same view that
        // the lifted path resizes.
        if (mFullScreen == null) {
            mFullScreen = new FullScreenUtil();
            mFullScreen.setPlayerView(mVideoLayout);
        }
        return mFullScreen;
    }


    public void removeFullScreenUtil() {
        if (mFullScreen != null) {
            // Full screen is left before the layer is unbound, so the helper is not dropped while
            // still in full screen.
            if (mFullScreen.isFullScreen()) {
                mFullScreen.quitFullScreen();
            }
            mFullScreen.setPlayerView(null);
            mFullScreen = null;
        }
    }

    /**
     * In lifted mode, full screen just stretches the layer across the root and hides the status
     * bar. Otherwise the helper is used, and a second call is ignored. Both paths wait 100 ms
     * before acting; the lifted one does nothing when removePlayerTop came meanwhile.
     */
    public void fullScreen() {

        if (mVideoLayoutParams != null) {

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoLayoutParams == null) {
                        return;
                    }
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    // New params without margins fill the root; the saved params stay in
                    // mVideoLayoutParams so quitFullScreen can restore the earlier spot.
                    mVideoLayout.setLayoutParams(new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));

                    if (mControlView != null) {
                        mControlView.setVisibility(View.GONE);
                    }

                    if (mFullScreenControlView != null) {
                        mFullScreenControlView.setVisibility(View.VISIBLE);
                    }
                }
            }, 100);

        } else {

            if (getFullScreenUtil().isFullScreen()) return;

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFullScreenUtil().showFullScreen();

                    if (mControlView != null) {
                        mControlView.setVisibility(View.GONE);
                    }

                    if (mFullScreenControlView != null) {
                        mFullScreenControlView.setVisibility(View.VISIBLE);
                    }
                }
            }, 100);

        }

    }


    /**
     * Mirror of fullScreen. Lifted mode restores the saved position and size, unless
     * removePlayerTop has already put the layer back; the helper path does nothing when not in
     * full screen.
     */
    public void quitFullScreen() {

        if (mVideoLayoutParams != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoLayoutParams == null) {
                        return;
                    }
                    // The saved params carry the original margins, so the layer returns to the
                    // size and screen spot recorded by setPlayerTop.
                    mVideoLayout.setLayoutParams(mVideoLayoutParams);


                    if (mControlView != null) {
                        mControlView.setVisibility(View.VISIBLE);
                    }

                    if (mFullScreenControlView != null) {
                        mFullScreenControlView.setVisibility(View.GONE);
                    }

                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }

                }
            }, 100);
        } else {

            if (!getFullScreenUtil().isFullScreen())
                return;

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFullScreenUtil().quitFullScreen();


                    if (mControlView != null) {
                        mControlView.setVisibility(View.VISIBLE);
                    }

                    if (mFullScreenControlView != null) {
                        mFullScreenControlView.setVisibility(View.GONE);
                    }
                }
            }, 100);

        }

    }


    /**
     * Builds the report on the UI thread through the activity; with a context that is not an
     * Activity the event is dropped. Each event becomes a JSON object with status and errorCode,
     * e.g. FAILED with code c gives status FAILED and errorCode c; a status other than the four
     * named leaves status out but still sends errorCode.
     */
    @Override
    public void onPlayerStatus(final PlayCallback.Status status, final String errorCode) {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    if (status == PlayCallback.Status.SUCCESS) {

                        HatomPlayer player = getHatomVideoPlayer();

                        if (player != null) {
                            // Audio is turned on when playback reports success, not when start is
                            // called.
                            player.enableAudio(true);
                        }

                        jsonObject.put("status", "SUCCESS");
                    } else if (status == PlayCallback.Status.FAILED) {
                        jsonObject.put("status", "FAILED");
                    } else if (status == PlayCallback.Status.EXCEPTION) {
                        jsonObject.put("status", "EXCEPTION");
                    } else if (status == PlayCallback.Status.FINISH) {
                        jsonObject.put("status", "FINISH");
                    }

                    jsonObject.put("errorCode", errorCode);

                    // Sent under the event name onPlayerStatus to whatever callback is stored when
                    // the task runs.
                    CallbackUtil.onKeepAliveCallback("onPlayerStatus", jsonObject, mPlayStatusCallback);
                }
            });
        }
    }


    /**
     * The activity's content view, the first child of the android.R.id.content frame, used as the
     * parent for the lifted layer.
     */
    private ViewGroup getRootView(Activity context) {
        return (ViewGroup) ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);
    }

}
