/*
 * Stand-in for the uni-app runtime (the host program that loads native plug-ins): a page callback.
 * invoke answers once; invokeAndKeepAlive keeps the callback for later answers.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
