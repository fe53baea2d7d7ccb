/*
 * Checks that openSettings starts the system cast settings screen and answers success. It also
 * checks that openSettings answers with an error message when no activity can take that intent.
 */
package com.obrolio.aicoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoachScreenMirrorPluginTest extends BridgeHarness {
  @Test
  public void openSettingsStartsCastSettingsOrRejectsWhereNoScreenHandlesIt() throws Exception {
    assertTrue(call("CoachScreenMirror", "openSettings", new JSONObject()).getBoolean("success"));
    assertEquals("android.settings.CAST_SETTINGS",
      shadowOf(activity).getNextStartedActivity().getAction());

    // With this on, Robolectric refuses to start any activity that nothing resolves, which
    // includes the cast settings intent here.
    shadowOf(activity.getApplication()).checkActivities(true);
    JSONObject refused = call("CoachScreenMirror", "openSettings", new JSONObject());
    assertFalse(refused.getBoolean("success"));
    assertEquals("\u8bf7\u4ece\u624b\u673a\u5feb\u6377\u8bbe\u7f6e\u6253\u5f00\u65e0\u7ebf\u6295\u5c4f",
      refused.getJSONObject("error").getString("message"));
  }
}
