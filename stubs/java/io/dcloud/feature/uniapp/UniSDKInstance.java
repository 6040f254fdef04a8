/*
 * Stand-in for the uni-app runtime (the host program that loads native plug-ins): the page instance
 * that components and modules belong to. Events fired by components reach fireEvent, which the host
 * overrides to deliver them to the page.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireEvent(String ref, String type, Map<String, Object> data) {
    }
}
