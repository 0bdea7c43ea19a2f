/*
 * Runs UpdateActivity against a local HTTP server: a subclass reroutes every request to the
 * loopback host on the server's port, and each test publishes a release manifest into a map from
 * path to bytes. The activity's background work is awaited by pumping the main looper until the
 * status text changes. A real archive with versionCode 6 is built once with aapt, and the
 * installed package is given a fixed signer. archiveSignedBy fakes what the package manager
 * reports for the downloaded file, so the digest, size, version and signer checks can each be made
 * to fail. The screen is read by child position.
 */
package com.meltadex.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  private static final String PACKAGE = "com.meltadex.platform";
  private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3});

  /** UpdateActivity with the release server's paths sent to the local server. */
  public static class LocalUpdateActivity extends UpdateActivity {
    /**
     * Static because Robolectric, not the test, constructs the activity; serve() sets it before
     * any activity starts.
     */
    static int port;
    @Override protected HttpURLConnection createConnection(URL url) throws Exception {
      // Keeps only the path and query of the requested URL and sends them over plain http to the
      // local server, so the https release URLs still reach the served map.
      return (HttpURLConnection) new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
    }
  }

  /**
   * Maps a path to its body; a path missing from the map gets a 404.
   */
  private final Map<String, byte[]> served = new HashMap<>();
  private HttpServer server;
  private static byte[] apkBytes;
  private static File archive;
  private UpdateActivity activity;
  private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

  @Before public void serve() throws Exception {
    // Port 0 lets the system pick a free port, which is read back below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = served.get(exchange.getRequestURI().getPath());
      // A length of -1 tells HttpServer that no body follows, which is what the 404 needs.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
    });
    server.start();
    LocalUpdateActivity.port = server.getAddress().getPort();
    served.put("/downloads/app.apk", apkBytes);
    SigningInfo installed = new SigningInfo();
    shadowOf(installed).setSignatures(new Signature[] {SIGNER});
    // Gives the installed package the same signer as the good archive, so a signer match is
    // possible.
    packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = installed;
  }

  /** The newer release, built once: a real archive of this package with versionCode 6. */
  @BeforeClass public static void buildRelease() throws Exception {
    File dir = Files.createTempDirectory("release").toFile();
    File manifest = new File(dir, "AndroidManifest.xml");
    Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
        + PACKAGE + "\" android:versionCode=\"6\" android:versionName=\"0.1.5\" />");
    archive = new File(dir, "app.apk");
    // Needs aapt on the path and the framework resource archive at this location; a non-zero exit
    // fails the whole class before any test runs.
    Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", archive.getPath()).inheritIO().start();
    assertEquals(0, aapt.waitFor());
    apkBytes = Files.readAllBytes(archive.toPath());
  }

  @After public void stop() { server.stop(0); }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    // b & 255 makes each byte unsigned before formatting, so a byte of -1 prints as ff; the result
    // is lowercase hex.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 255));
    return hex.toString();
  }

  private JSONObject release() throws Exception {
    // A manifest that passes every rule: schema 1, this package, version 6 with its name, the
    // exact size and digest of apkBytes, and a download path under /downloads/ on the update host.
    // Tests break one field at a time with put.
    return new JSONObject().put("schemaVersion", 1).put("available", true).put("applicationId", PACKAGE)
        .put("versionCode", 6).put("versionName", "0.1.5").put("size", apkBytes.length)
        .put("sha256", sha256(apkBytes)).put("url", "https://updates.example/downloads/app.apk");
  }

  private void publish(JSONObject release) { served.put("/install/release.json", release.toString().getBytes(StandardCharsets.UTF_8)); }

  /** The archive as the package manager reads it at the download's paths, signed by signer. */
  private void archiveSignedBy(Signature signer, long versionCode) throws Exception {
    // Starts from the real archive's parsed info, then overrides only the signer and the version.
    PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(archive.getPath(), 0);
    info.signingInfo = new SigningInfo();
    shadowOf(info.signingInfo).setSignatures(new Signature[] {signer});
    info.setLongVersionCode(versionCode);
    // Registered both at the final path and at its .part sibling, so either path reads the same
    // faked info.
    packages.setPackageArchiveInfo(apk().getPath(), info);
    packages.setPackageArchiveInfo(apk().getPath() + ".part", info);
  }

  private File apk() throws Exception {
    // Reflection reads the activity's private apk field, the file that a finished download leaves
    // behind.
    Field field = UpdateActivity.class.getDeclaredField("apk");
    field.setAccessible(true);
    return (File) field.get(activity);
  }

  /**
   * The activity's single layout holds the status text at child 1 and the action button at child
   * 3; backClosesTheUpdater taps child 4.
   */
  private LinearLayout screen() { return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
  private String status() { return ((TextView) screen().getChildAt(1)).getText().toString(); }
  private Button action() { return (Button) screen().getChildAt(3); }

  private static String string(int id) { return RuntimeEnvironment.getApplication().getString(id); }

  /** Runs the main looper until the worker's result replaces the status text. */
  private String await(int busy) throws Exception {
    String waiting = string(busy);
    // Gives up after 1000 rounds of at least 10 ms each, about ten seconds, and then returns
    // whatever the status shows.
    for (int i = 0; i < 1000 && status().equals(waiting); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return status();
  }

  private String start() throws Exception {
    // Each call builds a new activity, so one test can check several manifests in turn.
    activity = Robolectric.buildActivity(LocalUpdateActivity.class).setup().get();
    return await(R.string.checking_update);
  }

  private String download() throws Exception {
    action().performClick();
    return await(R.string.downloading_update);
  }

  private void assertNothingLeft() throws Exception {
    // Passes when the download folder is missing or empty, so neither the rejected file nor a
    // partial copy was left behind.
    File[] left = apk().getParentFile().listFiles();
    assertTrue(left == null || left.length == 0);
  }

  @Test public void checkOffersANewerVersionWithItsSize() throws Exception {
    publish(release());
    // Whole KB by integer division; for example, 2500 bytes is shown as 2 KB.
    assertEquals("Versi 0.1.5 tersedia (" + apkBytes.length / 1024 + " KB).", start());
    assertEquals(string(R.string.download_button), action().getText().toString());
    assertTrue(action().isEnabled());
  }

  @Test public void downloadVerifiesTheArchiveAndOffersInstall() throws Exception {
    publish(release());
    start();
    archiveSignedBy(SIGNER, 6);
    assertEquals(string(R.string.ready_to_install), download());
    assertTrue(apk().isFile());
    assertFalse(new File(apk().getPath() + ".part").exists());
    assertEquals(string(R.string.install_button), action().getText().toString());
  }

  /**
   * The first tap without install permission opens this package's unknown-sources settings. Once
   * installs are allowed, the file goes out as a readable content URI from the package's updates
   * authority. A signer change after download makes the next install tap fail.
   */
  @Test public void installAsksForThePermissionThenHandsTheFileToTheInstaller() throws Exception {
    publish(release());
    start();
    archiveSignedBy(SIGNER, 6);
    download();
    action().performClick();
    assertEquals(string(R.string.allow_install), status());
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + PACKAGE, settings.getDataString());
    packages.setCanRequestPackageInstalls(true);
    action().performClick();
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("content", install.getData().getScheme());
    assertEquals(PACKAGE + ".updates", install.getData().getAuthority());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    archiveSignedBy(new Signature(new byte[] {9}), 6);
    action().performClick();
    assertEquals(string(R.string.install_failed), status());
  }

  @Test public void backClosesTheUpdater() throws Exception {
    publish(release());
    start();
    screen().getChildAt(4).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test public void checkReportsNoUpdateLatestAndFailure() throws Exception {
    publish(new JSONObject().put("schemaVersion", 1).put("available", false));
    assertEquals(string(R.string.no_apk_update), start());
    // Version 5 is not newer than the installed app, so it is reported as the latest.
    publish(release().put("versionCode", 5));
    assertEquals(string(R.string.already_latest), start());
    // Trailing spaces keep the JSON valid but make the body exceed 64 KB, and the check still
    // fails.
    served.put("/install/release.json", (release() + " ".repeat(64 * 1024)).getBytes(StandardCharsets.UTF_8));
    assertEquals(string(R.string.check_failed), start());
    // With nothing served, the manifest request gets a 404.
    served.clear();
    assertEquals(string(R.string.check_failed), start());
    assertEquals(string(R.string.retry_button), action().getText().toString());
  }

  @Test public void downloadRejectsAWrongDigestSizeVersionOrSigner() throws Exception {
    // Each row breaks one check: a wrong digest, a size off by one byte, a reported version of 5,
    // or a foreign signer. Every one must end in a failed download with no file left.
    Object[][] cases = {
        {release().put("sha256", sha256(new byte[1])), SIGNER, 6L},
        {release().put("size", apkBytes.length + 1), SIGNER, 6L},
        {release(), SIGNER, 5L},
        {release(), new Signature(new byte[] {9}), 6L},
    };
    for (Object[] c : cases) {
      publish((JSONObject) c[0]);
      start();
      archiveSignedBy((Signature) c[1], (Long) c[2]);
      assertEquals(string(R.string.download_failed), download());
      assertNothingLeft();
    }
  }

  /**
   * parse takes the JSON text, the allowed update base, the package name and the size limit. Each
   * bad pair replaces one field of a valid manifest and must throw IllegalArgumentException, for
   * example a versionCode one past the int maximum, a size one byte over 1 << 20, an uppercase
   * digest, or a version name that is blank or 65 characters long.
   */
  @Test public void releaseManifestRules() throws Exception {
    String base = "https://updates.example";
    // A manifest that says no update is available needs no other fields.
    assertFalse(ReleaseManifest.parse("{\"schemaVersion\":1,\"available\":false}", base, PACKAGE, 100).available);
    Object[][] bad = {
        {"schemaVersion", 2}, {"available", "true"}, {"applicationId", "com.other"},
        {"versionCode", 5.5}, {"versionCode", 0}, {"versionCode", 1L + Integer.MAX_VALUE}, {"size", (1 << 20) + 1},
        {"url", "http://updates.example/downloads/app.apk"}, {"url", "https://other.example/downloads/app.apk"},
        {"url", "https://updates.example:8443/downloads/app.apk"}, {"url", "https://u@updates.example/downloads/app.apk"},
        {"url", "https://updates.example/downloads/app.apk?x=1"}, {"url", "https://updates.example/files/app.apk"},
        {"sha256", sha256(apkBytes).toUpperCase()}, {"versionName", " "}, {"versionName", "v".repeat(65)},
    };
    for (Object[] field : bad) {
      try {
        ReleaseManifest.parse(release().put((String) field[0], field[1]).toString(), base, PACKAGE, 1 << 20);
        fail(field[0] + "=" + field[1]);
      } catch (IllegalArgumentException expected) {
        // rejected, as it should be
      }
    }
  }
}
