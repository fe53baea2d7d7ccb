/*
 * Exposes a Capacitor plugin that lets the web layer read the app's version, check an HTTPS update
 * manifest, download an APK into the cache, verify it and hand it to the system installer. Every
 * plugin method reports its outcome by dispatching a window CustomEvent through emit, tagged with
 * the caller's requestId, and resolves the PluginCall itself with no data. Network and file work
 * for checkUpdate, downloadUpdate and deleteUpdate runs on one shared single-thread executor, so
 * those jobs run one at a time in the order they were submitted. installUpdate reads only the file
 * that downloadUpdate renamed into place, so a successful download must come before it.
 */
package com.obrolio.aicoach;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 教练端原生插件：检查并下载更新包、通过 FileProvider 拉起安装。
 * 进度与结果通过 `window` 上的 CustomEvent 派发。
 */
@CapacitorPlugin(name = "CoachNative")
public class CoachNativePlugin extends Plugin {

    /**
     * Log tag for the warnings and errors this plugin writes.
     */
    private static final String TAG = "CoachNative";

    /**
     * Event names the web layer listens for on window; downloads and cache clearing share
     * EVENT_DOWNLOAD and are told apart by the detail's phase field.
     */
    private static final String EVENT_INFO = "coach-native-info";
    private static final String EVENT_UPDATE = "coach-native-update";
    private static final String EVENT_DOWNLOAD = "coach-native-download";
    private static final String EVENT_INSTALL = "coach-native-install";

    /** 更新清单下载总大小上限。 */
    private static final int MAX_MANIFEST_BYTES = 512 * 1024;

    /**
     * One worker thread runs checks, downloads and deletes, so a deleteUpdate submitted during a
     * download runs only after that download ends; handleOnDestroy shuts this pool down.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    /**
     * Returns the fixed path updates/obrolio-update.apk under the cache directory and creates the
     * directory if needed; a failed mkdirs is only logged, so the later write or read is what
     * fails.
     */
    private File apkFile() {
        File dir = new File(getContext().getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "无法创建升级缓存目录");
        }
        return new File(dir, "obrolio-update.apk");
    }

    /**
     * On API 28 and later the long version code is read; earlier releases only offer the int
     * versionCode field.
     */
    private long currentVersionCode() throws Exception {
        PackageInfo info = getContext().getPackageManager()
            .getPackageInfo(getContext().getPackageName(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * Returns an empty string if the package lookup throws; a null versionName comes back as the
     * text "null" because of String.valueOf.
     */
    private String currentVersionName() {
        try {
            return String.valueOf(getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean isHttps(String url) {
        try {
            URL u = new URL(url);
            return "https".equalsIgnoreCase(u.getProtocol()) && u.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 把网络/运行期异常转成可直接展示的中文提示。
     */
    private static String messageOf(Exception e) {
        // UnknownHostException and SocketTimeoutException both extend IOException, so they must be
        // tested before the general IOException branch or their own messages would never be
        // chosen.
        if (e instanceof UnknownHostException) {
            return "网络异常，无法连接更新服务器";
        }
        if (e instanceof SocketTimeoutException) {
            return "网络超时，请稍后重试";
        }
        if (e instanceof IOException) {
            return "网络异常，请检查网络连接";
        }
        // Other exceptions pass their message through unchanged, including the ones this class
        // throws with its own user-facing text; a null or blank message falls back to a generic
        // retry prompt.
        String message = e.getMessage();
        return message == null || message.trim().isEmpty() ? "升级失败，请稍后重试" : message;
    }

    /**
     * Sends detail to the WebView as a CustomEvent and adds requestId only when it is non-empty,
     * so the web side can match each event to the call that caused it.
     */
    private void emit(String eventName, JSONObject detail, String requestId) {
        try {
            if (requestId != null && !requestId.isEmpty()) {
                detail.put("requestId", requestId);
            }
        } catch (Exception ignored) {
        }
        // The detail is quoted as a JSON string, so listeners receive event.detail as a string
        // they must parse rather than as an object; both quote calls escape their values for a
        // JavaScript string literal.
        final String script =
            "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ",{detail:"
                + JSONObject.quote(detail.toString()) + "}))";
        try {
            // evaluateJavascript is posted to the UI thread because WebView methods must run there
            // and emit is called from the executor thread; if the bridge or WebView is gone, the
            // event is dropped without notice.
            getActivity().runOnUiThread(() -> {
                try {
                    if (getBridge() == null || getBridge().getWebView() == null) {
                        return;
                    }
                    getBridge().getWebView().evaluateJavascript(script, null);
                } catch (Exception e) {
                    Log.e(TAG, "evaluateJavascript 失败: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "事件派发失败: " + e.getMessage());
        }
    }

    /** 返回原生应用包名与当前版本。 */
    @PluginMethod
    public void getAppInfo(PluginCall call) {
        // Runs on the calling thread; if any lookup fails, the same object becomes an ok false
        // reply with a readable error.
        final String requestId = call.getString("requestId", "");
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            out.put("packageName", getContext().getPackageName());
            out.put("versionName", currentVersionName());
            out.put("versionCode", currentVersionCode());
            out.put("platform", "android");
        } catch (Exception e) {
            try {
                out.put("ok", false);
                out.put("error", messageOf(e));
            } catch (Exception ignored) {
            }
        }
        emit(EVENT_INFO, out, requestId);
        call.resolve();
    }

    /** 拉取并校验更新清单，主动派发 `coach-native-update` 事件。 */
    @PluginMethod
    public void checkUpdate(PluginCall call) {
        final String requestId = call.getString("requestId", "");
        final String manifestUrl = call.getString("url", "");
        // The call resolves at once with no data; the manifest result arrives only as a
        // coach-native-update event.
        call.resolve();
        pool.execute(() -> {
            JSONObject out = new JSONObject();
            try {
                JSONObject manifest = fetchManifest(manifestUrl);
                long currentVersionCode = currentVersionCode();
                // Missing or non-numeric fields fall back to defaults, so a manifest without
                // versionCode yields 0 and is rejected just below.
                int versionCode = manifest.optInt("versionCode", 0);
                int minVersionCode = manifest.optInt("minVersionCode", 0);
                String apkUrl = manifest.optString("apkUrl", "");
                // The hash is lowercased so the hex pattern below accepts a manifest written in
                // uppercase.
                String apkSha256 = manifest.optString("apkSha256", "").toLowerCase(java.util.Locale.ROOT);
                if (versionCode <= 0) {
                    throw new Exception("更新清单格式不正确");
                }
                if (!isHttps(apkUrl)) {
                    throw new Exception("更新清单中的安装包地址无效");
                }
                // A SHA-256 value must be exactly 64 lowercase hex characters, the same form hex
                // produces from a 32-byte digest.
                if (!apkSha256.matches("[a-f0-9]{64}")) {
                    throw new Exception("更新清单中的校验值无效");
                }
                out.put("ok", true);
                // Example: installed code 10, manifest versionCode 12 and minVersionCode 11 give
                // updateAvailable true and required true; with minVersionCode 10 the update is
                // offered but not required.
                out.put("updateAvailable", versionCode > currentVersionCode);
                out.put("required", versionCode > currentVersionCode && currentVersionCode < minVersionCode);
                out.put("currentVersionCode", currentVersionCode);
                out.put("currentVersionName", currentVersionName());
                JSONObject latest = new JSONObject();
                latest.put("versionCode", versionCode);
                latest.put("versionName", manifest.optString("versionName", ""));
                latest.put("apkUrl", apkUrl);
                latest.put("apkSha256", apkSha256);
                latest.put("apkSize", manifest.optLong("apkSize", 0));
                latest.put("notes", manifest.optString("notes", ""));
                latest.put("publishedAt", manifest.optString("publishedAt", ""));
                latest.put("minVersionCode", minVersionCode);
                out.put("latest", latest);
            } catch (Exception e) {
                // Drops any fields put before the failure, so an error reply never mixes partial
                // manifest data with ok false.
                out = new JSONObject();
                try {
                    out.put("ok", false);
                    out.put("error", messageOf(e));
                } catch (Exception ignored) {
                }
            }
            emit(EVENT_UPDATE, out, requestId);
        });
    }

    /**
     * Downloads and parses the manifest JSON and refuses non-HTTPS addresses, non-2xx statuses and
     * bodies over MAX_MANIFEST_BYTES (524,288 bytes).
     */
    private JSONObject fetchManifest(String manifestUrl) throws Exception {
        if (!isHttps(manifestUrl)) {
            throw new Exception("更新清单地址必须是 HTTPS");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(manifestUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(true);
        try {
            // getResponseCode sends the request and follows any redirects, so getURL afterwards
            // gives the final address whose protocol is checked.
            int code = conn.getResponseCode();
            if (!"https".equalsIgnoreCase(conn.getURL().getProtocol())) {
                throw new Exception("更新清单必须使用 HTTPS");
            }
            if (code < 200 || code >= 300) {
                throw new Exception("更新清单不可用（HTTP " + code + "）");
            }
            // The declared length is only a first check; it is -1 when the server sends none, so
            // the loop below also counts bytes as they arrive.
            if (conn.getContentLengthLong() > MAX_MANIFEST_BYTES) {
                throw new Exception("更新清单过大");
            }
            try (java.io.InputStream in = new BufferedInputStream(conn.getInputStream());
                 java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                int total = 0;
                // The loop stops at end of stream (-1), and the running total aborts as soon as it
                // passes the limit, before that chunk is kept.
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    if (total > MAX_MANIFEST_BYTES) {
                        throw new Exception("更新清单过大");
                    }
                    bytes.write(buffer, 0, read);
                }
                // The bytes are decoded as UTF-8 and parsed; invalid JSON throws and becomes an
                // error event in checkUpdate.
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally {
            conn.disconnect();
        }
    }

    /** 下载 APK 并校验 SHA-256，主动派发 `coach-native-download` 进度与结果事件。 */
    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        final String requestId = call.getString("requestId", "");
        final String apkUrl = call.getString("url", "");
        // Lowercased so it can be compared directly with the lowercase hex digest computed below.
        final String expectedSha = call.getString("sha256", "").toLowerCase(java.util.Locale.ROOT);
        // Resolves at once; progress, completion and failure are reported only through
        // coach-native-download events.
        call.resolve();
        pool.execute(() -> {
            File file = apkFile();
            // Data is streamed into a .part sibling and renamed to the final name only after the
            // length and hash checks pass, so installUpdate never finds a partial or unverified
            // file.
            File part = new File(file.getParentFile(), file.getName() + ".part");
            HttpURLConnection conn = null;
            try {
                if (!isHttps(apkUrl)) {
                    throw new Exception("安装包地址必须是 HTTPS");
                }
                if (!expectedSha.matches("[a-f0-9]{64}")) {
                    throw new Exception("安装包校验值无效");
                }
                conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                int code = conn.getResponseCode();
                if (!"https".equalsIgnoreCase(conn.getURL().getProtocol())) {
                    throw new Exception("安装包必须使用 HTTPS");
                }
                if (code < 200 || code >= 300) {
                    throw new Exception("安装包下载失败（HTTP " + code + "）");
                }
                // This is -1 when the server declares no length; then the progress percent stays 0
                // and the completeness check only requires a non-empty body.
                long total = conn.getContentLengthLong();
                // Any exception from ApkDownloadGuard here aborts the download before the body is
                // read.
                ApkDownloadGuard.checkDeclared(total);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long received = 0;
                long lastTick = 0;
                int lastPercent = -1;
                try (java.io.InputStream in = new BufferedInputStream(conn.getInputStream());
                     java.io.FileOutputStream out = new java.io.FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        // An interrupt, such as the one from pool.shutdownNow, ends the loop with
                        // an IOException; the catch turns it into an error event after deleting
                        // the .part file.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("下载已取消");
                        }
                        // The value writeChunk returns becomes the running byte count used for
                        // progress and the completeness check.
                        received = ApkDownloadGuard.writeChunk(out, buffer, read, received);
                        // The hash takes the same bytes in the same order, so the file needs no
                        // second pass.
                        digest.update(buffer, 0, read);
                        // Example: 5,242,880 bytes received of 10,485,760 gives 50; the
                        // multiplication uses long arithmetic, so large sizes do not overflow.
                        int percent = total > 0 ? (int) (received * 100 / total) : 0;
                        long now = System.currentTimeMillis();
                        // 节流：百分比变化且距上次上报超过 120ms，或已满 100%
                        if (percent != lastPercent && (now - lastTick > 120 || percent >= 100)) {
                            JSONObject tick = new JSONObject();
                            tick.put("phase", "progress");
                            tick.put("ok", true);
                            tick.put("received", received);
                            tick.put("total", total);
                            tick.put("percent", percent);
                            emit(EVENT_DOWNLOAD, tick, requestId);
                            lastPercent = percent;
                            lastTick = now;
                        }
                    }
                }
                // Example: with total 10,000 and 9,000 received, the download is rejected; with
                // total -1, any non-empty body passes this check and relies on the hash.
                if (received == 0 || (total >= 0 && received != total)) {
                    throw new Exception("安装包下载不完整，请重新下载");
                }
                // An exact comparison works because both sides are lowercase hex.
                String actual = hex(digest.digest());
                if (!actual.equals(expectedSha)) {
                    throw new Exception("安装包校验失败，请重新下载");
                }
                // The old APK is removed first so the rename has a free target.
                if (file.exists() && !file.delete()) {
                    throw new Exception("无法覆盖旧安装包");
                }
                if (!part.renameTo(file)) {
                    throw new Exception("无法保存安装包");
                }
                JSONObject done = new JSONObject();
                done.put("phase", "done");
                done.put("ok", true);
                done.put("file", file.getAbsolutePath());
                done.put("sha256", actual);
                done.put("received", received);
                done.put("total", total);
                done.put("percent", 100);
                emit(EVENT_DOWNLOAD, done, requestId);
            } catch (Exception e) {
                // The partial file is removed on every failure, including a hash mismatch and
                // cancellation.
                part.delete();
                JSONObject err = new JSONObject();
                try {
                    err.put("phase", "error");
                    err.put("ok", false);
                    err.put("error", messageOf(e));
                } catch (Exception ignored) {
                }
                emit(EVENT_DOWNLOAD, err, requestId);
            } finally {
                // The connection is released whether the download succeeded, failed or was
                // cancelled.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Formats each byte as two lowercase hex digits; Formatter treats a negative byte as unsigned,
     * so -1 becomes "ff", and a 32-byte SHA-256 digest yields 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(java.util.Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * 拉起系统安装界面：在 UI 线程复核安装包并启动安装意图，
     * 结果由 `coach-native-install` 事件派发。
     */
    @PluginMethod
    public void installUpdate(PluginCall call) {
        final String requestId = call.getString("requestId", "");
        // Always reads the fixed cache path that downloadUpdate writes, never a path taken from
        // the call.
        final File file = apkFile();
        // The checks, the hashing and startActivity all run on the UI thread, and the call is
        // resolved there after the install event is emitted.
        getActivity().runOnUiThread(() -> {
            JSONObject out = new JSONObject();
            try {
                if (!file.exists()) {
                    throw new Exception("安装包不存在，请先下载");
                }
                // Parses the APK's manifest to confirm it belongs to this package before handing
                // it to the installer.
                PackageInfo archive = getContext().getPackageManager()
                    .getPackageArchiveInfo(file.getAbsolutePath(), 0);
                if (archive == null || !getContext().getPackageName().equals(archive.packageName)) {
                    throw new Exception("安装包与当前应用不匹配，请重新下载");
                }
                long archiveVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? archive.getLongVersionCode() : archive.versionCode;
                // versionCode is optional, and 0 skips the exact match, but the archive must still
                // be newer than the installed code; example: installed 10, archive 12, requested
                // 12 passes, and requested 11 fails.
                int requestedVersionCode = call.getInt("versionCode", 0);
                if (archiveVersionCode <= currentVersionCode()
                        || (requestedVersionCode > 0 && archiveVersionCode != requestedVersionCode)) {
                    throw new Exception("安装包版本不匹配，请重新检查更新");
                }
                // The hash is checked again only when one is supplied; the comparison ignores
                // case, so uppercase input is accepted here.
                String expectedSha = call.getString("sha256", "");
                if (!expectedSha.isEmpty()) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (java.io.InputStream input = new BufferedInputStream(
                            new java.io.FileInputStream(file))) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            digest.update(buffer, 0, read);
                        }
                    }
                    if (!hex(digest.digest()).equalsIgnoreCase(expectedSha)) {
                        throw new Exception("安装包校验失败，请重新下载");
                    }
                }
                // From Android 8.0 the app needs the user's per-app permission to request
                // installs; without it the event reports needsPermission, the settings page opens
                // and the method returns without starting the installer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !getContext().getPackageManager().canRequestPackageInstalls()) {
                    out.put("ok", false);
                    out.put("needsPermission", true);
                    out.put("error", "请在系统设置中允许安装未知来源应用");
                    emit(EVENT_INSTALL, out, requestId);
                    openUnknownSourcesSettings();
                    call.resolve();
                    return;
                }
                // The authority must match a FileProvider declared for this package; a content URI
                // is used instead of a file path so the installer can read a file in private cache
                // storage.
                Uri uri = FileProvider.getUriForFile(
                    getContext(), getContext().getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // READ 授予安装器读取该 URI 的权限。
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                // installing true means only that the installer was launched, not that
                // installation finished.
                out.put("ok", true);
                out.put("installing", true);
                emit(EVENT_INSTALL, out, requestId);
            } catch (Exception e) {
                try {
                    out.put("ok", false);
                    out.put("error", messageOf(e));
                } catch (Exception ignored) {
                }
                emit(EVENT_INSTALL, out, requestId);
            }
            call.resolve();
        });
    }

    /** 清理升级缓存（安装包及未完成的 .part 文件），结果由 `coach-native-download` 事件派发。 */
    @PluginMethod
    public void deleteUpdate(PluginCall call) {
        // Runs on the same serial executor, so it waits for any download already running.
        final String requestId = call.getString("requestId", "");
        pool.execute(() -> {
            JSONObject out = new JSONObject();
            try {
                File file = apkFile();
                File part = new File(file.getParentFile(), file.getName() + ".part");
                // Measured before deletion; File.length returns 0 for a missing file, and the
                // .part file's size is not counted.
                long removed = file.length();
                if (file.exists() && !file.delete()) {
                    throw new Exception("无法删除旧安装包，请重试");
                }
                if (part.exists() && !part.delete()) {
                    throw new Exception("无法删除未完成的安装包，请重试");
                }
                // Reported with phase cleared on the download event, so the listener that tracks
                // downloads learns that the cache was emptied.
                out.put("phase", "cleared");
                out.put("ok", true);
                out.put("removed", removed);
            } catch (Exception e) {
                try {
                    out.put("phase", "error");
                    out.put("ok", false);
                    out.put("error", messageOf(e));
                } catch (Exception ignored) {
                }
            }
            emit(EVENT_DOWNLOAD, out, requestId);
        });
        call.resolve();
    }

    /**
     * 打开本应用的“安装未知来源”权限页（旧系统为应用详情页），
     * 并派发当前是否仍需授权。
     */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        final String requestId = call.getString("requestId", "");
        // Starting the settings activity returns at once, so needsPermission below shows the
        // permission as it was before the user acts on that page.
        openUnknownSourcesSettings();
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            // Always false before Android 8.0, which has no per-app install permission.
            out.put("needsPermission", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getContext().getPackageManager().canRequestPackageInstalls());
        } catch (Exception e) {
            try {
                out.put("ok", false);
                out.put("error", messageOf(e));
            } catch (Exception ignored) {
            }
        }
        emit(EVENT_INSTALL, out, requestId);
        call.resolve();
    }

    /**
     * Opens the per-app unknown-sources page on Android 8.0 and later, or the app details page
     * before that; failures are only logged, so callers carry on either way.
     */
    private void openUnknownSourcesSettings() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
                );
            } else {
                intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())
                );
            }
            // NEW_TASK allows the activity to start from a context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "无法打开安装权限设置: " + e.getMessage());
        }
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts the running job, which the download loop checks for, and discards
        // any queued checks or deletes, so their events are never emitted.
        pool.shutdownNow();
        super.handleOnDestroy();
    }
}
