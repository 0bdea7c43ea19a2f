/*
 * Resolves the launcher activity from the package manager's own launch intent, so the test follows
 * whatever the manifest declares. When the url property is set, it swaps in a VIEW intent aimed at
 * the same component. It then prints the loaded URL. find is shared with the other test classes to
 * locate the WebView.
 */
package com.meltadex.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the host does on a tap of its icon, or on an app link when -Durl=URL is
 * given, and prints the URL that the screen's WebView loaded. Run by name (see README.md); the
 * plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    String url = System.getProperty("url");
    // The component is copied from the launch intent, so the VIEW intent reaches that activity
    // without being resolved.
    if (url != null) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(launch.getComponent());
    Activity screen = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    System.out.println(shadowOf(find(screen.getWindow().getDecorView())).getLastLoadedUrl());
  }

  /**
   * Depth-first search in child order that returns the first WebView it finds, or null. For a view
   * that is not a group, the loop condition fails at once.
   */
  static WebView find(View view) {
    if (view instanceof WebView) return (WebView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = find(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }
}
