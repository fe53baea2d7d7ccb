package com.obrolio.aicoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoachNativePluginTest extends BridgeHarness {
  /**
   * Kept in a static field so that keytool runs once per JVM, not once per test.
   */
  private static SSLContext tls;
  private HttpsServer server;
  /** What the update server serves, by path; one under "short:" + path is cut short. */
  private final Map<String, byte[]> served = new ConcurrentHashMap<>();

  /** A self-signed certificate for 127.0.0.1, made once, that the app's connections trust. */
  private static SSLContext tls() throws Exception {
    if (tls != null) return tls;
    File store = File.createTempFile("update-server", ".p12");
    // createTempFile leaves an empty file, which keytool would try to open as a keystore. Deleting
    // it keeps only the unique name.
    store.delete();
    // The IP subject alternative name lets hostname checks pass for 127.0.0.1. The certificate is
    // valid for two days.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
      "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
      "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
      "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
    keyManagers.init(keys, "changeit".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    // Trusting the same keystore that holds the key makes the self-signed certificate its own
    // trusted root.
    trust.init(keys);
    tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    return tls;
  }

  @Before
  public void startUpdateServer() throws Exception {
    HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls()));
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = served.get(path);
      // A "short:" entry wins when both keys exist for a path, so the cut body is served.
      byte[] cut = served.get("short:" + path);
      if (body == null && cut == null) {
        // A length of -1 means no body is sent.
        exchange.sendResponseHeaders(404, -1);
      } else if (cut != null) {
        // Declares twice what it sends, then drops the connection.
        exchange.sendResponseHeaders(200, cut.length * 2L);
        exchange.getResponseBody().write(cut);
        exchange.getResponseBody().flush();
        // Throwing here skips exchange.close below, and the server drops the connection. The
        // client therefore sees fewer bytes than were declared.
        throw new java.io.IOException("body cut short");
      } else {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopUpdateServer() {
    server.stop(0);
  }

  private String url(String path) {
    return "https://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Lowercase hex with two digits per byte, 64 characters in all.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private File apk() {
    // The location the plugin downloads to. Tests also write archives here directly.
    return new File(activity.getCacheDir(), "updates/obrolio-update.apk");
  }

  private static byte[] archive(String name) throws Exception {
    // Archives are named by package and version code.
    return Files.readAllBytes(Paths.get("target/test-apks", name + ".apk"));
  }

  private JSONObject checkUpdate(JSONObject manifest) throws Exception {
    // Each call replaces the manifest served at this same path.
    served.put("/manifest.json", manifest.toString().getBytes("UTF-8"));
    post("CoachNative", "checkUpdate", new JSONObject().put("url", url("/manifest.json")));
    return event("coach-native-update");
  }

  private JSONObject manifest(int versionCode, int minVersionCode) throws Exception {
    // The app reports 15008, so versionCode and minVersionCode are judged against that. The hash
    // and size of a single zero byte keep those fields well formed.
    return new JSONObject().put("versionCode", versionCode).put("minVersionCode", minVersionCode)
      .put("versionName", "1.5.9").put("apkUrl", url("/app.apk")).put("apkSha256", sha256(new byte[1]))
      .put("apkSize", 1);
  }

  private JSONObject download(String path, String sha256) throws Exception {
    post("CoachNative", "downloadUpdate", new JSONObject().put("url", url(path)).put("sha256", sha256));
    JSONObject event = event("coach-native-download");
    // Progress events are skipped, each of which must carry a positive byte count. The first event
    // of any other phase is returned.
    while ("progress".equals(event.getString("phase"))) {
      assertTrue(event.getLong("received") > 0);
      event = event("coach-native-download");
    }
    return event;
  }

  private JSONObject install(JSONObject options) throws Exception {
    post("CoachNative", "installUpdate", options);
    return event("coach-native-install");
  }

  @Test
  public void getAppInfoReportsThePackageAndVersion() throws Exception {
    post("CoachNative", "getAppInfo", new JSONObject().put("requestId", "r1"));
    JSONObject info = event("coach-native-info");
    assertEquals("com.obrolio.aicoach", info.getString("packageName"));
    assertEquals("1.5.8", info.getString("versionName"));
    assertEquals(15008, info.getLong("versionCode"));
    assertEquals("android", info.getString("platform"));
    assertEquals("r1", info.getString("requestId"));
  }

  /**
   * The running version is 15008. 15010 with a minimum of 15009 is available and required, since
   * 15008 is below the minimum. 15010 with a minimum of 15008 is available but optional. 15008
   * with a minimum of 16000 offers nothing and requires nothing, because no newer version exists.
   */
  @Test
  public void checkUpdateFollowsTheVersionRules() throws Exception {
    JSONObject result = checkUpdate(manifest(15010, 15009));
    assertTrue(result.getBoolean("updateAvailable"));
    assertTrue(result.getBoolean("required"));
    assertEquals(15010, result.getJSONObject("latest").getInt("versionCode"));

    result = checkUpdate(manifest(15010, 15008));
    assertTrue(result.getBoolean("updateAvailable"));
    assertFalse(result.getBoolean("required"));

    result = checkUpdate(manifest(15008, 16000));
    assertFalse(result.getBoolean("updateAvailable"));
    assertFalse(result.getBoolean("required"));
  }

  @Test
  public void checkUpdateRefusesPlainHttpAndBadManifests() throws Exception {
    // A plain http address is refused with a message in the update event's error field.
    post("CoachNative", "checkUpdate", new JSONObject().put("url", "http://127.0.0.1:1/m.json"));
    assertEquals("更新清单地址必须是 HTTPS",
      event("coach-native-update").getString("error"));
    // "abc" is not a valid SHA-256 hex string, so ok is false.
    JSONObject result = checkUpdate(manifest(15010, 0).put("apkSha256", "abc"));
    assertFalse(result.getBoolean("ok"));
    assertEquals("更新清单中的校验值无效",
      result.getString("error"));
    // A version code of 0 makes the manifest malformed. An http apkUrl is refused as an invalid
    // package address.
    result = checkUpdate(manifest(0, 0));
    assertEquals("更新清单格式不正确", result.getString("error"));
    result = checkUpdate(manifest(15010, 0).put("apkUrl", "http://127.0.0.1/app.apk"));
    assertEquals("更新清单中的安装包地址无效",
      result.getString("error"));
  }

  /**
   * The hash is given in upper case and is still accepted. installUpdate compares an optional
   * expected versionCode and sha256 against the downloaded 15009 archive. It does this before
   * asking for the install permission or opening the installer through the app's FileProvider.
   * deleteUpdate reports the removed byte count as a "cleared" download event.
   */
  @Test
  public void downloadInstallAndCleanupOfAnUpdate() throws Exception {
    byte[] update = archive("com.obrolio.aicoach-15009");
    served.put("/app.apk", update);
    JSONObject done = download("/app.apk", sha256(update).toUpperCase());
    assertEquals("done", done.getString("phase"));
    assertEquals(update.length, done.getLong("received"));
    assertEquals(sha256(update), sha256(Files.readAllBytes(apk().toPath())));

    assertEquals("安装包版本不匹配，请重新检查更新",
      install(new JSONObject().put("versionCode", 15010)).getString("error"));
    assertEquals("安装包校验失败，请重新下载",
      install(new JSONObject().put("sha256", sha256(new byte[1]))).getString("error"));

    // Installs are not allowed yet: the app asks for the permission.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    JSONObject asked = install(new JSONObject().put("sha256", sha256(update)));
    assertTrue(asked.getBoolean("needsPermission"));
    // The settings screen is started from the application context, while the installer below is
    // started from the activity.
    Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    JSONObject installing = install(new JSONObject().put("versionCode", 15009));
    assertTrue(installing.toString(), installing.getBoolean("installing"));
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("com.obrolio.aicoach.fileprovider", installer.getData().getAuthority());
    assertEquals("application/vnd.android.package-archive", installer.getType());

    post("CoachNative", "deleteUpdate", new JSONObject());
    JSONObject cleared = event("coach-native-download");
    assertEquals("cleared", cleared.getString("phase"));
    assertEquals(update.length, cleared.getLong("removed"));
    assertFalse(apk().exists());
  }

  /**
   * A wrong hash, a body cut at half its declared length, and a malformed hash each end in the
   * "error" phase. In every case, neither the archive nor its ".part" file remains on disk.
   */
  @Test
  public void downloadKeepsNoFileForABadHashOrAShortBody() throws Exception {
    byte[] update = archive("com.obrolio.aicoach-15009");
    served.put("/app.apk", update);
    assertEquals("error", download("/app.apk", sha256(new byte[1])).getString("phase"));
    served.put("short:/cut.apk", update);
    assertEquals("error", download("/cut.apk", sha256(update)).getString("phase"));
    assertEquals("error", download("/app.apk", "not-a-hash").getString("phase"));
    assertFalse(apk().exists());
    assertFalse(new File(apk().getPath() + ".part").exists());
  }

  // Robolectric reads an archive's manifest once per path, so each test places one archive.
  @Test
  public void installRefusesAMissingOrOlderArchive() throws Exception {
    // With no archive present, the install reports it missing. An archive with version code 15007,
    // older than the running 15008, is refused as a version mismatch.
    assertEquals("安装包不存在，请先下载",
      install(new JSONObject()).getString("error"));
    apk().getParentFile().mkdirs();
    Files.write(apk().toPath(), archive("com.obrolio.aicoach-15007"));
    assertEquals("安装包版本不匹配，请重新检查更新",
      install(new JSONObject()).getString("error"));
  }

  @Test
  public void installRefusesAnotherAppsArchive() throws Exception {
    apk().getParentFile().mkdirs();
    // This archive belongs to com.example.other, so it is refused with the package-mismatch
    // message.
    Files.write(apk().toPath(), archive("com.example.other-15009"));
    assertEquals("安装包与当前应用不匹配，请重新下载",
      install(new JSONObject()).getString("error"));
  }

  /**
   * While installs are not allowed, openInstallSettings opens the unknown-sources page for this
   * package and reports needsPermission true. Once installs are allowed, it reports false.
   */
  @Test
  public void openInstallSettingsOpensThisAppsUnknownSourcesPage() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    post("CoachNative", "openInstallSettings", new JSONObject());
    assertTrue(event("coach-native-install").getBoolean("needsPermission"));
    Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.obrolio.aicoach", settings.getDataString());

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    post("CoachNative", "openInstallSettings", new JSONObject());
    assertFalse(event("coach-native-install").getBoolean("needsPermission"));
  }
}
