package com.lorravel.counter;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.util.ArrayDeque;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;
import org.vosk.android.StorageService;

/**
 * On-device speech recognition via Vosk.
 *
 * Each JS call to listen() resolves with the next complete phrase
 * recognised, or with "" when a newer listen() or stop() supersedes it.
 * The model is unpacked from the "model-ru" asset on first use and the
 * speech service is started lazily.
 */
@CapacitorPlugin(
  name = "VoskSpeech",
  permissions = {
    @Permission(alias = "mic", strings = {"android.permission.RECORD_AUDIO"})
  }
)
public class VoskSpeechPlugin extends Plugin implements RecognitionListener {

  private Model model;
  private SpeechService service;
  private Recognizer recognizer;
  private boolean loading = false;
  private PluginCall pending;

  // Results that arrived with no waiting call (max 3, oldest dropped) so
  // the next call can be answered instantly.
  private final ArrayDeque<String> queue = new ArrayDeque<>();

  @PluginMethod
  public void listen(PluginCall call) {
    if (getPermissionState("mic") != PermissionState.GRANTED) {
      // The call is parked and handed to micResult once the user answers.
      requestPermissionForAlias("mic", call, "micResult");
      return;
    }
    proceed(call);
  }

  @PermissionCallback
  private void micResult(PluginCall call) {
    if (getPermissionState("mic") == PermissionState.GRANTED) {
      proceed(call);
    } else {
      call.reject("microphone permission denied");
    }
  }

  private synchronized void proceed(PluginCall call) {
    // A queued phrase answers at once without touching the service.
    String text = queue.poll();
    if (text != null) {
      JSObject ret = new JSObject();
      ret.put("text", text);
      call.resolve(ret);
      return;
    }
    // Settle the previous waiter so only one call is ever pending.
    if (pending != null) {
      JSObject none = new JSObject();
      none.put("text", "");
      pending.resolve(none);
    }
    pending = call;
    ensureStarted();
  }

  private synchronized void ensureStarted() {
    // While the service runs or the model is unpacking, the new pending call is answered by the
    // next result; nothing is started twice.
    if (service != null || loading) return;
    if (model == null) {
      // Set before the async unpack so overlapping calls don't unpack again.
      loading = true;
      StorageService.unpack(getContext(), "model-ru", "model",
          (Model m) -> {
            // The unpack callbacks may run on another thread; the lock orders them with proceed
            // and deliver.
            synchronized (this) {
              model = m;
              loading = false;
              // A stop() during the unpack left no waiting call: the model is kept, nothing starts.
              if (pending != null) startService();
            }
          },
          (IOException e) -> {
            synchronized (this) {
              loading = false;
              // Model stays null, so the next listen() retries the unpack.
              fail("model: " + e.getMessage());
            }
          });
    } else {
      startService();
    }
  }

  private synchronized void startService() {
    try {
      // Recognizer and service both use a 16000 Hz sample rate.
      recognizer = new Recognizer(model, 16000);
      service = new SpeechService(recognizer, 16000);
      service.startListening(this);
    } catch (Exception e) {
      // Cleared so the next ensureStarted tries again.
      service = null;
      if (recognizer != null) recognizer.close();
      recognizer = null;
      fail("start: " + e.getMessage());
    }
  }

  private synchronized void fail(String msg) {
    PluginCall c = pending;
    if (c != null) {
      pending = null;
      c.reject(msg);
    }
  }

  private synchronized void deliver(String json) {
    try {
      JSONObject obj = new JSONObject(json);
      String text = obj.optString("text", "").trim();
      if (text.isEmpty()) return; // silence/noise: keep listening
      PluginCall c = pending;
      if (c != null) {
        pending = null;
        JSObject ret = new JSObject();
        ret.put("text", text);
        c.resolve(ret);
      } else {
        // Four phrases with no waiter leave the last three; the first is dropped.
        queue.add(text);
        while (queue.size() > 3) queue.poll();
      }
    } catch (Exception ignored) {
      // malformed result — ignore
    }
  }

  @PluginMethod
  public synchronized void stop(PluginCall call) {
    try {
      if (service != null) {
        service.stop();
        service.shutdown();
        service = null;
        recognizer.close();
        recognizer = null;
      }
    } catch (Exception ignored) {
    }
    // Phrases heard before stop() are not returned by a later listen().
    queue.clear();
    PluginCall c = pending;
    if (c != null) {
      pending = null;
      JSObject ret = new JSObject();
      ret.put("text", "");
      c.resolve(ret);
    }
    // The model is kept, so the next listen() restarts the service without unpacking.
    call.resolve();
  }

  @Override
  public void onResult(String hypothesis) {
    deliver(hypothesis);
  }

  @Override
  public void onFinalResult(String hypothesis) {
    deliver(hypothesis);
  }

  @Override
  public void onPartialResult(String hypothesis) {
    // Only complete phrases are delivered.
  }

  @Override
  public void onError(Exception e) {
    synchronized (this) {
      // Release the service and its recognizer and fail the waiting call; the next
      // listen() rebuilds the service via ensureStarted.
      if (service != null) service.shutdown();
      service = null;
      if (recognizer != null) recognizer.close();
      recognizer = null;
    }
    fail("error: " + e.getMessage());
  }

  @Override
  public void onTimeout() {}
}
