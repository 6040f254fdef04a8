/*
 * Stand-in for the uni-app runtime (the host program that loads native plug-ins): the start-up hook
 * interface that the host calls for each hooksClass named in a plug-in's package.json.
 */
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
