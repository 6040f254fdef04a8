/*
 * Exposes the normal control overlay to the JS layout as a container component, so markup can
 * place its own controls inside it and scripts can read or change whether it is shown.
 */
package com.velrotor.hatom.videoplayer.control;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

public class HatomVideoPlayerControlComponent extends UniVContainer<HatomVideoPlayerControlView> {

    public HatomVideoPlayerControlComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected HatomVideoPlayerControlView initComponentHostView(Context context) {
        HatomVideoPlayerControlView view = new HatomVideoPlayerControlView(context);

        // The host fills its parent; handleUniView later gives it the same full size inside the
        // player's inner layer.
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        return view;
    }

    /**
     * Marked to run off the UI thread; it only reads visibility and changes nothing.
     */
    @UniJSMethod(uiThread = false)
    public boolean isVisible() {
        return getHostView().getVisibility() == View.VISIBLE;
    }

    @UniJSMethod
    public void setVisible(boolean visible) {
        // false maps to GONE, not INVISIBLE, so the hidden overlay takes no layout space.
        getHostView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
