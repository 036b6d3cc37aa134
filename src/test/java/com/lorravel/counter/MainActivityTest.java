package com.lorravel.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Starts MainActivity with the real Capacitor bridge; the WebView package is the host's part. */
  static MainActivity start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void startLoadsTheWebPartWithPluginAndSoloNative() throws Exception {
    MainActivity activity = start();
    WebView webView = activity.getBridge().getWebView();
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    assertNotNull(activity.getAssets().open("public/index.html"));
    assertNotNull(activity.getBridge().getPlugin("VoskSpeech"));
    assertTrue(shadowOf(webView).getJavascriptInterface("SoloNative") instanceof MainActivity.SoloBridge);
    assertEquals(0xFF06213F,
        ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
  }
}
