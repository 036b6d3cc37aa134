package com.lorravel.counter;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  // beepWanted is set from JS; the beep streams are only muted while
  // this activity is also resumed. Re-applied on onResume / onPause.
  private boolean beepWanted = false;
  private boolean beepMuted = false;
  private boolean resumed = false;

  private void applyBeep() {
    try {
      boolean mute = beepWanted && resumed;
      // Skip when the streams already match the wanted state, so repeated calls never issue a
      // redundant mute or unmute.
      if (mute == beepMuted) return;
      android.media.AudioManager am =
          (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
      int dir = mute ? android.media.AudioManager.ADJUST_MUTE
                     : android.media.AudioManager.ADJUST_UNMUTE;
      // Both beep streams (NOTIFICATION=5, SYSTEM=1).
      am.adjustStreamVolume(android.media.AudioManager.STREAM_NOTIFICATION, dir, 0);
      am.adjustStreamVolume(android.media.AudioManager.STREAM_SYSTEM, dir, 0);
      // Recorded only after both adjustments succeed; if one throws, beepMuted keeps its old value
      // and the next call tries again.
      beepMuted = mute;
    } catch (Throwable ignored) {
      // Muting is best-effort: it must never take the app down.
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Set before applyBeep so a mute requested earlier takes effect again on return.
    resumed = true;
    applyBeep();
  }

  @Override
  public void onPause() {
    // Unmute before backgrounding.
    resumed = false;
    applyBeep();
    super.onPause();
  }

  // Plugins must be registered before super.onCreate().
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(VoskSpeechPlugin.class);
    super.onCreate(savedInstanceState);
    // Colour the window itself so the area behind the system bars
    // matches the app.
    getWindow().getDecorView().setBackgroundColor(0xFF06213F);
    // Edge-to-edge: keep our content inside the system bars and cutout.
    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
        findViewById(android.R.id.content),
        (v, insets) -> {
          androidx.core.graphics.Insets bars = insets.getInsets(
              androidx.core.view.WindowInsetsCompat.Type.systemBars()
                  | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
          // The IME (soft keyboard) is not a "system bar"; pad the
          // bottom by the keyboard's height as well.
          androidx.core.graphics.Insets ime = insets.getInsets(
              androidx.core.view.WindowInsetsCompat.Type.ime());
          // Use the larger bottom inset, not the sum: with a 48px nav bar and a 300px keyboard the
          // padding is 300, because the keyboard covers the bar.
          v.setPadding(bars.left, bars.top, bars.right,
              Math.max(bars.bottom, ime.bottom));
          // Consumed so child views don't apply the same insets again.
          return androidx.core.view.WindowInsetsCompat.CONSUMED;
        });
    // JS -> native bridge for what only the OS can do: silence the
    // system beeps, keep the screen awake and open the share sheet.
    try {
      getBridge().getWebView().addJavascriptInterface(new SoloBridge(), "SoloNative");
    } catch (Throwable ignored) {
      // best-effort: without this the beep simply stays audible
    }
  }

  public class SoloBridge {
    @android.webkit.JavascriptInterface
    public void muteBeeps(boolean quiet) {
      // JavascriptInterface calls arrive off the UI thread; applyBeep is posted so it runs on the
      // same thread as onResume and onPause.
      beepWanted = quiet;
      runOnUiThread(new Runnable() {
        @Override public void run() { applyBeep(); }
      });
    }

    @android.webkit.JavascriptInterface
    public void keepAwake(boolean on) {
      // Window flags are changed on the UI thread.
      runOnUiThread(new Runnable() {
        @Override public void run() {
          // FLAG_KEEP_SCREEN_ON on the activity window.
          if (on) getWindow().addFlags(
              android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          else getWindow().clearFlags(
              android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
    }

    // Native Android share sheet: text always, plus an optional PNG
    // screenshot shared as a FileProvider image URI.
    // Returns false on any failure.
    @android.webkit.JavascriptInterface
    public boolean share(String title, String text, String pngBase64) {
      try {
        android.content.Intent si = new android.content.Intent(android.content.Intent.ACTION_SEND);
        si.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        si.putExtra(android.content.Intent.EXTRA_TEXT, text);
        if (pngBase64 != null && pngBase64.length() > 0) {
          // Invalid base64 throws here and the method returns false.
          byte[] data = android.util.Base64.decode(pngBase64, android.util.Base64.DEFAULT);
          java.io.File dir = new java.io.File(getCacheDir(), "share");
          dir.mkdirs();
          // The file name is fixed, so each share overwrites the previous screenshot.
          java.io.File f = new java.io.File(dir, "solo-session.png");
          java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
          fos.write(data);
          fos.close();
          android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
              MainActivity.this, getPackageName() + ".fileprovider", f);
          si.setType("image/png");
          si.putExtra(android.content.Intent.EXTRA_STREAM, uri);
          // Lets the receiving app read the content URI.
          si.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
          si.setType("text/plain");
        }
        final android.content.Intent chooser =
            android.content.Intent.createChooser(si, title);
        runOnUiThread(new Runnable() {
          @Override public void run() {
            try { startActivity(chooser); } catch (Throwable t) { /* ignore */ }
          }
        });
        // True means only that the chooser was posted; a failure to open it is swallowed.
        return true;
      } catch (Throwable t) {
        return false;
      }
    }
  }
}
