/*
 * Hosts the platform web app in one full-screen WebView and keeps navigation inside the configured
 * HTTPS origin. onCreate builds the view through createGame, then restores saved WebView state or
 * loads either the launch intent's URI (only when it is on the platform origin) or the launch_url
 * string. GameClient routes each navigation: platform pages stay in the WebView, /app-login/ links
 * go to an external browser through openAppLogin, update links and platform .apk downloads open
 * UpdateActivity, and other tapped https or mailto links go to other apps. After a network failure
 * on a platform main-frame load, bundleFallback turns on and pages are served from assets under
 * game/. The flag survives activity recreation through the saved instance state.
 */
package com.meltadex.platform;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.URI;
import java.util.Collections;

public final class PlatformLauncherActivity extends ComponentActivity {
  private FrameLayout root;
  private WebView game;
  /**
   * Set together with fullscreenCallback in onShowCustomView and cleared by closeCustomView or a
   * renderer crash; while non-null, the WebView is hidden behind this view.
   */
  private View fullscreenView;
  private WebChromeClient.CustomViewCallback fullscreenCallback;
  /**
   * When true, shouldInterceptRequest serves bundled assets even with a network present; set by
   * onReceivedError, reset only by the retry button, and saved in onSaveInstanceState.
   */
  private boolean bundleFallback;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    root = new FrameLayout(this);
    setContentView(root);
    // Read before createGame so the new client sees the restored flag from its first request.
    bundleFallback = savedInstanceState != null && savedInstanceState.getBoolean("bundleFallback", false);
    createGame();
    // Short-circuiting skips restoreState without saved state; a restore is kept only if it
    // returns a history whose current URL is still on the platform origin.
    if (savedInstanceState == null || game.restoreState(savedInstanceState) == null || !isPlatformOrigin(game.getUrl())) {
      Uri launch = getIntent() == null ? null : getIntent().getData();
      game.loadUrl(launch != null && isPlatformOrigin(launch.toString()) ? launch.toString() : getString(R.string.launch_url));
    }
    // Back closes fullscreen video first, then walks WebView history, and only then finishes the
    // activity.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { handleBack(); }
    });
    enterFullscreen();
  }

  private void createGame() {
    // Applies process-wide, so no WebView in the app can be inspected remotely.
    WebView.setWebContentsDebuggingEnabled(false);
    game = new WebView(this);
    game.setBackgroundColor(0xFF06080F);
    WebSettings settings = game.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportZoom(false);
    // Appends the app version, giving for example "... NusantaraApp/0.1.4".
    settings.setUserAgentString(settings.getUserAgentString() + " NusantaraApp/" + BuildConfig.VERSION_NAME);
    CookieManager.getInstance().setAcceptThirdPartyCookies(game, false);
    game.setWebViewClient(new GameClient());
    // The NusantaraLogin object is exposed only to frames whose origin is APP_ORIGIN; without this
    // feature, logins rely on shouldOverrideUrlLoading alone.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.addWebMessageListener(game, "NusantaraLogin", Collections.singleton(BuildConfig.APP_ORIGIN),
          (view, message, source, mainFrame, reply) -> {
            String data = message.getData();
            // Only main-frame messages from the platform origin with string data are used, and
            // only a parsed /app-login/ URL opens the browser.
            if (!mainFrame || !isPlatformOrigin(source.toString()) || data == null) return;
            Uri login = Uri.parse(data);
            if (isAppLogin(login)) openAppLogin(login);
          });
    }
    game.setWebChromeClient(new WebChromeClient() {
      // Every camera, microphone or other permission request from page content is refused.
      @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
      @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time; a second one is dismissed at once so the first keeps its
        // callback.
        if (fullscreenView != null) { callback.onCustomViewHidden(); return; }
        fullscreenView = view;
        fullscreenCallback = callback;
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        game.setVisibility(View.GONE);
        enterFullscreen();
      }
      @Override public void onHideCustomView() { closeCustomView(); }
    });
    game.setDownloadListener((url, agent, disposition, mime, length) -> {
      // Only .apk paths on the platform origin react, by opening the updater screen; any other
      // download is ignored.
      if (isPlatformOrigin(url) && Uri.parse(url).getPath() != null && Uri.parse(url).getPath().endsWith(".apk")) openUpdater();
    });
    root.addView(game, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void closeCustomView() {
    // The guard makes repeat calls harmless, since both back handling and onHideCustomView call
    // this.
    if (fullscreenView == null) return;
    root.removeView(fullscreenView);
    fullscreenView = null;
    game.setVisibility(View.VISIBLE);
    // fullscreenView is already null here, so a call back into this method from the callback
    // returns at the guard.
    WebChromeClient.CustomViewCallback callback = fullscreenCallback;
    fullscreenCallback = null;
    if (callback != null) callback.onCustomViewHidden();
    enterFullscreen();
  }

  private void enterFullscreen() {
    // API 30 and later use WindowInsetsController; older releases fall back to the deprecated
    // system UI flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      android.view.WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        controller.hide(android.view.WindowInsets.Type.systemBars());
        // A swipe shows the bars briefly and they hide again without another call.
        controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    // Regaining focus after a dialog or another window hides the system bars again.
    if (focus) enterFullscreen();
  }

  @Override protected void onResume() { super.onResume(); if (game != null) game.onResume(); }
  /**
   * flush writes in-memory cookies to storage before the activity may be killed.
   */
  @Override protected void onPause() { if (game != null) game.onPause(); CookieManager.getInstance().flush(); super.onPause(); }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Writes history into the same Bundle that restoreState reads in onCreate.
    if (game != null) game.saveState(outState);
    outState.putBoolean("bundleFallback", bundleFallback);
    super.onSaveInstanceState(outState);
  }

  private void handleBack() {
    if (fullscreenView != null) { closeCustomView(); }
    else if (game != null && game.canGoBack()) game.goBack();
    else finish();
  }

  @Override
  protected void onDestroy() {
    if (game != null) {
      root.removeView(game);
      game.stopLoading();
      game.destroy();
      game = null;
    }
    super.onDestroy();
  }

  public final class GameClient extends WebViewClient {
    /**
     * Reads files from the APK assets; paths passed to handle are relative to the assets root.
     */
    private final WebViewAssetLoader.AssetsPathHandler bundle = new WebViewAssetLoader.AssetsPathHandler(PlatformLauncherActivity.this);

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // Only GET is intercepted; every other method goes to the network.
      if (!"GET".equals(request.getMethod())) return null;
      String asset = bundledPath(request.getUrl());
      // Assets are used only in fallback mode or with no internet-capable network; offline, /play/
      // becomes game/play/index.html.
      if (asset == null || (!bundleFallback && connected())) return null;
      // Assets live under game/ in the APK. A missing asset gives null, and the request falls
      // through to the network (the handler answers a missing file with a response without data).
      WebResourceResponse response = bundle.handle("game/" + asset);
      if (response == null || response.getData() == null) return null;
      // no-store keeps bundled copies from being cached in place of later live responses.
      response.setResponseHeaders(Collections.singletonMap("Cache-Control", "no-store"));
      return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();
      // Checked before the origin test because login URLs are also on the platform origin and
      // would otherwise load inside the WebView.
      if (request.isForMainFrame() && isAppLogin(request.getUrl())) {
        openAppLogin(request.getUrl());
        return true;
      }
      // Returning false lets the WebView load the platform page itself.
      if (isPlatformOrigin(url)) return false;
      // Off-origin navigations in subframes or without a user gesture are blocked silently by the
      // final return true.
      if (request.isForMainFrame() && request.hasGesture()) {
        if ("nusantaraplatform://update".equals(url)) {
          openUpdater();
        } else if ("https".equals(request.getUrl().getScheme()) || "mailto".equals(request.getUrl().getScheme())) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addCategory(Intent.CATEGORY_BROWSABLE));
          } catch (ActivityNotFoundException ignored) {
            Toast.makeText(PlatformLauncherActivity.this, "Tautan belum dapat dibuka.", Toast.LENGTH_SHORT).show();
          }
        }
      }
      return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The crashed WebView cannot be reused, so it is removed, destroyed and all fullscreen state
      // cleared; returning true keeps the app process alive.
      root.removeAllViews();
      view.destroy();
      game = null;
      fullscreenView = null;
      if (fullscreenCallback != null) {
        fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
      }
      Button retry = new Button(PlatformLauncherActivity.this);
      retry.setText(R.string.retry_button);
      retry.setOnClickListener(clicked -> {
        root.removeAllViews();
        // Retry tries the network first again and starts from launch_url rather than the page that
        // crashed.
        bundleFallback = false;
        createGame();
        game.loadUrl(getString(R.string.launch_url));
        enterFullscreen();
      });
      root.addView(retry, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
      return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Only the first network-level failure reacts; with the flag already on, later errors are
      // not reloaded, which prevents a reload loop.
      if (request.isForMainFrame() && !bundleFallback && isPlatformOrigin(request.getUrl().toString())
          && (error.getErrorCode() == ERROR_HOST_LOOKUP || error.getErrorCode() == ERROR_CONNECT
          || error.getErrorCode() == ERROR_TIMEOUT || error.getErrorCode() == ERROR_IO)) {
        bundleFallback = true;
        // Posted so the reload runs after this callback returns instead of inside it.
        view.post(() -> view.loadUrl(request.getUrl().toString()));
      }
    }
  }

  private boolean connected() {
    ConnectivityManager manager = getSystemService(ConnectivityManager.class);
    // Without ConnectivityManager, requests go to the network; with no active network,
    // capabilities are null and the result is false.
    if (manager == null) return true;
    Network network = manager.getActiveNetwork();
    NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  private void openUpdater() {
    startActivity(new Intent(this, UpdateActivity.class));
  }

  private void openAppLogin(Uri login) {
    // A generic https URL finds which app handles web links, giving the default browser.
    Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.google.com"))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo selected = getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
    // Without a default browser, prefer Chrome, else the last other browser found.
    if (selected == null || selected.activityInfo == null || "android".equals(selected.activityInfo.packageName)) {
      selected = null;
      for (ResolveInfo candidate : getPackageManager().queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY)) {
        if (candidate.activityInfo == null || getPackageName().equals(candidate.activityInfo.packageName)) continue;
        if ("com.android.chrome".equals(candidate.activityInfo.packageName)) { selected = candidate; break; }
        selected = candidate;
      }
    }
    // This app itself is never chosen, so the login cannot come back into this activity.
    if (selected != null && selected.activityInfo != null && !getPackageName().equals(selected.activityInfo.packageName)) {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, login)
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(selected.activityInfo.packageName));
      } catch (ActivityNotFoundException ignored) {
        Toast.makeText(this, "Login Google belum dapat dibuka.", Toast.LENGTH_LONG).show();
      }
      return;
    }
    Toast.makeText(this, "Browser untuk login Google belum tersedia.", Toast.LENGTH_LONG).show();
  }

  static boolean isAppLogin(Uri value) {
    // getPath excludes the query, so /app-login/?next=x matches while /app-login and /app-login/x
    // do not.
    return value != null && isPlatformOrigin(value.toString()) && "/app-login/".equals(value.getPath());
  }

  static boolean isPlatformOrigin(String value) {
    if (value == null) return false;
    try {
      URI origin = new URI(BuildConfig.APP_ORIGIN);
      URI candidate = new URI(value);
      return !candidate.isOpaque()
          && "https".equalsIgnoreCase(candidate.getScheme())
          && candidate.getHost() != null
          && origin.getHost().equalsIgnoreCase(candidate.getHost())
          && candidate.getRawUserInfo() == null
          && port(origin) == port(candidate);
    } catch (Exception ignored) {
      return false;
    }
  }

  static String bundledPath(Uri value) {
    // For example, / maps to index.html and /js/a.js to js/a.js; /api, /session, /ws, /admin and
    // /install/ paths always go to the network.
    if (value == null || !isPlatformOrigin(value.toString())) return null;
    String path = value.getPath();
    if (path == null || path.equals("/api") || path.startsWith("/api/") || path.equals("/session")
        || path.equals("/ws") || path.startsWith("/admin") || path.startsWith("/install/")
        || path.contains("..") || path.contains("\\") || path.indexOf(0) >= 0) return null;
    if (path.endsWith("/")) path += "index.html";
    return path.startsWith("/") ? path.substring(1) : null;
  }

  /**
   * Treats an absent port as 443 so explicit :443 and no port compare equal.
   */
  private static int port(URI value) { return value.getPort() == -1 ? 443 : value.getPort(); }
}
