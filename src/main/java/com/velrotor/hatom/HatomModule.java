/*
 * Declares an empty uni module subclass with no members of its own.
 */
package com.velrotor.hatom;

import io.dcloud.feature.uniapp.common.UniModule;

public class HatomModule extends UniModule {
}
