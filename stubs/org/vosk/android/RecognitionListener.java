// Stand-in for Vosk's Android listener interface (org.vosk.android is served by no registry):
// the callbacks that SpeechService makes and VoskSpeechPlugin overrides.
package org.vosk.android;

public interface RecognitionListener {
  void onPartialResult(String hypothesis);

  void onResult(String hypothesis);

  void onFinalResult(String hypothesis);

  void onError(Exception exception);

  void onTimeout();
}
