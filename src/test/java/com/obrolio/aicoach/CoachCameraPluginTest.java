/*
 * Tests the CoachCamera plugin against camera2 devices described through Robolectric shadows. Four
 * cameras are registered before each test, and frames are pushed into the plugin's ImageReader by
 * hand. The plugin's private current capture, with its reader, session and camera, is read by
 * reflection to learn when a reader exists and which device was opened. A start answers only after
 * the first frame arrives. So the tests post the start, feed a frame, and only then wait for the
 * answer.
 */
package com.obrolio.aicoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {
  LogicalCameraManagerShadow.class, FedImageReaderShadow.class, JpegYuvImageShadow.class
})
public class CoachCameraPluginTest extends BridgeHarness {
  // Frame timestamps in nanoseconds. Each fed frame is 100 ms after the previous one, so
  // timestamps always rise within a test.
  private long frameTime;

  /** A camera whose 35 mm equivalent is focal / sensorWidth * 36. */
  private static CameraCharacteristics camera(int facing, float focal, float sensorWidth,
      float minZoom, String... physicalIds) {
    CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = shadowOf(camera);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focal});
    shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE,
      new SizeF(sensorWidth, sensorWidth * 0.75f));
    shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(minZoom, 8f));
    // start reports this value back as the frame rotation, 90.
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    // Three YUV output sizes are available. In these tests start reports 960 x 720, the same size
    // the fed frames use.
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
      StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080))
        .addOutputSize(ImageFormat.YUV_420_888, new Size(960, 720))
        .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
        .build());
    // Cameras built with physical ids declare the logical multi-camera capability. All others
    // declare only the backward-compatible one.
    shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
      physicalIds.length > 0
        ? CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA
        : CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
    });
    if (physicalIds.length > 0) {
      shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
        (String.join("\0", physicalIds) + "\0").getBytes(StandardCharsets.UTF_8));
    }
    return camera;
  }

  @Before
  public void addCameras() {
    // The set is static and outlives a test, so it is emptied before the lenses are registered
    // again.
    LogicalCameraManagerShadow.physicalOnly.clear();
    LogicalCameraManagerShadow cameras =
      org.robolectric.shadow.api.Shadow.extract(activity.getSystemService(CameraManager.class));
    int back = CameraCharacteristics.LENS_FACING_BACK;
    // Main back camera: 4.5 mm on 6.4 mm, 25.3 mm equivalent; it zooms out to 0.6.
    cameras.addCamera("0", camera(back, 4.5f, 6.4f, 0.6f, "2", "3"));
    cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 3f, 4f, 1f));
    // 11.25 mm: under 80 % of the main lens. Listed on its own and as a physical lens of "0".
    cameras.addCamera("2", camera(back, 1.75f, 5.6f, 1f));
    // 21 mm: wider than the main lens, but not under 80 % of it. Only a physical lens of "0".
    cameras.addCamera("3", camera(back, 3.2667f, 5.6f, 1f));
    LogicalCameraManagerShadow.physicalOnly.add("3");
  }

  /** A frame of one colour, as the camera hands it over: Y, U and V planes. */
  private static Image frame(int width, int height, long timestamp, int y, int u, int v) {
    return new Image() {
      // The Y plane is full size, while U and V are half width and half height. Each plane has a
      // row stride equal to its width and a pixel stride of 1, so the bytes are tightly packed.
      private final Plane[] planes = {plane(width, height, y), plane(width / 2, height / 2, u),
        plane(width / 2, height / 2, v)};

      private Plane plane(int planeWidth, int planeHeight, int value) {
        byte[] data = new byte[planeWidth * planeHeight];
        Arrays.fill(data, (byte) value);
        return new Plane() {
          @Override public int getRowStride() { return planeWidth; }
          @Override public int getPixelStride() { return 1; }
          @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        };
      }

      @Override public int getFormat() { return ImageFormat.YUV_420_888; }
      @Override public int getWidth() { return width; }
      @Override public int getHeight() { return height; }
      @Override public long getTimestamp() { return timestamp; }
      @Override public int getTransform() { return 0; }
      @Override public int getScalingMode() { return 0; }
      @Override public Plane[] getPlanes() { return planes; }
      @Override public void close() {}
    };
  }

  private Object capture() {
    // Reads the plugin's private field "current". It is null when no capture is open, as after
    // stop.
    return ReflectionHelpers.getField(bridge().getPlugin("CoachCamera").getInstance(), "current");
  }

  /** Waits for the open capture's reader and feeds it a red frame. */
  private void feedRedFrame() throws Exception {
    // Polls for up to 10 s, running the main looper on each pass, until the open capture has
    // created its reader.
    long deadline = System.currentTimeMillis() + 10000;
    ImageReader reader = null;
    while (reader == null && System.currentTimeMillis() < deadline) {
      idle();
      Object capture = capture();
      if (capture != null) reader = ReflectionHelpers.getField(capture, "reader");
      Thread.sleep(10);
    }
    frameTime += 100_000_000L;
    // Y 76, U 85, V 255 is red. With full-range BT.601: R ≈ 76 + 1.402 × 127 ≈ 254, G ≈ 76 + 0.344
    // × 43 − 0.714 × 127 ≈ 0, and B ≈ 76 − 1.772 × 43 ≈ 0. This is the colour the JPEG check
    // expects.
    FedImageReaderShadow.feed(reader, frame(960, 720, frameTime, 76, 85, 255));
  }

  private JSONObject start(String lens, String sessionId) throws Exception {
    return call("CoachCamera", "start", new JSONObject().put("id", lens).put("sessionId", sessionId));
  }

  private String errorMessage(JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void capabilitiesListsEachLensOnceWithTheUltrawideRule() throws Exception {
    JSONObject result = call("CoachCamera", "capabilities", new JSONObject()).getJSONObject("data");
    JSONArray cameras = result.getJSONArray("cameras");
    List<String> ids = new ArrayList<>();
    List<String> ultrawide = new ArrayList<>();
    for (int i = 0; i < cameras.length(); i++) {
      JSONObject lens = cameras.getJSONObject(i);
      ids.add(lens.getString("id"));
      if (lens.getBoolean("ultrawide")) ultrawide.add(lens.getString("id"));
    }
    assertEquals(Arrays.asList("0", "1", "2", "0:3", "0@0.6"), ids);
    assertEquals(Arrays.asList("2", "0@0.6"), ultrawide);
    assertTrue(result.getBoolean("ultrawideAvailable"));

    JSONObject main = cameras.getJSONObject(0);
    assertEquals("environment", main.getString("facing"));
    assertEquals(25.3125, main.getDouble("equivalentFocalLength"), 0.001);
    assertEquals(0.6, main.getDouble("minZoom"), 0.001);
    assertEquals(8, main.getDouble("maxZoom"), 0.001);
    assertEquals("user", cameras.getJSONObject(1).getString("facing"));
    // 3 mm on a 4 mm sensor gives 3 / 4 × 36 = 27 mm.
    assertEquals(27, cameras.getJSONObject(1).getDouble("equivalentFocalLength"), 0.001);
    JSONObject physical = cameras.getJSONObject(3);
    assertEquals("0", physical.getString("cameraId"));
    assertEquals("3", physical.getString("physicalId"));
    assertEquals(0.6, cameras.getJSONObject(4).getDouble("zoom"), 0.001);
  }

  // "0:3" opens logical camera "0" and reports physical lens "3". The second frame raises the
  // sequence to 2 and is served as a JPEG on 127.0.0.1. Fetching a path of another session must
  // end in an IOException, and frame for s2 fails. stop then clears the capture and sends a
  // stopped event whose message is null.
  @Test
  public void startServesTheNewestFrameAsJpegUntilStop() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    String stopped = post("CoachCamera", "addListener", new JSONObject().put("eventName", "stopped"));
    String starting = post("CoachCamera", "start",
      new JSONObject().put("id", "0:3").put("sessionId", "s1"));
    feedRedFrame();
    JSONObject started = answer(starting).getJSONObject("data");
    assertEquals("s1", started.getString("sessionId"));
    assertEquals(90, started.getInt("rotation"));
    assertEquals(960, started.getInt("width"));
    assertEquals(720, started.getInt("height"));
    assertEquals("3", started.getString("physicalId"));
    // The logical camera is open, with its session configured.
    for (int i = 0; i < 500 && ReflectionHelpers.getField(capture(), "session") == null; i++) {
      Thread.sleep(10);
    }
    assertEquals("0", ((CameraDevice) ReflectionHelpers.getField(capture(), "camera")).getId());

    feedRedFrame();
    JSONObject frame = call("CoachCamera", "frame", new JSONObject().put("sessionId", "s1"))
      .getJSONObject("data");
    assertEquals(2, frame.getLong("sequence"));
    URL url = new URL(frame.getString("url"));
    assertEquals("127.0.0.1", url.getHost());
    BufferedImage jpeg;
    try (InputStream in = url.openStream()) {
      jpeg = ImageIO.read(in);
    }
    assertEquals(960, jpeg.getWidth());
    assertEquals(720, jpeg.getHeight());
    int rgb = jpeg.getRGB(480, 360);
    // Samples the centre pixel. JPEG loss rules out exact values, so the check only requires a
    // strong red.
    assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60
      && (rgb & 0xff) < 60);
    try {
      HttpURLConnection other = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(),
        url.getPort(), "/s2/2.jpg").openConnection();
      other.getResponseCode();
      fail("a path outside the session is answered");
    } catch (IOException expected) {}
    assertFalse(call("CoachCamera", "frame", new JSONObject().put("sessionId", "s2"))
      .getBoolean("success"));

    assertTrue(call("CoachCamera", "stop", new JSONObject().put("sessionId", "s1"))
      .getBoolean("success"));
    JSONObject event = answer(stopped).getJSONObject("data");
    assertEquals("s1", event.getString("sessionId"));
    assertTrue(event.isNull("message"));
    assertNull(capture());
  }

  // Without the CAMERA permission, start asks for it, and a denial answers with code
  // CAMERA_PERMISSION. Once permission is granted, the unknown lens id "9" is refused. A stop for
  // s2 sent before s2's start makes that later start fail as cancelled.
  @Test
  public void startIsRefusedWithoutPermissionForAnUnknownLensOrAfterItsStop() throws Exception {
    String asked = post("CoachCamera", "start", new JSONObject().put("id", "0").put("sessionId", "s1"));
    ShadowActivity.PermissionsRequest request = null;
    // The permission request is made asynchronously, so this polls for up to 5 s until it reaches
    // the activity.
    for (int i = 0; i < 500 && request == null; i++) {
      idle();
      request = shadowOf(activity).getLastRequestedPermission();
      Thread.sleep(10);
    }
    assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
    // Answers the request as the system would, with a denial.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
    assertEquals("CAMERA_PERMISSION", answer(asked).getJSONObject("error").getString("code"));

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    assertEquals("所选原生镜头已不可用，请重新选择", errorMessage(start("9", "s1")));
    call("CoachCamera", "stop", new JSONObject().put("sessionId", "s2"));
    assertEquals("相机启动已取消", errorMessage(start("0", "s2")));
  }

  // Pausing and stopping the activity ends the running capture with a stopped event naming the
  // background as the reason. A start made while in the background is refused. After start and
  // resume, a session under a new id runs again.
  @Test
  public void goingToTheBackgroundReleasesTheCameraUntilTheAppResumes() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    String stopped = post("CoachCamera", "addListener", new JSONObject().put("eventName", "stopped"));
    String starting = post("CoachCamera", "start", new JSONObject().put("id", "1").put("sessionId", "s1"));
    feedRedFrame();
    assertTrue(answer(starting).getBoolean("success"));

    // Pause followed by stop, the order Android uses when the app leaves the screen.
    controller.pause().stop();
    assertEquals("应用已进入后台，摄像头已释放",
      answer(stopped).getJSONObject("data").getString("message"));
    assertEquals("请回到应用前台后开启摄像头", errorMessage(start("1", "s2")));

    controller.start().resume();
    starting = post("CoachCamera", "start", new JSONObject().put("id", "1").put("sessionId", "s3"));
    feedRedFrame();
    assertEquals("s3", answer(starting).getJSONObject("data").getString("sessionId"));
  }
}
