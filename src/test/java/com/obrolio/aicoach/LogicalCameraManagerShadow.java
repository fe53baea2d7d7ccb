/*
 * Hides chosen camera ids from CameraManager's id list while every other call still goes to
 * Robolectric's camera manager. This lets a test model a camera that is reachable only as a
 * physical member of a logical camera.
 */
package com.obrolio.aicoach;

import android.hardware.camera2.CameraManager;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

/**
 * Robolectric's camera manager, where a test's camera can also be a physical camera of a logical
 * one that the id list leaves out, as on a phone with a multi-camera module.
 */
@Implements(CameraManager.class)
public class LogicalCameraManagerShadow extends ShadowCameraManager {
  /**
   * Static and concurrent, so every manager instance shares the ids that tests add here.
   */
  static final Set<String> physicalOnly = ConcurrentHashMap.newKeySet();

  @Implementation
  @Override
  protected String[] getCameraIdList() throws android.hardware.camera2.CameraAccessException {
    // Keeps Robolectric's order for the ids that remain.
    return Arrays.stream(super.getCameraIdList())
      .filter(id -> !physicalOnly.contains(id))
      .toArray(String[]::new);
  }
}
