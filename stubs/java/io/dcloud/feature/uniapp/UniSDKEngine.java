/*
 * Stand-in for the uni-app runtime (the host program that loads native plug-ins): module
 * registration. Registrations are kept so the host can create a module by its registered name.
 */
package io.dcloud.feature.uniapp;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class UniSDKEngine {
    private static final Map<String, Class<? extends UniModule>> MODULES = new LinkedHashMap<>();

    public static boolean registerUniModule(String name, Class<? extends UniModule> moduleClass) {
        MODULES.put(name, moduleClass);
        return true;
    }

    public static Map<String, Class<? extends UniModule>> getModules() {
        return MODULES;
    }
}
