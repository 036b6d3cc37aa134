/*
 * Tests that reach VoskSpeech the way the page does, by posting JSON messages to Capacitor's
 * androidBridge interface, and read the replies from the JavaScript the bridge evaluates in the
 * WebView. call() posts a listen or stop and waits for the plugin thread, answer() pumps the main
 * looper until the reply for that id appears, and phrases are handed straight to the plugin's
 * onResult and onFinalResult.
 */
package com.lorravel.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** VoskSpeech as the web page calls it: through Capacitor's androidBridge on the started app. */
@RunWith(RobolectricTestRunner.class)
public class VoskSpeechPluginTest {
  private MainActivity activity;
  private VoskSpeechPlugin plugin;
  /**
   * Every reply seen is kept by callbackId, since the WebView shadow holds only the last evaluated
   * script and a reply may turn up while another id is being awaited.
   */
  private final Map<String, JSONObject> answers = new HashMap<>();
  private int calls;

  @Before
  public void start() {
    activity = MainActivityTest.start().get();
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    plugin = (VoskSpeechPlugin) activity.getBridge().getPlugin("VoskSpeech").getInstance();
  }

  /** Posts a call as the page does and waits until the plugin thread has run it. */
  private String call(String method) throws Exception {
    String id = String.valueOf(++calls);
    ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
        .postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"VoskSpeech\",\"methodName\":\""
            + method + "\",\"options\":{},\"type\":\"message\"}");
    CountDownLatch done = new CountDownLatch(1);
    // The plugin thread runs its tasks in order, so this latch task runs only after the method
    // call queued just before it.
    activity.getBridge().execute(done::countDown);
    done.await();
    return id;
  }

  /** Runs the main looper a task at a time and returns what the bridge sent the page for call id. */
  private JSONObject answer(String id) throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    // At most 500 rounds, sleeping 10 ms whenever the looper is idle so a reply posted from
    // another thread can arrive; after that null is returned and text or error fail with
    // NullPointerException.
    for (int i = 0; i < 500 && !answers.containsKey(id); i++) {
      if (main.isIdle()) Thread.sleep(10);
      else main.runOneTask();
      String js = webView.getLastEvaluatedJavascript();
      if (js != null) {
        // Takes the text between the first '(' and the final character, which assumes the script
        // is a single call whose argument is the JSON reply; parsing the same script again only
        // overwrites the same entry.
        JSONObject a = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        answers.put(a.getString("callbackId"), a);
      }
    }
    return answers.get(id);
  }

  private String text(String id) throws Exception {
    return answer(id).getJSONObject("data").getString("text");
  }

  private String error(String id) throws Exception {
    return answer(id).getJSONObject("error").getString("message");
  }

  private void micAnswer(int result) {
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
    // Answers the permission prompt by passing the result straight to the activity, after checking
    // that the microphone was the permission asked for.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
  }

  @Test
  public void listenWithTheMicrophoneDeniedIsRejected() throws Exception {
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    String denied = call("listen");
    micAnswer(PackageManager.PERMISSION_DENIED);
    assertEquals("microphone permission denied", error(denied));
  }

  @Test
  public void listenWithoutModelIsRejectedAndTriesTheUnpackAgain() throws Exception {
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    String granted = call("listen");
    // Granting before the answer makes the reply a model error rather than a denial, since no
    // model gets unpacked here; a second listen again gets a model error instead of waiting.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    micAnswer(PackageManager.PERMISSION_GRANTED);
    assertTrue(error(granted).startsWith("model: "));
    assertTrue(error(call("listen")).startsWith("model: "));
  }

  @Test
  public void phrasesAnswerTheWaitingListenOrWaitInQueue() throws Exception {
    String waiting = call("listen");
    // An empty phrase answers nothing and spaces are trimmed, so the waiting listen gets "one".
    plugin.onResult("{\"text\":\"\"}");
    plugin.onResult("{\"text\":\" one \"}");
    assertEquals("one", text(waiting));

    for (String p : new String[] {"two", "three", "four"}) plugin.onResult("{\"text\":\"" + p + "\"}");
    // Four phrases queue with no listen waiting, the final result queuing like an ordinary one;
    // the next listens get three, four and five, so the oldest, two, is dropped.
    plugin.onFinalResult("{\"text\":\"five\"}");
    assertEquals("three", text(call("listen")));
    assertEquals("four", text(call("listen")));
    assertEquals("five", text(call("listen")));
  }

  @Test
  public void newerListenSettlesTheWaitingOne() throws Exception {
    String older = call("listen");
    String newer = call("listen");
    plugin.onResult("{\"text\":\"hello\"}");
    assertEquals("", text(older));
    assertEquals("hello", text(newer));
  }

  @Test
  public void stopSettlesTheWaitingListenAndDropsQueuedPhrases() throws Exception {
    String waiting = call("listen");
    String stop = call("stop");
    assertEquals("", text(waiting));
    assertTrue(answer(stop).getBoolean("success"));

    // This phrase is queued before the second stop, which drops it, so the next listen gets only
    // the later "new".
    plugin.onResult("{\"text\":\"old\"}");
    call("stop");
    String next = call("listen");
    plugin.onResult("{\"text\":\"new\"}");
    assertEquals("new", text(next));
  }
}
