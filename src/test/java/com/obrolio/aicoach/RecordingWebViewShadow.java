/*
 * Keeps, in static fields that tests read directly, every script evaluated in order and the last
 * WebView debugging value. Evaluation still goes on to Robolectric's WebView.
 */
package com.obrolio.aicoach;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, keeping every script the app asks it to evaluate (the bridge's answers
 * and CoachNative's window events) and the last WebView debugging switch.
 */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {
  /**
   * Synchronized so that additions from several threads do not clash. The list is shared by every
   * WebView and is never cleared here.
   */
  static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
  /**
   * Null until the app sets the switch; volatile so a write from another thread is seen by the
   * test.
   */
  static volatile Boolean debugging;

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    // Recorded before delegating, so the list holds scripts in the order they were requested.
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }

  @Implementation
  public static void setWebContentsDebuggingEnabled(boolean enabled) {
    // Only records the value.
    debugging = enabled;
  }
}
