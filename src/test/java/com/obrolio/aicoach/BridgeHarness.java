/*
 * Drives plugins the way the web side does, inside Robolectric tests. Each test starts from a
 * freshly set-up MainActivity. post hands a JSON message straight to the bridge's JavaScript
 * interface. answer and event then poll the scripts the WebView was asked to run until one
 * matches. Those scripts sit in the static list of RecordingWebViewShadow, so the list is cleared
 * before each launch and is only read while holding its lock.
 */
package com.obrolio.aicoach;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app as its web front end does: MainActivity is launched, each plugin call is posted to
 * the androidBridge interface of the bridge's WebView, and answers and window events are read
 * back from the scripts that the WebView is asked to evaluate.
 */
public abstract class BridgeHarness {
  private static final String ANSWER = "window.Capacitor.fromNative(";
  private static final String EVENT = "window.dispatchEvent(new CustomEvent(";

  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  /**
   * Counts the calls made by one test instance, giving ids cb1, cb2 and so on. JUnit creates a new
   * instance for each test, so every test starts again at cb1.
   */
  private int nextCallback;

  @Before
  public void launchApp() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Without this, answers or events left over from an earlier test could match the next await.
    RecordingWebViewShadow.scripts.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  protected Bridge bridge() {
    return activity.getBridge();
  }

  /** Posts a plugin call and returns its callback id. */
  protected String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = "cb" + (++nextCallback);
    JSONObject message = new JSONObject()
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", methodName)
      .put("options", options);
    MessageHandler handler =
      (MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
    handler.postMessage(message.toString());
    return callbackId;
  }

  /** Posts a call and waits for its answer: {success, data} or {success:false, error}. */
  protected JSONObject call(String pluginId, String methodName, JSONObject options)
      throws Exception {
    return answer(post(pluginId, methodName, options));
  }

  /** Waits for the next answer sent back under this callback id. */
  protected JSONObject answer(String callbackId) throws Exception {
    String script = await(ANSWER, "\"callbackId\":\"" + callbackId + "\"");
    // Cuts off the prefix and the closing parenthesis, so "window.Capacitor.fromNative({…})"
    // yields the object inside.
    return new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
  }

  /** Waits for the next window event of this name and returns its parsed detail. */
  protected JSONObject event(String name) throws Exception {
    // An empty marker matches any event of that name, so the oldest one still recorded is taken.
    String script = await(EVENT + JSONObject.quote(name) + ",", "");
    // Skips the eight characters of "{detail:" and drops the last three characters, which close
    // the call. What remains is a quoted JSON string literal. The tokener unquotes it, and the
    // result is then parsed as an object.
    String detail = script.substring(script.indexOf("{detail:") + 8, script.length() - 3);
    return new JSONObject((String) new JSONTokener(detail).nextValue());
  }

  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Each pass first runs the main looper's pending work, then scans the recorded scripts from
   * oldest to newest. A match is removed so that it is returned only once. After 15 seconds
   * without a match the test fails, and the message lists everything recorded.
   */
  private String await(String prefix, String marker) throws Exception {
    long deadline = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < deadline) {
      idle();
      synchronized (RecordingWebViewShadow.scripts) {
        Iterator<String> scripts = RecordingWebViewShadow.scripts.iterator();
        while (scripts.hasNext()) {
          String script = scripts.next();
          if (script.startsWith(prefix) && script.contains(marker)) {
            scripts.remove();
            return script;
          }
        }
      }
      Thread.sleep(10);
    }
    fail("no script " + prefix + " " + marker + " in " + RecordingWebViewShadow.scripts);
    // Never reached, because fail always throws. Java still requires a return statement here.
    return null;
  }
}
