/*
 * Wraps values into JSON objects and hands them to JavaScript callbacks from the uni bridge. Each
 * result carries either a numeric "code" or a string "type", plus "data" only when a payload is
 * given. Plain calls invoke a callback once, while keep-alive calls let the same callback fire
 * again, and the list variant does that for every listener in turn. Null callbacks are ignored, so
 * callers need not check first.
 */
package com.velrotor.hatom.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;

public class CallbackUtil {

    /**
     * code 回调
     * @param code
     * @param object
     * @param callback
     */
    public static void onCallback(int code, Object object, UniJSCallback callback){
        if(callback != null){
            JSONObject result = new JSONObject();
            result.put("code", code);
            // A null payload leaves out the "data" key entirely rather than sending it as null.
            if(object != null){
                result.put("data", object);
            }
            callback.invoke(result);
        }
    }

    /**
     * type 回调
     * @param type
     * @param object
     * @param callback
     */
    public static void onCallback(String type, Object object, UniJSCallback callback){
        if(callback != null){
            JSONObject result = new JSONObject();
            result.put("type", type);
            if(object != null){
                result.put("data", object);
            }
            callback.invoke(result);
        }
    }

    /**
     * type 回调，回调保持存活
     * @param type
     * @param object
     * @param callback
     */
    public static void onKeepAliveCallback(String type, Object object, UniJSCallback callback){
        if(callback != null){
            JSONObject result = new JSONObject();
            result.put("type", type);
            if(object != null){
                result.put("data", object);
            }
            // invokeAndKeepAlive keeps the callback usable for later events, unlike invoke in the
            // methods above.
            callback.invokeAndKeepAlive(result);
        }
    }

    /**
     * type 回调，逐个通知回调列表并保持存活
     * @param type
     * @param object
     * @param callbacks
     */
    public static void onKeepAliveCallbacks(String type, Object object, List<UniJSCallback> callbacks){
        if(callbacks != null && callbacks.size() > 0){
            for (UniJSCallback callback :
                    callbacks) {
                onKeepAliveCallback(type, object, callback);
            }
        }
    }
}
