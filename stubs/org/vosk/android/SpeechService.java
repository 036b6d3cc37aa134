// Stand-in for Vosk's Android SpeechService (org.vosk.android is served by no registry): records
// 16-bit mono PCM with AudioRecord on its own thread and feeds it to a Recognizer.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {
  private final Recognizer recognizer;
  private final AudioRecord recorder;
  private final short[] buffer;
  private final Handler main = new Handler(Looper.getMainLooper());
  private Thread thread;
  private volatile boolean running;

  public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
    this.recognizer = recognizer;
    buffer = new short[Math.round(sampleRate * 0.2f)];
    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int) sampleRate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2);
    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
      recorder.release();
      throw new IOException("microphone unavailable");
    }
  }

  /**
   * Unlike Vosk's SpeechService, this stub has no startListening overload with a timeout and no
   * cancel, setPause or reset, so onTimeout is never called.
   */
  public boolean startListening(RecognitionListener listener) {
    if (thread != null) return false;
    running = true;
    thread = new Thread(() -> record(listener));
    thread.start();
    return true;
  }

  private void record(RecognitionListener listener) {
    recorder.startRecording();
    while (running) {
      int n = recorder.read(buffer, 0, buffer.length);
      if (n < 0 || recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        recorder.stop();
        main.post(() -> listener.onError(new IOException("audio read failed: " + n)));
        return;
      }
      if (recognizer.acceptWaveForm(buffer, n)) {
        String result = recognizer.getResult();
        main.post(() -> listener.onResult(result));
      } else {
        String partial = recognizer.getPartialResult();
        main.post(() -> listener.onPartialResult(partial));
      }
    }
    recorder.stop();
    String last = recognizer.getFinalResult();
    main.post(() -> listener.onFinalResult(last));
  }

  /** Ends the recording; the last phrase goes to onFinalResult. */
  public boolean stop() {
    if (thread == null) return false;
    running = false;
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    thread = null;
    return true;
  }

  public void shutdown() {
    recorder.release();
  }
}
