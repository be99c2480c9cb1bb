package com.dormedex.speechapp;

/** This interface is used by TalkSpeed to pass callbacks. */
public interface TalkSpeedDelegate {
  /**
   * Receives each rate update. SpeechNativeModule also calls it with zeros when feedAudio returns
   * an error.
   */
  void onTalkSpeed(float voiceActivity, float wpm);
}
