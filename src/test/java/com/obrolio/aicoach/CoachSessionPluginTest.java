/*
 * Checks that write stores a token and a user string that read returns unchanged, and that writing
 * an empty token signs out.
 */
package com.obrolio.aicoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoachSessionPluginTest extends BridgeHarness {
  @Test
  public void writeThenReadKeepsTheSessionAndAnEmptyTokenSignsOut() throws Exception {
    JSONObject written = call("CoachSession", "write",
      new JSONObject().put("token", "t-42").put("user", "{\"id\":7}"));
    assertTrue(written.getBoolean("success"));
    JSONObject read = call("CoachSession", "read", new JSONObject()).getJSONObject("data");
    assertEquals("t-42", read.getString("token"));
    assertEquals("{\"id\":7}", read.getString("user"));

    // The user value is passed but not kept. An empty token clears both fields, so read then
    // returns empty strings.
    call("CoachSession", "write", new JSONObject().put("token", "").put("user", "kept?"));
    read = call("CoachSession", "read", new JSONObject()).getJSONObject("data");
    assertEquals("", read.getString("token"));
    assertEquals("", read.getString("user"));
  }
}
