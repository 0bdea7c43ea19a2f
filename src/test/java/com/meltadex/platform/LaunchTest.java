/*
 * Checks which address the launcher's WebView loads at start: a plain launch opens the origin's
 * root, an app link on the platform origin opens itself, and an app link to any other host falls
 * back to the root.
 */
package com.meltadex.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /**
   * Builds and fully sets up the launcher with the given intent. It then finds the WebView in the
   * window's view tree and returns the last URL handed to loadUrl.
   */
  private static String loaded(Intent intent) {
    PlatformLauncherActivity activity = Robolectric.buildActivity(PlatformLauncherActivity.class, intent).setup().get();
    return shadowOf(Start.find(activity.getWindow().getDecorView())).getLastLoadedUrl();
  }

  @Test public void launchOpensLaunchUrlOrAnAppLinkOnTheOrigin() {
    assertEquals("https://app-platform.example/", loaded(new Intent(Intent.ACTION_MAIN)));
    assertEquals("https://app-platform.example/play/",
        loaded(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-platform.example/play/"))));
    assertEquals("https://app-platform.example/",
        loaded(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/play/"))));
  }
}
