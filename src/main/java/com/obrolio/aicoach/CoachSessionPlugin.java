/*
 * Keeps the web layer's login token and user string in private shared preferences so they survive
 * restarts. read returns both values, defaulting to empty strings, and write either stores them or
 * wipes the store.
 */
package com.obrolio.aicoach;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CoachSession")
public class CoachSessionPlugin extends Plugin {
  private SharedPreferences store() {
    return getContext().getSharedPreferences(
      "coach_session",
      Context.MODE_PRIVATE
    );
  }

  @PluginMethod
  public void read(PluginCall call) {
    JSObject result = new JSObject();
    result.put("token", store().getString("token", ""));
    result.put("user", store().getString("user", ""));
    call.resolve(result);
  }

  @PluginMethod
  public void write(PluginCall call) {
    String token = call.getString("token", "");
    SharedPreferences.Editor editor = store().edit();
    // An empty or absent token is treated as a logout. It clears every key, including the user,
    // instead of storing blanks.
    if (token.isEmpty()) {
      editor.clear();
    } else {
      editor
        .putString("token", token)
        .putString("user", call.getString("user", ""));
    }
    // commit writes synchronously and reports whether it succeeded, so the call only resolves once
    // the session is on disk.
    if (editor.commit()) {
      call.resolve();
    } else {
      call.reject("Unable to persist session");
    }
  }
}
