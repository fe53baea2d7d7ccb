/*
 * Tests the CoachSpeech plugin on Robolectric's TextToSpeech shadow. Four voices are registered,
 * and the test itself calls the engine's init listener to make it ready. The spoken text, voice
 * and rate are read back from the last engine created. Speech requested before readiness is held
 * until then, and only Chinese voices are listed or used.
 */
package com.obrolio.aicoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CoachSpeechPluginTest extends BridgeHarness {
  private static Voice voice(String name, Locale locale, boolean network) {
    // The network flag decides whether the plugin reports the voice as local.
    return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network,
      Collections.emptySet());
  }

  @Before
  public void addVoices() {
    // One en-US voice and three zh voices, one of which is network-only.
    ShadowTextToSpeech.addVoice(voice("en-us-x-1", Locale.US, false));
    ShadowTextToSpeech.addVoice(voice("zh-cn-net", Locale.SIMPLIFIED_CHINESE, true));
    ShadowTextToSpeech.addVoice(voice("zh-cn-local", Locale.SIMPLIFIED_CHINESE, false));
    ShadowTextToSpeech.addVoice(voice("zh-tw-local", Locale.TRADITIONAL_CHINESE, false));
  }

  private ShadowTextToSpeech engine() {
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  private void engineReady() {
    // Nothing else marks the engine ready. Calling its listener with SUCCESS does that here.
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
  }

  private int rate() {
    // TextToSpeech keeps the rate in its private mParams bundle, scaled by 100. A rate of 1.5
    // becomes 150, and the default 1.0 becomes 100.
    Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(),
      "mParams");
    return params.getInt("rate");
  }

  private JSONObject speak(JSONObject options) throws Exception {
    return call("CoachSpeech", "speak", options);
  }

  @Test
  public void getVoicesListsTheZhVoicesOnceTheEngineIsReady() throws Exception {
    // Before the engine is ready, getVoices fails.
    assertFalse(call("CoachSpeech", "getVoices", new JSONObject()).getBoolean("success"));
    engineReady();
    JSONArray voices = call("CoachSpeech", "getVoices", new JSONObject())
      .getJSONObject("data").getJSONArray("voices");
    assertEquals(3, voices.length());
    for (int i = 0; i < voices.length(); i++) {
      JSONObject item = voices.getJSONObject(i);
      assertTrue(item.getString("lang"), item.getString("lang").startsWith("zh"));
      assertEquals(item.getString("id"), item.getString("name"));
      // local is the inverse of the network flag, so zh-cn-net is the only voice that is not
      // local.
      assertEquals(!item.getString("id").endsWith("net"), item.getBoolean("local"));
    }
  }

  /**
   * Both speak calls succeed before readiness. Once the engine is ready, only the later text is
   * spoken, with its chosen voice and rate. The earlier text is replaced, not queued ahead of it.
   */
  @Test
  public void speakUsesTheRateAndChosenZhVoiceAndQueuesUntilReady() throws Exception {
    assertTrue(speak(new JSONObject().put("text", "first").put("rate", 0.8)).getBoolean("success"));
    assertTrue(speak(new JSONObject().put("text", "queued").put("rate", 1.5)
      .put("voiceId", "zh-tw-local")).getBoolean("success"));
    assertTrue(engine().getSpokenTextList().isEmpty());
    engineReady();
    // Runs the main-looper work that was posted when the engine became ready.
    idle();
    assertEquals(Collections.singletonList("queued"), engine().getSpokenTextList());
    assertEquals("zh-tw-local", engine().getCurrentVoice().getName());
    assertEquals(150, rate());

    // A voice that is not zh, or unknown, falls back to the first local zh voice.
    assertTrue(speak(new JSONObject().put("text", "again").put("voiceId", "en-us-x-1"))
      .getBoolean("success"));
    assertEquals("again", engine().getLastSpokenText());
    // zh-cn-net is passed over because it is network-only, leaving zh-cn-local. With no rate
    // given, the rate returns to 100.
    assertEquals("zh-cn-local", engine().getCurrentVoice().getName());
    assertEquals(100, rate());
    // Empty text is refused.
    assertFalse(speak(new JSONObject().put("text", "")).getBoolean("success"));
  }

  /**
   * A stop before readiness drops the held text, so nothing is spoken once the engine is ready.
   * Pausing the activity stops the engine.
   */
  @Test
  public void stopAndPauseSilenceTheEngineAndStopDropsQueuedText() throws Exception {
    speak(new JSONObject().put("text", "never"));
    assertTrue(call("CoachSpeech", "stop", new JSONObject()).getBoolean("success"));
    assertTrue(engine().isStopped());
    engineReady();
    idle();
    assertTrue(engine().getSpokenTextList().isEmpty());

    speak(new JSONObject().put("text", "spoken"));
    assertEquals("spoken", engine().getLastSpokenText());
    assertFalse(engine().isStopped());
    controller.pause();
    assertTrue(engine().isStopped());
  }
}
