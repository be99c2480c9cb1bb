/*
 * Wraps the talkspeed-lib native library, which is loaded once when the class is first
 * initialized. The constructor creates a native instance and keeps its handle, and the instance
 * methods pass that handle to the matching native call. destroy releases the instance. Native code
 * reports speech rate back through talkSpeedCallback, which hands it to the delegate given at
 * construction.
 */
package com.dormedex.speechapp;

import java.util.List;

public class TalkSpeed {

  private float[] mBuffer;
  private final TalkSpeedDelegate mDelegate;

  /**
   * Native handle set once in the constructor and passed to every native method that takes a
   * handle.
   */
  private long mTalkSpeedHandle;

  static { System.loadLibrary("talkspeed-lib"); }

  public static native int nativeGetVersion();
  public native float[] nativeGetVoiceId();
  public native long nativeCreate(float wpmMin, float wpmMax, int rateUpdatePeriodMillis, float wpmScale, int speechDelayMsecs, float distanceThreshold, boolean phraseIndependent);
  public native void nativeDestroy(long talkSpeedHandle);
  public native int nativeSetVoiceId(long talkSpeedHandle, float[] sampleSequence);
  public native int nativeSetVoiceIdDistThreshold(long talkSpeedHandle, float distanceThreshold);
  public native int nativeFeedAudio(long talkSpeedHandle, float[] sampleSequence);
  public native byte[] nativeDebugState(long talkSpeedHandle);

  public TalkSpeed(
          float wpmMin,
          float wpmMax,
          int rateUpdatePeriodMillis,
          float wpmScale,
          int speechDelayMsecs,
          float distanceThreshold,
          boolean phraseIndependent,
          TalkSpeedDelegate delegate
          ) {
    this.mDelegate = delegate;
    mTalkSpeedHandle = nativeCreate(wpmMin, wpmMax, rateUpdatePeriodMillis, wpmScale, speechDelayMsecs, distanceThreshold, phraseIndependent);
  }


  public static int getVersion() { return nativeGetVersion(); }

  /**
   * Retrieves the voice ID.
   */
  public float[] getVoiceId() { return nativeGetVoiceId(); }

  /**
   * Sets the voice ID to the provided parameters.
   */
  public int setVoiceId(float[] parameters) {
    return nativeSetVoiceId(mTalkSpeedHandle, parameters);
  }

  /**
   * Sets the voice ID distance threshold.
   */
  public int setVoiceIdDistThreshold(float threshold) {
    return nativeSetVoiceIdDistThreshold(mTalkSpeedHandle, threshold);
  }

  /**
   * IMPORTANT: Call to deallocate native resources.
   */
  public void destroy() {
    nativeDestroy(mTalkSpeedHandle);
  }

  /**
   * Feeds audio
   * @return An error code.
   */
  public int feedAudio(List<Float> input) {
    // The float array is reused across calls and reallocated only when the input size changes, so
    // a run of 320-sample chunks shares one array, while a 160-sample chunk after them allocates a
    // new one.
    if (mBuffer == null || mBuffer.length != input.size()) {
      mBuffer = new float[input.size()];
    }
    for (int i = 0; i < input.size(); ++i) {
      // Unboxing a null element here throws NullPointerException before anything reaches native
      // code.
      mBuffer[i] = input.get(i);
    }
    return nativeFeedAudio(mTalkSpeedHandle, mBuffer);
  }

  /**
   * Retrieves the debug state bytes
   */
  public byte[] getDebugState() {
    return nativeDebugState(mTalkSpeedHandle);
  }

  /**
   * Note: called by the cpp side.
   */
  public void talkSpeedCallback(float voiceActivity, float wpm) {
    // Passes the values straight to the delegate with no checks or buffering.
    mDelegate.onTalkSpeed(voiceActivity, wpm);
  }
}
