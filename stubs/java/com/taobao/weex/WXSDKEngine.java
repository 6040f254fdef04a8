/*
 * Stand-in for the uni-app runtime's Weex engine (part of the host program): component
 * registration. Registrations are kept so the host can create a component by its registered name.
 */
package com.taobao.weex;

import java.util.LinkedHashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, Class<?>> COMPONENTS = new LinkedHashMap<>();

    public static boolean registerComponent(String type, Class<?> componentClass) {
        COMPONENTS.put(type, componentClass);
        return true;
    }

    public static Map<String, Class<?>> getComponents() {
        return COMPONENTS;
    }
}
