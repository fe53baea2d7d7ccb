/*
 * Lists the device's Camera2 lenses for a Capacitor web layer, opens one chosen lens per session,
 * turns its YUV frames into JPEGs and hands them to JavaScript. Callers first call capabilities to
 * get lens ids, then start with an id and a sessionId; start resolves only when the first frame
 * arrives. After that, frame polls for the newest frame and stop ends the session. Plugin method
 * bodies and camera callbacks are posted to one HandlerThread, so `current` (the single active
 * Capture) and `cancelled` are only changed there. Frame bytes reach the page through a loopback
 * HTTP server on API 24 and up, and as a data URL below that. Going to the background, or the
 * plugin being destroyed, releases the camera.
 */
package com.obrolio.aicoach;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The "camera" alias declared here is what start and cameraPermission check and request.
 */
@CapacitorPlugin(
    name = "CoachCamera",
    permissions = {
        @Permission(alias = "camera", strings = Manifest.permission.CAMERA)
    }
)
public class CoachCameraPlugin extends Plugin {
    // Created in load, so no plugin method may post work before load has run.
    private HandlerThread worker;
    private Handler handler;
    private Capture current;
    // Volatile because the lifecycle hooks write it on another thread while tasks on the worker
    // read it.
    private volatile boolean foreground = true;
    // Holds session ids whose stop ran before their start did; start consumes a matching id and
    // rejects, and stop caps the set at 64 entries.
    private final Set<String> cancelled = new LinkedHashSet<>();

    @Override
    public void load() {
        worker = new HandlerThread("CoachCamera");
        worker.start();
        handler = new Handler(worker.getLooper());
    }

    // One selectable entry: a logical camera, a physical sub-camera ("cameraId:physicalId"), or a
    // virtual wide entry ("cameraId@zoom") that reuses a logical camera at a zoom ratio below 1.
    private static class Lens {
        String id;
        String cameraId;
        String physicalId;
        String facing;
        float equivalent;
        float zoom = 1f;
        boolean ultra;
        CameraCharacteristics characteristics;

        JSObject json() {
            JSObject item = new JSObject();
            item.put("id", id);
            item.put("cameraId", cameraId);
            item.put("physicalId", physicalId);
            item.put("facing", facing);
            item.put("zoom", zoom);
            item.put("equivalentFocalLength", equivalent);
            item.put("ultrawide", ultra);
            item.put(
                "label",
                facing.equals("user")
                    ? "前置摄像头"
                    : ultra
                        ? "后置超广角"
                        : "后置摄像头"
            );
            // CONTROL_ZOOM_RATIO_RANGE exists only from API 30, so older devices report no minZoom
            // or maxZoom.
            Range<Float> zoomRange = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
                : null;
            if (zoomRange != null) {
                item.put("minZoom", zoomRange.getLower());
                item.put("maxZoom", zoomRange.getUpper());
            }
            return item;
        }
    }

    // Sequence starts at 1 per capture, timestamp is the Image timestamp in nanoseconds, and
    // rotation is in degrees from 0 to 359.
    private static class Frame {
        final byte[] bytes;
        final long sequence;
        final long timestamp;
        final int rotation;
        final int width;
        final int height;

        Frame(byte[] bytes, long sequence, long timestamp, int rotation, int width, int height) {
            this.bytes = bytes;
            this.sequence = sequence;
            this.timestamp = timestamp;
            this.rotation = rotation;
            this.width = width;
            this.height = height;
        }
    }

    private CameraManager manager() {
        return (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
    }

    private Lens lens(String cameraId, String physicalId) throws CameraAccessException {
        Lens item = new Lens();
        item.cameraId = cameraId;
        item.physicalId = physicalId;
        item.id = cameraId + (physicalId == null ? "" : ":" + physicalId);
        // Characteristics come from the physical id when one is given, so focal length and sensor
        // size describe that sub-camera and not the logical group.
        item.characteristics = manager().getCameraCharacteristics(physicalId == null ? cameraId : physicalId);
        item.facing = Objects.equals(
            item.characteristics.get(CameraCharacteristics.LENS_FACING),
            CameraCharacteristics.LENS_FACING_FRONT
        ) ? "user" : "environment";
        float[] focal = item.characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF sensor = item.characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (focal != null && focal.length > 0 && sensor != null && sensor.getWidth() > 0) {
            // Scales the first focal length to a 36 mm film width; for example 4.0 mm on a 6.4 mm
            // wide sensor gives 4.0 / 6.4 * 36 = 22.5. It stays 0 when either value is missing,
            // which later rules the lens out as ultrawide.
            item.equivalent = focal[0] / sensor.getWidth() * 36f;
        }
        return item;
    }

    // Works in three passes: logical cameras (also finding the main rear lens), then physical
    // sub-cameras on API 28+, then virtual entries for logical rear cameras whose zoom can go
    // below 1.
    private List<Lens> lenses() throws CameraAccessException {
        List<Lens> result = new ArrayList<>();
        String[] ids = manager().getCameraIdList();
        float mainEquivalent = 0f;
        float mainArea = 0f;
        for (String id : ids) {
            Lens item = lens(id, null);
            result.add(item);
            SizeF sensor = item.characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            // The main rear lens is the rear camera with the largest physical sensor area and a
            // known equivalent focal length; its equivalent is the baseline for ultrawide
            // detection.
            if (item.facing.equals("environment") && item.equivalent > 0 && sensor != null && sensor.getWidth() * sensor.getHeight() > mainArea) {
                mainArea = sensor.getWidth() * sensor.getHeight();
                mainEquivalent = item.equivalent;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (String id : ids) {
                CameraCharacteristics parent = manager().getCameraCharacteristics(id);
                for (String physical : parent.getPhysicalCameraIds()) {
                    // Skips physical ids that are also listed as logical cameras, so the same
                    // sensor is not listed twice.
                    if (Arrays.asList(ids).contains(physical)) continue;
                    try {
                        result.add(lens(id, physical));
                    } catch (CameraAccessException | IllegalArgumentException ignored) {}
                }
            }
        }
        List<Lens> virtuals = new ArrayList<>();
        for (Lens item : result) {
            // Ultrawide means a rear lens below 80% of the main equivalent; with a 26 mm main the
            // cutoff is 20.8, so 13 mm counts and 24 mm does not.
            item.ultra =
                item.facing.equals("environment") &&
                mainEquivalent > 0 &&
                item.equivalent > 0 &&
                item.equivalent < mainEquivalent * 0.8f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && item.physicalId == null && item.facing.equals("environment")) {
                Range<Float> range = item.characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (range != null && range.getLower() < 0.95f) {
                    Lens virtual = lens(item.cameraId, null);
                    virtual.zoom = range.getLower();
                    virtual.id = virtual.id + "@" + virtual.zoom;
                    virtual.ultra = true;
                    virtuals.add(virtual);
                }
            }
        }
        result.addAll(virtuals);
        return result;
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        try {
            JSArray cameras = new JSArray();
            boolean ultra = false;
            for (Lens item : lenses()) {
                cameras.put(item.json());
                ultra = ultra || item.ultra;
            }
            JSObject result = new JSObject();
            result.put("cameras", cameras);
            result.put("ultrawideAvailable", ultra);
            result.put(
                "note",
                ultra
                    ? "镜头能力来自 Android Camera2，实际打开仍受设备支持限制"
                    : "系统未向本应用开放超广角镜头，可使用普通后置或前置"
            );
            call.resolve(result);
        } catch (Exception error) {
            call.reject("读取原生摄像头失败：" + error.getMessage(), error);
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "cameraPermission");
            return;
        }
        cameraPermission(call);
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        // Checked again because the user may have denied the prompt.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            call.reject("未获得摄像头权限，请在系统设置中允许后重试", "CAMERA_PERMISSION");
            return;
        }
        handler.post(() -> {
            String token = call.getString("sessionId");
            // The stop for this session was handled first, so the start is rejected and the token
            // is used up.
            if (cancelled.remove(token)) {
                call.reject("相机启动已取消");
                return;
            }
            if (!foreground) {
                call.reject("请回到应用前台后开启摄像头");
                return;
            }
            if (current != null) {
                call.reject("摄像头正在使用，请先结束当前采集");
                return;
            }
            try {
                Lens selected = null;
                // The lens list is built again here, so the id must match the device's current
                // list.
                for (Lens item : lenses()) {
                    if (item.id.equals(call.getString("id"))) selected = item;
                }
                if (selected == null) {
                    call.reject("所选原生镜头已不可用，请重新选择");
                    return;
                }
                // `current` is set before open so that a throw inside open can be handled by
                // close. Close rejects the pending call and clears `current`; the else branch runs
                // only when enumeration fails.
                current = new Capture(selected, call);
                current.open();
            } catch (Exception error) {
                if (current != null) current.close("摄像头启动失败：" + error.getMessage());
                else call.reject(error.getMessage(), error);
            }
        });
    }

    @PluginMethod
    public void frame(PluginCall call) {
        handler.post(() -> {
            Capture active = current;
            if (active == null || !active.token.equals(call.getString("sessionId"))) {
                call.reject("摄像头会话已结束");
                return;
            }
            Frame item = active.latest;
            if (item == null) {
                call.reject("摄像头暂未返回画面");
                return;
            }
            JSObject result = new JSObject();
            result.put("sequence", item.sequence);
            // Converts nanoseconds to milliseconds; for example 1_500_000_000 becomes 1500.0.
            result.put("timestamp", item.timestamp / 1_000_000d);
            result.put("rotation", item.rotation);
            result.put("width", item.width);
            result.put("height", item.height);
            // On API 24+ the URL points at the loopback server, e.g. base URL + "/7.jpg". Only the
            // last four frames are kept, so a URL stays valid only briefly.
            result.put(
                "url",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    ? "data:image/jpeg;base64," + Base64.encodeToString(item.bytes, Base64.NO_WRAP)
                    : active.baseUrl() + "/" + item.sequence + ".jpg"
            );
            call.resolve(result);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        handler.post(() -> {
            String token = call.getString("sessionId");
            if (current != null && current.token.equals(token)) {
                current.close(null);
            } else if (token != null) {
                cancelled.add(token);
                if (cancelled.size() > 64) cancelled.remove(cancelled.iterator().next());
            }
            call.resolve();
        });
    }

    @Override
    protected void handleOnStop() {
        // Set at once, so start tasks already queued on the worker see it and reject.
        foreground = false;
        handler.post(() -> {
            if (current != null) current.close("应用已进入后台，摄像头已释放");
        });
    }

    @Override
    protected void handleOnResume() {
        // Only re-allows starting; a capture closed on stop is not reopened, so the page must call
        // start again.
        foreground = true;
    }

    @Override
    protected void handleOnDestroy() {
        // Close and quitSafely share one task, so the close runs before the looper stops.
        handler.post(() -> {
            if (current != null) current.close("摄像头已关闭");
            worker.quitSafely();
        });
    }

    // Owns one session's device, capture session, ImageReader and frame server. `closed` makes
    // late camera callbacks and the server loop stop, and `pending` holds the start call until the
    // first frame.
    private class Capture {
        final String token;
        final Lens lens;
        /**
         * Synchronized because receive writes it on the worker while serve reads it on its own
         * thread.
         */
        final Map<Long, Frame> frames = Collections.synchronizedMap(new LinkedHashMap<>());
        PluginCall pending;
        ServerSocket server;
        CameraDevice camera;
        CameraCaptureSession session;
        ImageReader reader;
        Size size;
        int sensorRotation;
        volatile boolean closed;
        volatile Frame latest;
        long sequence;
        /**
         * Timestamp of the last frame kept, used to limit frame rate in receive.
         */
        long lastFrame;

        Capture(Lens lens, PluginCall pending) {
            this.lens = lens;
            this.pending = pending;
            // Without a sessionId a random UUID is used; the caller learns it from start's result
            // and must pass it to frame and stop.
            this.token = pending.getString("sessionId", UUID.randomUUID().toString());
        }

        String baseUrl() {
            return "http://127.0.0.1:" + server.getLocalPort() + "/" + token;
        }

        /**
         * Picks a size, starts the frame server, creates the reader, opens the camera, then arms a
         * 12-second timeout. The first frame in receive resolves the start call; a failure
         * anywhere goes through close.
         */
        void open() throws Exception {
            StreamConfigurationMap formats = lens.characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
            );
            Size[] formatSizes = formats == null
                ? null
                : formats.getOutputSizes(ImageFormat.YUV_420_888);
            if (formatSizes == null || formatSizes.length == 0) {
                throw new IOException("镜头不支持姿态识别所需的图像格式");
            }
            // Among sizes up to 1280x960, picks the area closest to 900*768 = 691200. For example,
            // 960x720 (difference 0) beats 1280x720 (230400) and 800x600 (211200). If none fit,
            // the last size in the map is used.
            size = Arrays.stream(formatSizes)
                .filter(item -> item.getWidth() <= 1280 && item.getHeight() <= 960)
                .min(Comparator.comparingDouble(item -> Math.abs(item.getWidth() * item.getHeight() - 900 * 768d)))
                .orElse(formatSizes[formatSizes.length - 1]);
            Integer orientation = lens.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorRotation = orientation == null ? 0 : orientation;
            // Frames are served as JPEGs over a loopback-only HTTP socket
            server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
            // Daemon thread, so it does not keep the process alive; it loops until the capture
            // closes.
            Thread stream = new Thread(this::serve, "CoachCameraFrames");
            stream.setDaemon(true);
            stream.start();
            // Listener runs on the worker handler, so receive is on the same thread as the other
            // state changes.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 3);
            reader.setOnImageAvailableListener(this::receive, handler);
            // Always opens the logical camera; a physical sub-camera is chosen later through
            // OutputConfiguration.
            manager().openCamera(lens.cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    // The capture may have been closed (stop, timeout, background) while the
                    // device was opening.
                    if (closed) {
                        device.close();
                        return;
                    }
                    camera = device;
                    try {
                        CameraCaptureSession.StateCallback created = new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession configured) {
                                if (closed) {
                                    configured.close();
                                    return;
                                }
                                session = configured;
                                try {
                                    CaptureRequest.Builder request = camera.createCaptureRequest(
                                        CameraDevice.TEMPLATE_PREVIEW
                                    );
                                    request.addTarget(reader.getSurface());
                                    request.set(
                                        CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                    );
                                    // Only virtual entries have a zoom other than 1, so only they
                                    // set CONTROL_ZOOM_RATIO.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && lens.zoom != 1f) {
                                        request.set(CaptureRequest.CONTROL_ZOOM_RATIO, lens.zoom);
                                    }
                                    session.setRepeatingRequest(request.build(), null, handler);
                                } catch (Exception error) {
                                    close("启动镜头失败：" + error.getMessage());
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession failed) {
                                failed.close();
                                close("该镜头不支持当前采集配置，请选择其他镜头");
                            }
                        };
                        // The executor posts to the worker handler, so session callbacks land on
                        // the same thread as in the other branch.
                        if (lens.physicalId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            OutputConfiguration output = new OutputConfiguration(reader.getSurface());
                            output.setPhysicalCameraId(lens.physicalId);
                            camera.createCaptureSession(new SessionConfiguration(
                                SessionConfiguration.SESSION_REGULAR,
                                Collections.singletonList(output),
                                command -> handler.post(command),
                                created
                            ));
                        } else {
                            camera.createCaptureSession(
                                Collections.singletonList(reader.getSurface()),
                                created,
                                handler
                            );
                        }
                    } catch (Exception error) {
                        close("配置镜头失败：" + error.getMessage());
                    }
                }

                @Override
                public void onDisconnected(CameraDevice disconnected) {
                    disconnected.close();
                    close("摄像头连接中断");
                }

                @Override
                public void onError(CameraDevice failed, int error) {
                    failed.close();
                    close("摄像头不可用或被其他应用占用（" + error + "）");
                }
            }, handler);
            // Applies only while the first frame has not arrived, since receive clears pending.
            handler.postDelayed(() -> {
                if (!closed && pending != null) close("摄像头启动超时，请重新选择镜头");
            }, 12000);
        }

        void receive(ImageReader source) {
            // acquireLatestImage skips older queued images, and try-with-resources returns each
            // image to the reader, including skipped ones.
            try (Image image = source.acquireLatestImage()) {
                if (image == null || closed) return;
                // Limits output to about 15 frames per second: an image under 66 ms after the last
                // kept one is dropped.
                if (image.getTimestamp() - lastFrame < 66_000_000L) return;
                lastFrame = image.getTimestamp();
                int width = image.getWidth();
                int height = image.getHeight();
                // Y needs width*height bytes and chroma half that; for 960x720 that is 691200 +
                // 345600 = 1036800.
                byte[] nv21 = new byte[width * height * 3 / 2];
                Image.Plane[] planes = image.getPlanes();
                // Copy YUV_420_888 planes into NV21: Y first, then interleaved V/U
                for (int i = 0; i < 3; i += 1) {
                    ByteBuffer buffer = planes[i].getBuffer();
                    int start = buffer.position();
                    int planeWidth = i == 0 ? width : width / 2;
                    int planeHeight = i == 0 ? height : height / 2;
                    int rowStride = planes[i].getRowStride();
                    int pixelStride = planes[i].getPixelStride();
                    for (int y = 0; y < planeHeight; y += 1) {
                        for (int x = 0; x < planeWidth; x += 1) {
                            // Chroma pixel (x, y) maps to width*height + (y*planeWidth + x)*2; the
                            // U plane writes at +1 and the V plane at +0. Absolute get with row
                            // and pixel strides skips row padding and handles interleaved chroma
                            // planes.
                            int target = i == 0
                                ? y * width + x
                                : width * height + (y * planeWidth + x) * 2 + (i == 1 ? 1 : 0);
                            nv21[target] = buffer.get(start + y * rowStride + x * pixelStride);
                        }
                    }
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                new YuvImage(nv21, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 82, output);
                // Display rotation index 0–3 becomes 0–270 degrees.
                int displayRotation = getActivity()
                    .getWindowManager()
                    .getDefaultDisplay()
                    .getRotation() * 90;
                // Front lenses add the display angle and rear lenses subtract it, and +360 keeps
                // it non-negative. Rear sensor 90 with display 90 gives 0; front 270 with display
                // 90 gives (270+90+360)%360 = 0.
                int rotation = (
                    sensorRotation +
                    (lens.facing.equals("user") ? displayRotation : -displayRotation) +
                    360
                ) % 360;
                // The pre-increment makes the first frame sequence 1.
                Frame frame = new Frame(output.toByteArray(), sequence += 1, image.getTimestamp(), rotation, width, height);
                latest = frame;
                // Keeps the newest four frames in insertion order; the explicit lock is needed to
                // iterate the synchronized map.
                synchronized (frames) {
                    frames.put(frame.sequence, frame);
                    while (frames.size() > 4) frames.remove(frames.keySet().iterator().next());
                }
                // The first frame resolves start with lens details and the session id; clearing
                // pending keeps later frames from resolving it again and switches off the timeout.
                if (pending != null) {
                    JSObject result = lens.json();
                    result.put("sessionId", token);
                    result.put("rotation", frame.rotation);
                    result.put("width", width);
                    result.put("height", height);
                    pending.resolve(result);
                    pending = null;
                }
            } catch (Exception error) {
                if (!closed) close("相机帧读取失败：" + error.getMessage());
            }
        }

        void serve() {
            while (!closed) {
                // Serves one request per connection and reads only its request line.
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(2000);
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)
                    );
                    String request = reader.readLine();
                    // A request for another token, or an empty one, gets no reply; the socket just
                    // closes.
                    if (request == null || !request.startsWith("GET /" + token + "/")) continue;
                    // For "GET /TOKEN/7.jpg HTTP/1.1" the path is "/TOKEN/7.jpg", and the text
                    // between the last '/' and ".jpg" parses to frame 7. A malformed or evicted
                    // frame leaves frame null and gets a 404.
                    String path = request.split(" ")[1];
                    Frame frame = null;
                    try {
                        frame = frames.get(Long.parseLong(path.substring(
                            path.lastIndexOf('/') + 1,
                            path.indexOf(".jpg")
                        )));
                    } catch (RuntimeException ignored) {}
                    byte[] body = frame == null ? new byte[0] : frame.bytes;
                    OutputStream output = socket.getOutputStream();
                    String status = frame == null ? "404 Not Found" : "200 OK";
                    // The wildcard CORS header lets the web view's page origin fetch from this
                    // port; no-store keeps old frames out of the cache.
                    output.write((
                        "HTTP/1.1 " + status + "\r\n" +
                        "Content-Type: image/jpeg\r\n" +
                        "Content-Length: " + body.length + "\r\n" +
                        "Access-Control-Allow-Origin: *\r\n" +
                        "Cache-Control: no-store\r\n" +
                        "Connection: close\r\n\r\n"
                    ).getBytes(StandardCharsets.US_ASCII));
                    output.write(body);
                    output.flush();
                } catch (IOException ignored) {}
            }
        }

        void close(String message) {
            // Repeat calls return at once. Resources are released session first, then device,
            // reader and server; closing the server also ends the serve thread.
            if (closed) return;
            closed = true;
            if (session != null) {
                session.close();
                session = null;
            }
            if (camera != null) {
                camera.close();
                camera = null;
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (server != null) try {
                server.close();
            } catch (IOException ignored) {}
            frames.clear();
            latest = null;
            if (pending != null) {
                // A null message means a user stop, so a pending start is rejected with the cancel
                // text and the stopped event carries a null message.
                pending.reject(message == null ? "相机启动已取消" : message);
                pending = null;
            }
            // Clears `current` only if it still points to this capture.
            if (current == this) current = null;
            JSObject event = new JSObject();
            event.put("sessionId", token);
            event.put("message", message);
            notifyListeners("stopped", event);
        }
    }
}
