/*
 * Gives the web layer one call that opens the system cast settings screen on the UI thread. It
 * resolves once the activity starts and rejects if no screen handles the intent or launching it is
 * denied.
 */
package com.obrolio.aicoach;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CoachScreenMirror")
public class CoachScreenMirrorPlugin extends Plugin {
  @PluginMethod
  public void openSettings(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        getActivity().startActivity(
          new Intent("android.settings.CAST_SETTINGS")
        );
        call.resolve();
      } catch (
        ActivityNotFoundException | SecurityException error
      ) {
        call.reject("\u8bf7\u4ece\u624b\u673a\u5feb\u6377\u8bbe\u7f6e\u6253\u5f00\u65e0\u7ebf\u6295\u5c4f", error);
      }
    });
  }
}
