/*
 * Robolectric tests that start MainActivity through the shared start() helper and check its setup:
 * the page load, the VoskSpeech plugin, the SoloNative interface and the window background, then
 * inset padding and the SoloBridge calls for muting, keeping the screen on and sharing. solo()
 * fetches the bridge object from the WebView shadow on each use, and shared() pops and checks the
 * one chooser intent that a successful share call starts.
 */
package com.lorravel.counter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Starts MainActivity with the real Capacitor bridge; the WebView package is the host's part. */
  static ActivityController<MainActivity> start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() drives create, start, post-create, resume and visible, so callers get an already
    // resumed activity whose bridge and WebView exist; VoskSpeechPluginTest starts the app through
    // this same helper.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  @Test
  public void startLoadsTheWebPartWithPluginAndSoloNative() throws Exception {
    MainActivity activity = start().get();
    WebView webView = activity.getBridge().getWebView();
    // The page is loaded from the local https origin rather than a file URL, while the asset check
    // below shows that index.html is packaged under public.
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    assertNotNull(activity.getAssets().open("public/index.html"));
    assertNotNull(activity.getBridge().getPlugin("VoskSpeech"));
    assertTrue(shadowOf(webView).getJavascriptInterface("SoloNative") instanceof MainActivity.SoloBridge);
    assertEquals(0xFF06213F,
        ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
  }

  private static MainActivity.SoloBridge solo(MainActivity activity) {
    return (MainActivity.SoloBridge)
        shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("SoloNative");
  }

  @Test
  public void contentIsPaddedByBarsCutoutAndTheLargerBottomInset() {
    View content = start().get().findViewById(android.R.id.content);
    // The builder is reused, so only the ime inset changes between the two dispatches. With bars
    // (10,20,30,40), a cutout left of 50 and an ime bottom of 300, the expected padding matches
    // the per-side maximum: left max(10,50)=50, top 20, right 30, bottom max(40,300)=300.
    WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
        .setInsets(Type.systemBars(), Insets.of(10, 20, 30, 40))
        .setInsets(Type.displayCutout(), Insets.of(50, 0, 0, 0));
    WindowInsetsCompat left = ViewCompat.dispatchApplyWindowInsets(
        content, insets.setInsets(Type.ime(), Insets.of(0, 0, 0, 300)).build());
    assertTrue(left.isConsumed());
    assertArrayEquals(new int[] {50, 20, 30, 300}, padding(content));
    ViewCompat.dispatchApplyWindowInsets(
        content, insets.setInsets(Type.ime(), Insets.of(0, 0, 0, 25)).build());
    // An ime bottom of 25 is below the bar's 40, so the bar inset wins and the keyboard adds
    // nothing.
    assertArrayEquals(new int[] {50, 20, 30, 40}, padding(content));
  }

  private static int[] padding(View v) {
    return new int[] {v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()};
  }

  @Test
  public void muteBeepsMutesBothStreamsOnlyWhileResumed() {
    ActivityController<MainActivity> app = start();
    AudioManager audio = app.get().getSystemService(AudioManager.class);
    solo(app.get()).muteBeeps(true);
    assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
    assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
    // Pausing lifts both mutes and resuming restores them, so the requested state is kept across
    // the pause but applied only while the activity is resumed.
    app.pause();
    assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
    assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
    app.resume();
    assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
    solo(app.get()).muteBeeps(false);
    assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
    assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
  }

  @Test
  public void keepAwakeSetsAndClearsTheWindowFlag() {
    MainActivity activity = start().get();
    solo(activity).keepAwake(true);
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    solo(activity).keepAwake(false);
    assertEquals(0, activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private static Intent shared(MainActivity activity) {
    // getNextStartedActivity removes the intent it returns, so each share is checked once and a
    // later null means nothing more was started.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The typed getParcelableExtra overload exists from API level 33, so these tests need a
    // Robolectric SDK of at least that level.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Session", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("12 done", send.getStringExtra(Intent.EXTRA_TEXT));
    return send;
  }

  @Test
  public void shareSendsTextOrThePngThroughTheFileProvider() throws Exception {
    MainActivity activity = start().get();
    assertTrue(solo(activity).share("Session", "12 done", null));
    assertEquals("text/plain", shared(activity).getType());

    // A base64 third argument switches the share to image/png: the decoded bytes are written to
    // share/solo-session.png in the cache and offered as a FileProvider content URI, with read
    // permission granted to the receiver.
    assertTrue(solo(activity).share("Session", "12 done", "iVBORw0KGgo="));
    Intent send = shared(activity);
    assertEquals("image/png", send.getType());
    assertEquals("content://com.lorravel.counter.fileprovider/share/solo-session.png",
        send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class).toString());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
        Files.readAllBytes(new File(activity.getCacheDir(), "share/solo-session.png").toPath()));

    // Text that is not base64 makes share return false and start no chooser, as the null next
    // activity shows.
    assertFalse(solo(activity).share("Session", "12 done", "not base64!"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
