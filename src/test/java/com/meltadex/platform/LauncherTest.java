/*
 * Drives PlatformLauncherActivity under Robolectric by calling the WebViewClient and
 * WebChromeClient it installs directly, with hand-built requests, errors and permission prompts.
 * The launcher's decisions are then read back through shadows: started intents, toasts, loaded
 * URLs and view state. Each test gets a freshly set-up activity from the field initialisers.
 * game() and client() look the WebView up in the current window on every call, so after a
 * recreation they follow the new activity, provided the activity field is reassigned.
 */
package com.meltadex.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  /**
   * Has no trailing slash, so paths are appended as ORIGIN plus a path starting with a slash.
   */
  private static final String ORIGIN = "https://app-platform.example";

  /**
   * setup() runs create, start and resume, so the WebView and both its clients exist before any
   * test body runs.
   */
  private ActivityController<PlatformLauncherActivity> controller = Robolectric.buildActivity(PlatformLauncherActivity.class).setup();
  /**
   * Must be reassigned after controller.recreate(), because recreation yields a new activity
   * object.
   */
  private PlatformLauncherActivity activity = controller.get();

  /**
   * Searches the decor view on every call instead of caching, so it returns whichever WebView is
   * attached at that moment.
   */
  private WebView game() { return Start.find(activity.getWindow().getDecorView()); }
  private WebViewClient client() { return shadowOf(game()).getWebViewClient(); }
  /**
   * Pops the next intent the activity started, or null when none is queued; the tests rely on null
   * to prove that nothing was launched.
   */
  private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

  /** A request as the WebView hands it to its client. */
  private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method) {
    // Every request reports no redirect and null headers, so only the URL, frame, gesture and
    // method vary between tests.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /**
   * Simulates a main-frame GET navigation; true means the launcher took the link over itself,
   * false lets the WebView load it.
   */
  private boolean navigate(String url, boolean gesture) { return client().shouldOverrideUrlLoading(game(), request(url, true, gesture, "GET")); }
  /**
   * A null result leaves the fetch to the network; a non-null response means the launcher served
   * the page itself.
   */
  private WebResourceResponse fetch(String url, String method) { return client().shouldInterceptRequest(game(), request(url, true, false, method)); }

  /**
   * Gives the active network the internet capability; while this holds, a GET for the root is not
   * served from the bundle.
   */
  private static void online() {
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /**
   * Reports a connection error for the main-frame play page, which the launcher treats as having
   * gone offline.
   */
  private static void connectionFails(WebViewClient client, WebView view) {
    client.onReceivedError(view, request(ORIGIN + "/play/", true, false, "GET"), new WebResourceError() {
      public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
      public CharSequence getDescription() { return "offline"; }
    });
  }

  /**
   * Registers an activity in the given package as a handler for browsable https VIEW intents, so
   * it is found when the launcher looks for browsers. In these tests the first browser registered
   * is the one treated as the default.
   */
  private static void browser(String packageName) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    info.activityInfo.name = packageName + ".Browser";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.google.com")).addCategory(Intent.CATEGORY_BROWSABLE), info);
  }

  private static String text(WebResourceResponse response) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // try-with-resources closes the body stream even when copying fails.
    try (InputStream in = response.getData()) { in.transferTo(out); }
    return out.toString("UTF-8");
  }

  /**
   * A connection failure while online sets the offline flag. After recreate, the new activity must
   * show the same page and still serve the bundled root, proving that both survive recreation.
   */
  @Test public void recreationKeepsThePageAndTheOfflineFlag() {
    online();
    shadowOf(game()).pushEntryToHistory(ORIGIN + "/play/");
    connectionFails(client(), game());
    controller.recreate();
    activity = controller.get();
    assertEquals(ORIGIN + "/play/", game().getUrl());
    // Non-null proves that the offline flag survived: while online and not flagged, a GET for the
    // root returns null.
    assertNotNull(fetch(ORIGIN + "/", "GET"));
  }

  /**
   * Links on the origin load in place. https links to other hosts open in another app only after a
   * user gesture, and all other links are swallowed, with a toast when no app can handle them.
   */
  @Test public void linksStayOnTheOriginOrOpenOutsideWithAGesture() {
    assertFalse(navigate(ORIGIN + "/play/", false));
    assertTrue(navigate("https://news.example/a", true));
    Intent view = started();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://news.example/a", view.getDataString());
    assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    // Without a gesture the foreign link is still consumed, but nothing is started.
    assertTrue(navigate("https://news.example/b", false));
    // Plain http is refused even with a gesture; the null below shows that neither link started
    // anything.
    assertTrue(navigate("http://news.example/c", true));
    assertNull(started());
    // From here, started intents must resolve to an installed activity, so a mailto link with no
    // handler fails and the launcher shows its toast instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(navigate("mailto:help@app-platform.example", true));
    assertEquals("Tautan belum dapat dibuka.", ShadowToast.getTextOfLatestToast());

    // A one-element array lets the anonymous handler record that cancel was called.
    SslErrorHandler[] cancelled = {null};
    // An untrusted certificate must be cancelled even on the platform origin itself.
    client().onReceivedSslError(game(), new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = this; }
    }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, ORIGIN + "/"));
    assertNotNull(cancelled[0]);
    boolean[] denied = {false};
    // A camera request from the origin's own page must still be denied.
    shadowOf(game()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      public Uri getOrigin() { return Uri.parse(ORIGIN); }
      public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
      public void grant(String[] resources) {}
      public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }

  /**
   * With two browsers registered, the login page opens in the default one, not in Chrome, and the
   * encoded next query stays intact.
   */
  @Test public void appLoginOpensTheDefaultBrowser() {
    browser("org.default.browser");
    browser("com.android.chrome");
    assertTrue(navigate(ORIGIN + "/app-login/?next=%2Fplay%2F", false));
    Intent login = started();
    assertEquals(ORIGIN + "/app-login/?next=%2Fplay%2F", login.getDataString());
    assertEquals("org.default.browser", login.getPackage());
  }

  /**
   * With no browser at all, nothing starts and a toast appears. Once browsers are registered, the
   * system package and this app are skipped in favour of another browser, and when Chrome appears
   * it is chosen over any other browser.
   */
  @Test public void appLoginWithoutADefaultPrefersChromeThenAnotherBrowserNeverThisApp() {
    assertTrue(navigate(ORIGIN + "/app-login/", false));
    assertNull(started());
    assertEquals("Browser untuk login Google belum tersedia.", ShadowToast.getTextOfLatestToast());
    // Registered first, so it would resolve as the default, but the launcher must look past it.
    browser("android");
    browser("org.other.browser");
    // Registering this app as a browser must not make it a login target.
    browser(BuildConfig.APPLICATION_ID);
    navigate(ORIGIN + "/app-login/", false);
    assertEquals("org.other.browser", started().getPackage());
    browser("com.android.chrome");
    browser("org.last.browser");
    navigate(ORIGIN + "/app-login/", false);
    assertEquals("com.android.chrome", started().getPackage());
  }

  @Test public void updateLinkAndPlatformApkDownloadsOpenTheUpdater() {
    // The update scheme opens UpdateActivity only with a gesture; without one, the link is
    // consumed and nothing starts.
    assertTrue(navigate("nusantaraplatform://update", true));
    assertEquals(UpdateActivity.class.getName(), started().getComponent().getClassName());
    assertTrue(navigate("nusantaraplatform://update", false));
    assertNull(started());
    // An archive MIME type on an origin URL opens the updater; the trailing 10 is the content
    // length.
    shadowOf(game()).getDownloadListener().onDownloadStart(ORIGIN + "/downloads/app.apk", "", "", "application/vnd.android.package-archive", 10);
    assertEquals(UpdateActivity.class.getName(), started().getComponent().getClassName());
    // An archive from another host and a PDF from the origin must both start nothing, as the null
    // below confirms.
    shadowOf(game()).getDownloadListener().onDownloadStart("https://other.example/app.apk", "", "", "", 10);
    shadowOf(game()).getDownloadListener().onDownloadStart(ORIGIN + "/guide.pdf", "", "", "application/pdf", 10);
    assertNull(started());
  }

  /**
   * With no network set, bundled pages answer GETs and are marked no-store. Other methods, server
   * paths and files missing from the bundle go to the network. Going online stops the bundle until
   * a connection failure flips the launcher back.
   */
  @Test public void offlinePagesComeFromTheBundle() throws Exception {
    WebResourceResponse page = fetch(ORIGIN + "/", "GET");
    assertTrue(text(page).contains("<html"));
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    assertNull(fetch(ORIGIN + "/", "POST"));
    assertNull(fetch(ORIGIN + "/api/profile", "GET"));
    assertNull(fetch(ORIGIN + "/missing.js", "GET"));
    online();
    assertNull(fetch(ORIGIN + "/", "GET"));
    connectionFails(client(), game());
    // The reload of the play page is posted, so the main looper must run before the loaded URL is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ORIGIN + "/play/", shadowOf(game()).getLastLoadedUrl());
    assertNotNull(fetch(ORIGIN + "/", "GET"));
  }

  /**
   * A custom view hides the WebView. Showing a second one first dismisses the first through its
   * callback, and back closes the custom view before walking history. The activity finishes only
   * when no history is left.
   */
  @Test public void fullScreenViewsCloseOnBackAndBackWalksHistory() {
    WindowInsetsController bars = activity.getWindow().getInsetsController();
    // Zero means that no system bar is requested visible, so the launcher hides the bars at start.
    assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    WebChromeClient chrome = shadowOf(game()).getWebChromeClient();
    View video = new View(activity);
    int[] hidden = {0};
    WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;
    chrome.onShowCustomView(video, callback);
    assertEquals(View.GONE, game().getVisibility());
    chrome.onShowCustomView(new View(activity), callback);
    // Replacing the shown view called the earlier callback exactly once.
    assertEquals(1, hidden[0]);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertNull(video.getParent());
    assertEquals(View.VISIBLE, game().getVisibility());
    // Back hid the second view, which raised the counter to two.
    assertEquals(2, hidden[0]);
    chrome.onShowCustomView(video, callback);
    chrome.onHideCustomView();
    assertNull(video.getParent());

    shadowOf(game()).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(game()).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(game()).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
  }

  /**
   * After a crash the launcher destroys the dead WebView and shows a retry button. Retry loads the
   * live root, and the fetch afterwards shows that the offline flag set before the crash no longer
   * applies.
   */
  @Test public void rendererCrashShowsRetryThatReloadsTheLiveSite() {
    online();
    connectionFails(client(), game());
    WebView crashed = game();
    WebViewClient client = client();
    // Returning true tells WebView that the app handled the renderer's death, so the app process
    // is not killed.
    assertTrue(client.onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 0; }
    }));
    assertTrue(shadowOf(crashed).wasDestroyCalled());
    ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
    // Retry must be the first child of the content root's first child; this lookup depends on that
    // layout order.
    Button retry = (Button) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    assertEquals(activity.getString(R.string.retry_button), retry.getText().toString());
    retry.performClick();
    assertEquals(ORIGIN + "/", shadowOf(game()).getLastLoadedUrl());
    assertNull(fetch(ORIGIN + "/", "GET"));
  }

  /**
   * Pause and resume are forwarded to the WebView, and activity destruction both destroys the
   * WebView and detaches it from its parent.
   */
  @Test public void lifecyclePausesResumesAndDestroysTheWebView() {
    WebView view = game();
    controller.pause();
    assertTrue(shadowOf(view).wasOnPauseCalled());
    controller.resume();
    assertTrue(shadowOf(view).wasOnResumeCalled());
    controller.pause().stop().destroy();
    assertTrue(shadowOf(view).wasDestroyCalled());
    assertNull(view.getParent());
  }

  /**
   * Host and scheme match case-insensitively and the explicit default port 443 is accepted. Plain
   * http, a longer host, another port, user info or unparsable text are all rejected.
   */
  @Test public void platformOriginNeedsHttpsTheHostAndPortAndNoUserInfo() {
    assertTrue(PlatformLauncherActivity.isPlatformOrigin("https://APP-platform.example:443/x"));
    assertFalse(PlatformLauncherActivity.isPlatformOrigin("http://app-platform.example/"));
    assertFalse(PlatformLauncherActivity.isPlatformOrigin("https://app-platform.example.evil/"));
    assertFalse(PlatformLauncherActivity.isPlatformOrigin("https://app-platform.example:8443/"));
    assertFalse(PlatformLauncherActivity.isPlatformOrigin("https://me@app-platform.example/"));
    assertFalse(PlatformLauncherActivity.isPlatformOrigin("not a url"));
  }

  /**
   * Folder paths get index.html and lose the leading slash. Server routes, dot-dot segments, an
   * encoded backslash and foreign hosts all give null.
   */
  @Test public void bundledPathsMapFoldersToIndexAndRefuseServerAndUnsafePaths() {
    assertEquals("play/index.html", PlatformLauncherActivity.bundledPath(Uri.parse(ORIGIN + "/play/")));
    assertEquals("app.js", PlatformLauncherActivity.bundledPath(Uri.parse(ORIGIN + "/app.js")));
    for (String path : new String[] {"/api", "/api/x", "/session", "/ws", "/admin/x", "/install/x", "/a/../b", "/a%5Cb"}) {
      // The path is the assertion message, so a failure names the path that slipped through.
      assertNull(path, PlatformLauncherActivity.bundledPath(Uri.parse(ORIGIN + path)));
    }
    assertNull(PlatformLauncherActivity.bundledPath(Uri.parse("https://other.example/")));
  }

  /**
   * Only the exact login folder on the origin counts: the query string is ignored, but a deeper
   * path or another host is not accepted.
   */
  @Test public void appLoginIsOnlyThatPathOnTheOrigin() {
    assertTrue(PlatformLauncherActivity.isAppLogin(Uri.parse(ORIGIN + "/app-login/?next=1")));
    assertFalse(PlatformLauncherActivity.isAppLogin(Uri.parse(ORIGIN + "/app-login/x")));
    assertFalse(PlatformLauncherActivity.isAppLogin(Uri.parse("https://other.example/app-login/")));
  }
}
