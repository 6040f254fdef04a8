/*
 * Bridges uni-app JavaScript calls to a HatomPlayer that the HatomVideoPlayerView host view holds.
 * Most methods fetch the player from the view and do nothing when it is null. Methods with a
 * callback pass back the player's result, or a default of -1, -1L or false when there is no
 * player. The isStarted flag is set by start and cleared by stop, and pause and resume are ignored
 * while it is false. Both teardown paths, destroy and onActivityDestroy, call stop and then the
 * view's onDestroy.
 */
package com.velrotor.hatom.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.hatomplayer.HatomPlayer;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;
import com.velrotor.hatom.util.SaveAlbumUtil;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

import java.util.Map;

public class HatomVideoPlayerComponent extends UniVContainer<HatomVideoPlayerView> {

    /**
     * Set only when start or stop finds a player; it is never set after the player has confirmed
     * that it started.
     */
    private boolean isStarted = false;

    public HatomVideoPlayerComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        super(instance, parent, componentData);
    }

    @Override
    protected HatomVideoPlayerView initComponentHostView(Context context) {
        HatomVideoPlayerView view = new HatomVideoPlayerView(context);
        // MATCH_PARENT on both axes makes the player view fill whatever box the uni-app layout
        // gives the component.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        //延时处理视图并通知创建完成
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs about 100 ms after the view is built, on the view's message queue, so
                // getHostView already returns this view; JS can listen for onViewCreated to learn
                // that handleUniView has run.
                getHostView().handleUniView();
                fireEvent("onViewCreated");
            }
        }, 100);
        return view;
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Both the activity and the component can be destroyed, so stop() and onDestroy may run
        // twice; stop() only queues work when a player exists, so the repeat call must
        // tolerate a null or already-stopped player.
        stop();
        getHostView().onDestroy();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Same teardown as onActivityDestroy; isStarted is cleared only if the view still returns
        // a player at this point.
        stop();
        getHostView().onDestroy();
    }

    @UniJSMethod
    public void setPlayerTop() {
        getHostView().setPlayerTop();
    }

    @UniJSMethod
    public void removePlayerTop() {
        getHostView().removePlayerTop();
    }


    @UniJSMethod
    public void setPlayStatusCallback(UniJSCallback jsCallback) {
        getHostView().setPlayStatusCallback(jsCallback);
    }

    @UniJSMethod
    public void setPlayConfig(JSONObject jsonObject) {
        // With no player the config is dropped silently, so JS has to call this once the player
        // exists.
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        if (player != null) {
            // A new PlayConfig is built on each call, so keys left out take PlayConfig's defaults,
            // not earlier values: after {timeout: 10} and then {hardDecode: true}, the second
            // config carries the default timeout. A key that is present but null reads as false or
            // 0 through fastjson's getBooleanValue and getIntValue.
            PlayConfig playConfig = new PlayConfig();
            if (jsonObject.containsKey("hardDecode")) {
                playConfig.hardDecode = jsonObject.getBooleanValue("hardDecode");
            }
            if (jsonObject.containsKey("privateData")) {
                playConfig.privateData = jsonObject.getBooleanValue("privateData");
            }
            if (jsonObject.containsKey("timeout")) {
                playConfig.timeout = jsonObject.getIntValue("timeout");
            }
            if (jsonObject.containsKey("secretKey")) {
                playConfig.secretKey = jsonObject.getString("secretKey");
            }

            player.setPlayConfig(playConfig);
        }
    }

    @UniJSMethod
    public void setDataSource(final String url, final Map<String, String> params) {
        // Passed to the view as is, with no player check here.
        getHostView().setDataSource(url, params);
    }

    /**
     * player.start() runs off the UI thread through the host view, so the JS bridge call returns
     * without waiting; starts and stops run in the order they were called.
     */
    @UniJSMethod
    public void start() {
        // The player is fetched only to check that it exists; the view's start does the work, and
        // isStarted turns true as soon as that call returns.
        final HatomPlayer player = getHostView().getHatomVideoPlayer();
        if (player != null) {
            getHostView().start();
            isStarted = true;
        }
    }

    @UniJSMethod
    public void stop() {
        // Mirrors start: isStarted is cleared only when a player exists, so with no player the
        // flag keeps its old value.
        final HatomPlayer player = getHostView().getHatomVideoPlayer();
        if (player != null) {
            getHostView().stop();
            isStarted = false;
        }
    }

    @UniJSMethod
    public void changeStream(final int quality, final UniJSCallback jsCallback) {
        // If the view's context is not an Activity, nothing runs and the callback is never
        // invoked.
        if (getHostView().getContext() instanceof Activity) {
            final Activity activity = (Activity) getHostView().getContext();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The player is read on the worker thread. If it is null there, the callback
                    // is never invoked, so JS gets no answer at all.
                    final HatomPlayer player = getHostView().getHatomVideoPlayer();
                    if (player != null) {
                        // 0 maps to main high, 1 to sub standard, 2 to sub low, and any other
                        // value, negatives included, to super clear.
                        Quality q;
                        if (quality == 0) {
                            q = Quality.MAIN_STREAM_HIGH;
                        } else if (quality == 1) {
                            q = Quality.SUB_STREAM_STANDARD;
                        } else if (quality == 2) {
                            q = Quality.SUB_STREAM_LOW;
                        } else {
                            q = Quality.STREAM_SUPER_CLEAR;
                        }
                        final Integer ret = player.changeStream(q);
                        if (jsCallback != null) {
                            // changeStream may block on the worker thread, and its boxed result is
                            // posted back to the UI thread before being handed to the JS callback.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    jsCallback.invoke(ret);
                                }
                            });
                        }
                    }
                }
            });
            t.start();
        }

    }

    @UniJSMethod
    public void seekPlayback(final String seekTime) {
        // The player is captured on the calling thread. Each call starts its own thread and
        // reports nothing, so two quick seeks have no guaranteed order.
        final HatomPlayer player = getHostView().getHatomVideoPlayer();
        if (player != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    player.seekPlayback(seekTime);
                }
            });
            t.start();
        }
    }


    @UniJSMethod
    public void getOSDTime(UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        if (player != null) {
            // Runs on the calling thread. No callback is made when there is no player.
            String result = player.getOSDTime();
            if (jsCallback != null) {
                jsCallback.invoke(result);
            }
        }
    }

    @UniJSMethod
    public void pause() {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        // Neither pause nor resume keeps a paused state, so a resume without an earlier pause
        // still reaches the player, as long as start has run.
        if (player != null && isStarted) {
            player.pause();
        }
    }

    @UniJSMethod
    public void resume() {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        if (player != null && isStarted) {
            player.resume();
        }
    }


    @UniJSMethod
    public void setPlaybackSpeed(float playbackSpeed, UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        // Stays false and is still reported when there is no player.
        Boolean r = false;
        if (player != null) {
            PlaybackSpeed speed;
            // The float is compared exactly against each listed speed. Any value not listed, such
            // as 3 or 0.75, falls through to THIRTY_TWO, so a call with 3 sets 32x.
            if (playbackSpeed == 0.125) {
                speed = PlaybackSpeed.ONE_EIGHTH;
            } else if (playbackSpeed == 0.25) {
                speed = PlaybackSpeed.QUARTER;
            } else if (playbackSpeed == 0.5) {
                speed = PlaybackSpeed.HALF;
            } else if (playbackSpeed == 1) {
                speed = PlaybackSpeed.NORMAL;
            } else if (playbackSpeed == 2) {
                speed = PlaybackSpeed.DOUBLE;
            } else if (playbackSpeed == 4) {
                speed = PlaybackSpeed.FOUR;
            } else if (playbackSpeed == 8) {
                speed = PlaybackSpeed.EIGHT;
            } else if (playbackSpeed == 16) {
                speed = PlaybackSpeed.SIXTEEN;
            } else {
                speed = PlaybackSpeed.THIRTY_TWO;
            }
            r = player.setPlaybackSpeed(speed);
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }

    @UniJSMethod
    public void getPlaybackSpeed(UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        if (player != null) {
            // Reverse of the mapping in setPlaybackSpeed. Any other result, null included, reports
            // 32. No callback is made when there is no player.
            PlaybackSpeed speed = player.getPlaybackSpeed();
            float playbackSpeed;
            if (speed == PlaybackSpeed.ONE_EIGHTH) {
                playbackSpeed = 0.125f;
            } else if (speed == PlaybackSpeed.QUARTER) {
                playbackSpeed = 0.25f;
            } else if (speed == PlaybackSpeed.HALF) {
                playbackSpeed = 0.5f;
            } else if (speed == PlaybackSpeed.NORMAL) {
                playbackSpeed = 1;
            } else if (speed == PlaybackSpeed.DOUBLE) {
                playbackSpeed = 2;
            } else if (speed == PlaybackSpeed.FOUR) {
                playbackSpeed = 4;
            } else if (speed == PlaybackSpeed.EIGHT) {
                playbackSpeed = 8;
            } else if (speed == PlaybackSpeed.SIXTEEN) {
                playbackSpeed = 16;
            } else {
                playbackSpeed = 32;
            }
            if (jsCallback != null) {
                jsCallback.invoke(playbackSpeed);
            }
        }
    }


    @UniJSMethod
    public void screenshot(String fileName, UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        Boolean r = false;
        if (player != null) {
            // Three steps, each of which can give null: the player's JPEG frame, decoding it into
            // a Bitmap, then saving it to the album. The callback gets false if any step fails,
            // and otherwise gets saveBitmap's result.
            JPEGData data = player.screenshot();
            if (data != null) {
                // The whole buffer is decoded; decodeByteArray gives null for bytes it cannot
                // decode, and that skips the save.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data.mJpegBuffer, 0, data.mJpegBuffer.length);
                if (bitmap != null) {
                    r = SaveAlbumUtil.saveBitmap(bitmap, fileName);
                }
            }
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }

    @UniJSMethod
    public void screenshot2(String filePath, String thumbnailPath, UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        // The player writes the image and thumbnail to the given paths itself; -1 means there was
        // no player, and any other value is the player's own return code.
        Integer r = -1;
        if (player != null) {
            r = player.screenshot(filePath, thumbnailPath);
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void startRecord(String fileName, UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        // -1 is reported when there is no player; otherwise the code returned by startRecord.
        Integer r = -1;
        if (player != null) {
            r = player.startRecord(fileName);
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void startRecordAndConvert(String fileName, UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        Integer r = -1;
        if (player != null) {
            // An exception from the player is printed and swallowed, so JS receives the -1 default
            // instead of an error.
            try {
                r = player.startRecordAndConvert(fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void stopRecord(UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        // Same pattern as startRecord: -1 when there is no player, otherwise the player's code.
        Integer r = -1;
        if (player != null) {
            r = player.stopRecord();
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void enableAudio(boolean enable, UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        Integer r = -1;
        if (player != null) {
            // The player's return code, or -1 without a player, goes to the callback.
            r = player.enableAudio(enable);
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void openDigitalZoom(JSONObject original, JSONObject current, UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        Integer r = -1;
        if (player != null) {
            // fastjson fills Rect's public fields from matching keys, so {left: 0, top: 0, right:
            // 100, bottom: 50} becomes a 100 by 50 rectangle; keys that are missing leave that
            // field at 0.
            r = player.openDigitalZoom(JSON.toJavaObject(original, Rect.class), JSON.toJavaObject(current, Rect.class));
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void closeDigitalZoom(UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        Integer r = -1;
        if (player != null) {
            // -1 when there is no player, otherwise closeDigitalZoom's result.
            r = player.closeDigitalZoom();
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void setFishEyeEnable(boolean enable, UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        Integer r = -1;
        if (player != null) {
            // Enable and mode calls return the player's code, or -1 without a player.
            r = player.setFishEyeEnable(enable);
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void setFishEyeMode(int fisheyeMode, int screenType, UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        Integer r = -1;
        if (player != null) {
            // Both ints go to the player without any range check here.
            r = player.setFishEyeMode(fisheyeMode, screenType);
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    /**
     * The touch point and the view size go to the player unchanged; nothing is reported back.
     */
    @UniJSMethod
    public void setOriginalFECParam(float x, float y, int viewWidth, int viewHeight) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        if (player != null) {
            player.setOriginalFECParam(x, y, viewWidth, viewHeight);
        }
    }


    @UniJSMethod
    public void handleFishEyeCorrect(boolean zoomIn, float zoomScale, float moveSpeed, float x, float y) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        if (player != null) {
            // Fire-and-forget: the correction goes straight to the player and no result is
            // reported.
            player.handleFishEyeCorrect(zoomIn, zoomScale, moveSpeed, x, y);
        }
    }


    @UniJSMethod
    public void playFile(String filePath) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        if (player != null) {
            // Plays a local file through the same player instance; there is no callback, so
            // failure is not reported.
            player.playFile(filePath);
        }
    }


    @UniJSMethod
    public void getTotalTime(UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        // -1L marks "no player", so it can be told apart from a real time that the player returns.
        Long r = -1L;
        if (player != null) {
            r = player.getTotalTime();
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void getPlayedTime(UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        // Same -1L default as getTotalTime.
        Long r = -1L;
        if (player != null) {
            r = player.getPlayedTime();
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void setCurrentFrame(double progress, UniJSCallback jsCallback) {
        HatomPlayer player = getHostView().getHatomVideoPlayer();
        Integer r = -1;
        if (player != null) {
            // The progress value goes to the player unchanged; -1 is reported only when there is
            // no player.
            r = player.setCurrentFrame(progress);
        }
        if (jsCallback != null) {
            jsCallback.invoke(r);
        }
    }


    @UniJSMethod
    public void isFullScreen(UniJSCallback jsCallback) {
        // Read from the view's full-screen helper, not the player, so this answers even before a
        // player exists.
        boolean isFull = getHostView().getFullScreenUtil().isFullScreen();
        if (jsCallback != null) {
            jsCallback.invoke(isFull);
        }
    }

    @UniJSMethod
    public void fullScreen() {
        // Entering and leaving full screen are handled by the view alone, with no player check and
        // no result.
        getHostView().fullScreen();
    }

    @UniJSMethod
    public void quitFullScreen() {
        getHostView().quitFullScreen();
    }


    @UniJSMethod
    public void saveImageToAlbum(String fileName) {
        // Uses the component's context and does not touch the player; nothing is reported back to
        // JS.
        SaveAlbumUtil.saveImageToAlbum(getContext(), fileName);
    }

    @UniJSMethod
    public void saveVideoToAlbum(String fileName) {
        // Same as saveImageToAlbum but for video; no result is returned.
        SaveAlbumUtil.saveVideoToAlbum(getContext(), fileName);
    }
}
