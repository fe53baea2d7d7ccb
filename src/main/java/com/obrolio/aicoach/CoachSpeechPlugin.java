/*
 * Connects the web layer to Android text-to-speech and speaks text in a Chinese voice. The engine
 * is built on the UI thread at load, but readiness arrives later through the init callback. Until
 * then, speak queues a single text and rate, and the callback speaks them. Each speak picks its
 * voice in order: a Chinese voice whose name matches the last requested id, else the first offline
 * Chinese voice, else the first Chinese one, else the engine's Simplified Chinese default. The
 * plugin methods hop to the UI thread before touching the engine, the ready flag or the queue,
 * which they share with the init callback.
 */
package com.obrolio.aicoach;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "CoachSpeech")
public class CoachSpeechPlugin extends Plugin {
  private static final String TAG = "CoachSpeech";

  private TextToSpeech engine;
  /**
   * Set only by the init callback and reset on destroy. After a failed init it stays false while
   * engine is non-null, so speak keeps queueing without rebuilding.
   */
  private boolean ready;
  /**
   * Holds only the latest text requested before readiness. A newer request overwrites it, and stop
   * or the init callback clears it.
   */
  private String pendingText;
  private float pendingRate = 1.0f;
  /**
   * Updated on every speak call, even one that is only queued. speakNow reads it when the text is
   * finally spoken.
   */
  private String selectedVoiceId = "";

  /** 列举系统可用的中文语音，供前端选择。 */
  @PluginMethod
  public void getVoices(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!ready || engine == null) {
        call.reject("\u8bed\u97f3\u5f15\u64ce\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u65b0\u8bfb\u53d6");
        return;
      }

      JSArray voices = new JSArray();
      if (engine.getVoices() != null) {
        for (Voice voice : engine.getVoices()) {
          String lang = voice.getLocale().getLanguage();
          if (!"zh".equals(lang)) continue;
          JSObject item = new JSObject();
          item.put("id", voice.getName());
          item.put("name", voice.getName());
          item.put("lang", voice.getLocale().toLanguageTag());
          item.put("local", !voice.isNetworkConnectionRequired());
          voices.put(item);
        }
      }
      JSObject result = new JSObject();
      result.put("voices", voices);
      call.resolve(result);
    });
  }

  @Override
  public void load() {
    getActivity().runOnUiThread(this::initEngine);
  }

  /** 重建语音引擎；初始化成功后播报排队中的文本。 */
  private void initEngine() {
    // Any earlier engine is shut down first, so it is released rather than left running beside the
    // new one.
    if (engine != null) {
      engine.shutdown();
      engine = null;
    }
    engine = new TextToSpeech(getContext(), status -> {
      // When status is a failure, a toast is shown and the queued text stays in place.
      ready = status == TextToSpeech.SUCCESS;
      Log.i(TAG, "init status=" + status + " engine=" + (engine == null ? "null" : "ok"));
      if (!ready) {
        windowError("\u672c\u5730\u8bed\u97f3\u5f15\u64ce\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u68c0\u67e5\u8bed\u97f3\u5f15\u64ce");
        return;
      }

      int language = engine.setLanguage(Locale.SIMPLIFIED_CHINESE);
      Log.i(TAG, "setLanguage=" + language);
      int count = 0;
      if (engine.getVoices() != null) {
        for (Voice voice : engine.getVoices()) {
          Log.i(
            TAG,
            "voice " + voice.getName() +
            " locale=" + voice.getLocale() +
            " network=" + voice.isNetworkConnectionRequired()
          );
          count++;
        }
      }
      Log.i(TAG, "voice count=" + count);

      // A missing or unsupported language only produces a warning. The queued text is still spoken
      // with whatever voice speakNow finds.
      if (language == TextToSpeech.LANG_MISSING_DATA
          || language == TextToSpeech.LANG_NOT_SUPPORTED) {
        windowError("\u7cfb\u7edf\u7f3a\u5c11\u4e2d\u6587\u8bed\u97f3\u6570\u636e\uff0c\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5b89\u88c5\u4e2d\u6587\u8bed\u97f3");
      }

      // The text is taken and cleared before speaking, so it is spoken at most once.
      String queued = pendingText;
      pendingText = null;
      if (queued != null) {
        speakNow(queued, pendingRate);
      }
    });
  }

  @PluginMethod
  public void speak(PluginCall call) {
    String text = call.getString("text", "");
    float rate = call.getFloat("rate", 1.0f);
    getActivity().runOnUiThread(() -> {
      selectedVoiceId = call.getString("voiceId", "");
      // Before readiness the call resolves at once, so the web side cannot tell a queued text from
      // a spoken one. A new engine is built only when none exists, as after destroy.
      if (!ready || engine == null) {
        pendingText = text;
        pendingRate = rate;
        Log.w(TAG, "engine not ready, queued: " + text);
        if (engine == null) initEngine();
        call.resolve();
        return;
      }
      if (speakNow(text, rate)) call.resolve();
      else call.reject("\u7cfb\u7edf\u8bed\u97f3\u64ad\u62a5\u5931\u8d25");
    });
  }

  private boolean speakNow(String text, float rate) {
    // Empty text returns false, which speak turns into a rejection.
    if (engine == null || text == null || text.isEmpty()) return false;
    Voice picked = null;
    Voice firstLocal = null;
    Voice fallback = null;
    try {
      if (engine.getVoices() != null) {
        // The loop stops at the first Chinese voice that needs no network. Network voices seen
        // earlier only fill fallback, so with a network voice A followed by a local voice B, B is
        // picked.
        for (Voice voice : engine.getVoices()) {
          if (!"zh".equals(voice.getLocale().getLanguage())) continue;
          if (!voice.isNetworkConnectionRequired()) {
            firstLocal = voice;
            break;
          }
          if (fallback == null) fallback = voice;
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "getVoices error " + e.getMessage());
    }
    if (firstLocal != null) picked = firstLocal;
    else if (fallback != null) picked = fallback;

    // An exact name match with the requested id overrides the automatic choice, but only among
    // Chinese voices.
    if (engine.getVoices() != null) {
      for (Voice voice : engine.getVoices()) {
        if (voice.getName().equals(selectedVoiceId) &&
            "zh".equals(voice.getLocale().getLanguage())) {
          picked = voice;
          break;
        }
      }
    }

    try {
      // A failure to set the voice is logged, and speech goes on with the engine's current voice.
      if (picked != null) engine.setVoice(picked);
      else engine.setLanguage(Locale.SIMPLIFIED_CHINESE);
    } catch (Exception e) {
      Log.w(TAG, "setVoice error " + e.getMessage());
    }
    engine.setSpeechRate(rate);
    Bundle params = new Bundle();
    // QUEUE_FLUSH drops whatever the engine is still playing or holding, so each call interrupts
    // the previous utterance.
    int code = engine.speak(
      text,
      TextToSpeech.QUEUE_FLUSH,
      params,
      "obrolio-correction"
    );
    Log.i(
      TAG,
      "speak len=" + text.length() +
      " voice=" + (picked == null ? "default" : picked.getName()) +
      " rate=" + rate + " result=" + code
    );
    // Only ERROR counts as failure. Success means the utterance was queued, not that it finished.
    return code != TextToSpeech.ERROR;
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Clearing the queue also cancels a text that is waiting for initialisation.
      pendingText = null;
      if (engine != null) engine.stop();
      call.resolve();
    });
  }

  private void windowError(String msg) {
    Log.e(TAG, msg);
    // Errors from posting the toast are swallowed, so reporting an engine error cannot itself
    // throw.
    try {
      getActivity().runOnUiThread(() ->
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show());
    } catch (Exception ignored) {}
  }

  /** 应用退到后台时停止播报，避免语音继续出声。 */
  @Override
  protected void handleOnPause() {
    if (engine != null) engine.stop();
  }

  @Override
  protected void handleOnDestroy() {
    if (engine != null) {
      engine.stop();
      engine.shutdown();
      engine = null;
      // Resetting ready sends any later speak down the queue path. That path rebuilds the engine
      // because engine is now null.
      ready = false;
    }
  }
}
