/*
 * Hosts the app's web view. It registers six native plugins before super.onCreate, where the
 * bridge is built, and turns on web content debugging only in debug builds.
 */
package com.obrolio.aicoach;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativePaymentPlugin.class);
    registerPlugin(CoachSpeechPlugin.class);
    registerPlugin(CoachSessionPlugin.class);
    registerPlugin(CoachNativePlugin.class);
    registerPlugin(CoachCameraPlugin.class);
    registerPlugin(CoachScreenMirrorPlugin.class);
    super.onCreate(savedInstanceState);
    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
  }
}
