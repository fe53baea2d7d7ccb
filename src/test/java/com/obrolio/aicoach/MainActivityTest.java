/*
 * Checks that the activity under the harness builds the Capacitor bridge and registers the six
 * plugins by name. It also checks that WebView debugging is switched to match the build's DEBUG
 * flag.
 */
package com.obrolio.aicoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BridgeHarness {
  @Test
  public void startBuildsTheBridgeWithAllSixPlugins() {
    assertNotNull("the bridge is built", bridge());
    for (String plugin : new String[] {
      "NativePayment", "CoachSpeech", "CoachSession", "CoachNative", "CoachCamera",
      "CoachScreenMirror"
    }) {
      assertNotNull(plugin, bridge().getPlugin(plugin));
    }
    // debugging stays null until the switch is set, so this also fails if the app never sets it.
    assertEquals(BuildConfig.DEBUG, RecordingWebViewShadow.debugging);
  }
}
