/*
 * Records microphone audio, shows a live speech-rate chart, and saves each session as an AAC file
 * plus binary rate and voice-activity files. startRecording resets state, creates the TalkSpeed
 * analyser, starts an AAC encoder and launches a thread running captureAudio, which sends each
 * 320-sample chunk to both the encoder and TalkSpeed. Rate results come back through onTalkSpeed,
 * which appends voice-activity and words-per-minute points, slides the visible time window, drives
 * vibrate/beep alerts and colour events to React, and requests a redraw. onDraw, synchronized with
 * onTalkSpeed on the view, paints the coloured bands, waveform, rate line, current value and time
 * axis from those shared lists. stopRecording ends the thread, finishes the encoded file, writes
 * the results and sends a summary event to React.
 */
package com.dormedex.speechapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.amplitude.api.Amplitude;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRateView extends View implements TalkSpeedDelegate {
    /**
     * Pairs one rate reading with the time it was logged: the right-edge time in seconds before
     * onTalkSpeed advanced it, and the words-per-minute value. Both fields are set only in the
     * constructor.
     */
    public class VSpeechTimeValue
    {
        private float mTimeSecs;
        private float mValue;
        public VSpeechTimeValue(float timeSecs, float value) {
            this.mTimeSecs = timeSecs;
            this.mValue = value;
        }

        public float getTime()
        {
            return mTimeSecs;
        }

        public float getValue()
        {
            return mValue;
        }
    }

    private int mMode;
    private int mWpmMin;
    private int mWpmMax;
    private int mRedThreshold;
    private int mYellowThreshold;
    private int mWpmScale;
    private int mDownSampleFactor;
    private int mAndroidAudioProfile;
    private boolean mAudioFeedback;
    private boolean mHapticFeedback;
    private boolean mShowColouredFeedback;
    private boolean mShowContinuousSpectrum;
    private boolean mShowColouredBackground;
    private float mVoiceIdDistThreshold;
    /**
     * Seconds at the left and right edges of the visible chart; onTalkSpeed moves both on every
     * update, and timeToX maps times between them onto the viewport.
     */
    private float mTimeOnTheLeft;
    private float mTimeOnTheRight;
    /**
     * View width in density-scaled units, refreshed by each onDraw; onTalkSpeed uses it to size
     * the time window, so it is 0 until the first draw.
     */
    private float mViewportWidth;
    private boolean mShowVSpeechValue;
    private boolean mShowVSpeechLine;
    private static final int WPM_SCALE = 40;
    // Time axis offset
    private int mChartPullBackSecs;
    float mDurationSecs;
    /**
     * Drawing scale set in onAttachedToWindow and applied to the canvas in onDraw; all drawing
     * coordinates are in these scaled units.
     */
    private float mDensity;
    /**
     * Sub-point scroll state for drawWaveform: the last start index plus padding, and the leftward
     * shift built up while that value stays the same.
     */
    private float mPrevI0PlusPadding = 0.0f;
    private float mDx = 0.0f;
    private static String VOICE_ID_PROFILE_FILE = "voice_id_profile.dat";
    private static String DEBUG_STATE_FILENAME = "debug_state.bin";
    private static String BEEPING_FILE_NAME = "beepbeep.mp3";

    private final Paint mBackgroundPaint;
    private final Paint mBluePaint;
    private final Paint mYellowPaint;
    // Red dc3448
    private final Paint mRedPaint;
    private final Paint mWhitePaint;

    private final Paint mWaveformPaint;
    private static final float WAVEFORM_HEIGHT_FACTOR = 0.85f;
    private static final int WAVEFORM_PLOT_EVERY_N_SAMPLES = 5;
    private final Paint mAxisHighlightedTickPaint;
    private final Paint mAxisTickPaint;
    private final Paint mVSpeechLinePaint;
    private final Paint mTextPaint;
    private final Paint mVSpeechValueTextPaint;
    private final Paint mWPMTextPaint;
    private String mFileName;
    private int mRecordedAudioNumSamples;
    static final int SAMPLE_RATE_INDEX = 8;
    static final int CHANNELS = 1;
    static final int BIT_RATE = 32000;
    /**
     * Raw voice activity, with two equal entries per onTalkSpeed call, each standing for 320 /
     * 16000 = 0.02 s, so its size times 0.02 is the elapsed time.
     */
    List<Float> mVoiceActivity;
    /**
     * Means of each run of mDownSampleFactor raw entries; index i covers time i × 0.02 × factor
     * seconds.
     */
    List<Float> mDownSampledVoiceActivity;
    /**
     * One time/rate point per onTalkSpeed call, read by both charts, the rate line, the value
     * text, calculateResults and the saved .vspeech file.
     */
    List<VSpeechTimeValue> mVSpeechForPosition;

    /**
     * One capture and analysis chunk: 320 samples at 16 kHz is 20 ms.
     */
    private static int CHUNK_NUM_SAMPLES = 320;
    private static int BUFFER_SIZE_SAMPLES = 1600;
    private static final int RATE_UPDATE_MS = 40;

    /**
     * Read by the capture thread to leave its loop; volatile so the clear done in stopRecording is
     * seen on that thread.
     */
    private volatile boolean mIsRecording;
    private Thread mRecordingThread;
    private float[] mReadBuffer;
    private List<Float> mInputAudio;
    private int mBufferSizeSamples;
    private AudioRecord mAudioRecord;
    private static final int RECORDING_FREQUENCY_HZ = 16000;
    private static final int RECORDING_ENCODING = AudioFormat.ENCODING_PCM_FLOAT;
    private static final int RECORDING_CHANNELS = AudioFormat.CHANNEL_IN_MONO;

    /**
     * Session summary filled by calculateResults and sent in stopRecording's event.
     */
    float mAverageWpm;
    float mRedPercentage;
    float mYellowPercentage;
    float mGreenPercentage;
    float mSilencePercentage;
    float mStdDev;

    /**
     * Samples handed to TalkSpeed so far, kept to a multiple of CHUNK_NUM_SAMPLES and compared
     * with mRecordedAudioNumSamples in captureAudio.
     */
    int mNumSamplesProcessed;
    TalkSpeed mTalkSpeed;

    /**
     * Counts coloured-background updates; a colour event is sent when more than
     * COLOUR_UPDATE_PERIOD_FRAMES have passed since mLastColourUpdateFrames.
     */
    long mNowFrames;
    long mLastColourUpdateFrames;

    /**
     * Colour channels, from 0 to 1, last sent to React; each sent update eases them toward the
     * mLastColoured targets.
     */
    double mCurrentRed;
    double mCurrentGreen;
    double mCurrentBlue;
    double mCurrentAlpha;

    /**
     * Target colour: the newest non-silent colour, kept through silence so that only alpha fades.
     */
    double mLastColouredRed;
    double mLastColouredGreen;
    double mLastColouredBlue;
    double mLastColouredAlpha;

    private static final float LIKENESS_THRESHOLD = 0.02f;
    private static final long COLOUR_UPDATE_PERIOD_FRAMES = 5;

    private static final float FADING_ACCELERATION_TO_SPEECH = 0.1f;
    private static final float FADING_ACCELERATION_TO_SILENCE = 0.015f;

    /**
     * Red-time counter in ms. Each red update adds 40 and each alert subtracts 10000, so once
     * alerts have started, about 10 s of red passes between them.
     */
    long mTimeSinceLastTap = 0;
    Vibrator mVibrator;
    /**
     * Alert episode state: buzz counts calls while mIsBuzzing is set and fires one alert on the
     * tenth call.
     */
    boolean mIsBuzzing;
    int mBuzzCount;

    static final int SAMPLE_RATE = 16000; // 16kHz
    private static final int TAPPING_PERIOD_MS = 10000;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDensity = getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Raise the scale until the view is at most 500 units wide
        while (metrics.widthPixels / mDensity > 500) {
            // Example: a screen 1440 px wide at density 2.0 gives 720 units, then 2.5 gives 576,
            // then 3.0 gives 480 and the loop stops.
            mDensity += 0.5f;
        }
        // Kept for the haptic pulses in buzz.
        mVibrator = (Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE);

        setHapticFeedbackEnabled(true);

        // Start the sound recording service
        System.out.println("AUDIOSERVICE: SpeechRateView::onAttachedToWindow() => sending intent to start service");
        // Starts the companion service with its start action; onDetachedFromWindow sends the stop
        // action to the same service.
        Intent startServiceIntent = new Intent(this.getContext(), AudioService.class);
        startServiceIntent.setAction("com.dormedex.speechapp.foregroundservice.action.startforeground");
        this.getContext().startService(startServiceIntent);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop the sound recording service
        System.out.println("AUDIOSERVICE: SpeechRateView::onDetachedFromWindow() => sending intent to stop service");
        Intent stopServiceIntent = new Intent(this.getContext(), AudioService.class);
        stopServiceIntent.setAction("com.dormedex.speechapp.foregroundservice.action.stopforeground");
        this.getContext().startService(stopServiceIntent);
        super.onDetachedFromWindow();
        // Ends any running session and saves its results; it does nothing if no recording is
        // running.
        stopRecording(true);
    }

    /**
     * A factor of zero or less turns this off, and the down-sampled list stays empty. Each new
     * point averages exactly its own factor raw points, from its start index (existing count ×
     * factor). Since onTalkSpeed adds two points per call, factor 2 averages the pair just added.
     */
    public void downSampleVoiceActivity() {
        if (mDownSampleFactor > 0) {
            // Example with factor 2: 6 raw entries and 2 down-sampled points give one new point,
            // the mean of raw entries 4 and 5.
            while (mVoiceActivity.size() / mDownSampleFactor > mDownSampledVoiceActivity.size()) {
                // New points to be calculated for the down-sampled voice activity
                float sum = 0f;
                int start = mDownSampledVoiceActivity.size() * mDownSampleFactor;
                for (int idx = start; idx < start + mDownSampleFactor; idx++) {
                    sum = sum + mVoiceActivity.get(idx);
                }
                float mean = sum / mDownSampleFactor;
                mDownSampledVoiceActivity.add(mean);
            }
        }
    }

    /**
     * Created on the first beep and reused afterwards.
     */
    MediaPlayer mBeepPlayer;
    /**
     * Loads the beep asset once into a non-looping player, prepared synchronously, then starts
     * playback on every call.
     */
    private void beep() {
        if (mBeepPlayer == null) {
            // initialise beep player
            mBeepPlayer = new MediaPlayer();
            Context ctx = this.getContext();
            try {
                AssetFileDescriptor fd = ctx.getAssets().openFd(BEEPING_FILE_NAME);
                mBeepPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                mBeepPlayer.setLooping(false);
                mBeepPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mBeepPlayer.start();
    }
    /**
     * Called once per onTalkSpeed. After startBuzzing resets the count, the tenth call vibrates
     * (two 200 ms pulses 100 ms apart), beeps, or both, as the feedback settings allow. The
     * twentieth call ends the episode, so each episode gives exactly one alert.
     */
    private void buzz() {
        if (!mIsBuzzing)
        {
            return;
        }
        mBuzzCount++;
        if (mBuzzCount < 20) {
            if (mBuzzCount % 10 == 0) {
                if (mHapticFeedback) {
                    long[] vibratePattern = {0, 200, 100, 200};
                    mVibrator.vibrate(vibratePattern, -1);
                }

                if (mAudioFeedback) {
                    beep();
                }
            }
        } else {
            mIsBuzzing = false;
            mBuzzCount = 0;
        }
    }

    @Override
    public synchronized void onTalkSpeed(float voiceActivity, float wpm) {
        // Two entries per update, so that each stands for one 20 ms chunk: 2 × 0.02 s matches the
        // 40 ms update period.
        mVoiceActivity.add(voiceActivity);
        mVoiceActivity.add(voiceActivity);
        downSampleVoiceActivity();

        // Stamped with the right-edge time before it advances, so each point's time is where the
        // previous update ended.
        mVSpeechForPosition.add(new VSpeechTimeValue(mTimeOnTheRight, wpm));
        float samplePeriod = CHUNK_NUM_SAMPLES / (float) SAMPLE_RATE;
        float downSamplePeriod = samplePeriod * mDownSampleFactor;
        // Example: after 100 updates the list holds 200 entries, so the right edge is 4.0 s; with
        // factor 2 and a 400-unit viewport, the left edge is 4.0 − 0.04 × 400 = −12 s.
        mTimeOnTheRight = mVoiceActivity.size() * samplePeriod;
        mTimeOnTheLeft = mTimeOnTheRight - downSamplePeriod * mViewportWidth;
        // postInvalidate rather than invalidate because this can run off the UI thread.
        this.postInvalidate();
        // Alert timing example: the first red update makes the counter 40, which starts an alert
        // and drops it to −9960. Then 249 more red updates bring it back to 0, and the 250th (10 s
        // of red) brings it to 40 and the next alert.
        if (wpm >= mRedThreshold)
        {
            mTimeSinceLastTap += RATE_UPDATE_MS;
        }
        if (mTimeSinceLastTap > 0)
        {
            startBuzzing();
            mTimeSinceLastTap -= TAPPING_PERIOD_MS;
        }

        if (mShowColouredBackground)
        {
            // Frames are counted only while the coloured background is shown.
            mNowFrames += 1;
            int backgroundColorInt = colorForWpm(wpm);

            //Get channel values from the 32-bit ARGB colour representation
            float newRed = ((backgroundColorInt >> 16) & 0xff) / 255f;
            float newGreen = ((backgroundColorInt >> 8) & 0xff) / 255f;
            float newBlue = ((backgroundColorInt) & 0xff) / 255f;
            float newAlpha = (((backgroundColorInt) >> 24) & 0xff) / 255f;

            // Update when enough frames have passed, or when the alpha changed noticeably
            if ((mNowFrames - mLastColourUpdateFrames > COLOUR_UPDATE_PERIOD_FRAMES)
                    || (Math.abs(newAlpha - mCurrentAlpha) > LIKENESS_THRESHOLD)) {
                mLastColourUpdateFrames = mNowFrames;
                // Silence gives colour 0, which would make the target black; skipping it keeps the
                // last speech colour while alpha fades.
                if (wpm != 0.0f)
                {
                    mLastColouredRed = newRed;
                    mLastColouredGreen = newGreen;
                    mLastColouredBlue = newBlue;
                    mLastColouredAlpha = newAlpha;
                }
                // The event carries the eased values from before this step's easing.
                final WritableMap rgbaMap = Arguments.createMap();
                rgbaMap.putDouble("red", mCurrentRed);
                rgbaMap.putDouble("green", mCurrentGreen);
                rgbaMap.putDouble("blue", mCurrentBlue);
                rgbaMap.putDouble("alpha", mCurrentAlpha);

                WritableMap jsonWritable = Arguments.createMap();
                jsonWritable.putMap("colour", rgbaMap);
                ReactContext contextR = (ReactContext) getContext();
                contextR.getJSModule(RCTEventEmitter.class).receiveEvent(
                        getId(),
                        "topColourUpdate",
                        jsonWritable
                );
                // The colour approaches speech colours faster (10% of the gap per update) than
                // silence (1.5%).
                float fading_acceleration;
                if (wpm == 0.0f)
                {
                    fading_acceleration = FADING_ACCELERATION_TO_SILENCE;
                } else
                {
                    fading_acceleration = FADING_ACCELERATION_TO_SPEECH;
                }
                // Example: alpha moving from 0 toward 1 at 0.1 gives 0.1, then 0.19, then 0.271.
                // Alpha eases toward newAlpha directly, so during silence it fades toward 0 while
                // RGB holds.
                mCurrentRed += fading_acceleration * (mLastColouredRed - mCurrentRed);
                mCurrentGreen += fading_acceleration * (mLastColouredGreen - mCurrentGreen);
                mCurrentBlue += fading_acceleration * (mLastColouredBlue - mCurrentBlue);
                mCurrentAlpha += fading_acceleration * (newAlpha - mCurrentAlpha);
            }
        }
        // Runs on every update, after startBuzzing above may have begun an episode.
        buzz();
    }

    /**
     * Converts seconds to a down-sampled index, each point covering 0.02 × factor s, truncating
     * and clamping negatives to 0. Example with factor 2: 1.0 s gives 25 and −3 s gives 0.
     */
    private int timeToDownSampleIndex(float time) {
        return (int) Math.max(0,
                time / ((CHUNK_NUM_SAMPLES / (float) SAMPLE_RATE)
                        * mDownSampleFactor));
    }

    /**
     * Maps wpm to an opaque colour on a green-yellow-red scale. A wpm of 0 returns 0, which is
     * fully transparent. With yellow 120 and red 160 the cutoffs are 105, 140 (an integer average)
     * and 175. Below 105, green darkens toward black as wpm falls; 105 to 140 blends green to
     * yellow; 140 to 175 blends yellow to red; from 175 on it is solid red. The blends need 0 <
     * slowCutoff < fastCutoff < redCutoff.
     */
    private int colorForWpm(float wpm) {
        // slow - normal - fast
        float[] colorGreen = {19 / 255f, 166 / 255f, 28 / 255f};
        float[] colorYellow = {255 / 255f, 179 / 255f, 41 / 255f};
        float[] colorRed = {174 / 255f, 36 / 255f, 52 / 255f};
        if (wpm == 0.0f)
        {
            return Color.alpha(0);
        }
        else {
            // Colour scale
            float slowCutoff = mYellowThreshold - 15;
            float fastCutoff = (mYellowThreshold + mRedThreshold) / 2;
            float redCutoff = mRedThreshold + 15;
            float r, g, bl;
            if (wpm < slowCutoff) {
                //All green
                r = colorGreen[0] * wpm / slowCutoff;
                g = colorGreen[1] * wpm / slowCutoff;
                bl = colorGreen[2] * wpm / slowCutoff;
            } else if (wpm < fastCutoff) {
                // Example with cutoffs 105 and 140: 122.5 wpm gives scale 0.5, an even mix of
                // yellow and green.
                float scale = (wpm - slowCutoff) / (fastCutoff - slowCutoff);
                r = scale * colorYellow[0] + (1.0f - scale) * colorGreen[0];
                g = scale * colorYellow[1] + (1.0f - scale) * colorGreen[1];
                bl = scale * colorYellow[2] + (1.0f - scale) * colorGreen[2];
            } else if (wpm < redCutoff) {
                float scale = (wpm - fastCutoff) / (redCutoff - fastCutoff);
                r = scale * colorRed[0] + (1.0f - scale) * colorYellow[0];
                g = scale * colorRed[1] + (1.0f - scale) * colorYellow[1];
                bl = scale * colorRed[2] + (1.0f - scale) * colorYellow[2];
            } else {
                //All red
                r = colorRed[0];
                g = colorRed[1];
                bl = colorRed[2];
            }
            // Channels are truncated to 0–255 and alpha is fixed at 255 here, so only the wpm-0
            // case is transparent.
            return Color.argb(255, (int) (r * 255), (int) (g * 255), (int) (bl * 255));
        }
    }

    /**
     * Walks segments from newest to oldest, filling a full-height rectangle between each pair of
     * consecutive points with colorForWpm of the later point, shifted left by mChartPullBackSecs.
     * It stops at the first segment that starts left of the view and skips segments that end
     * before time 0 after the shift.
     */
    private void drawSpeechRateFullColourChart(Canvas canvas, float height) {
        if (mVSpeechForPosition.size() > 0) {
            Paint chartPaint = new Paint();
            chartPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            for (int i = mVSpeechForPosition.size() - 2; i >= 0; i--) {
                float speechRate = mVSpeechForPosition.get(i + 1).getValue();
                float xStart = timeToX(mVSpeechForPosition.get(i).getTime()
                        - mChartPullBackSecs);
                float xEnd = timeToX(mVSpeechForPosition.get(i + 1).getTime()
                        - mChartPullBackSecs);

                if (xStart < 0) {
                    break;
                }
                if ((mVSpeechForPosition.get(i + 1).getTime()
                        - mChartPullBackSecs) < 0) {
                    continue;
                }
                // Calculate colour between
                int backgroundColorInt = colorForWpm(speechRate);
                chartPaint.setColor(backgroundColorInt);
                canvas.drawRect(xStart, height, xEnd, 0,
                        chartPaint);
            }
        }
    }

    /**
     * Draws zone bands rather than a gradient. Consecutive points in the same classifyWpm zone
     * merge into one rectangle, coloured white for silence, blue below the yellow threshold,
     * yellow below red and red otherwise, with the same pull-back shift as the full-colour chart.
     */
    private void drawSpeechRateChart(Canvas canvas, float height) {
        if (mVSpeechForPosition.size() > 0) {
            final int[] blueColours = new int[]{Color.argb(255, 26, 201, 236),
                    Color.argb(255, 0, 124, 228)};
            final int[] yellowColours = new int[]{Color.argb(255, 255, 179, 41),
                    Color.argb(255, 255, 179, 41)};

            for (int i = mVSpeechForPosition.size() - 2; i >= 0; i--) {
                // Find the end point
                float speechRateFrom = mVSpeechForPosition.get(i).getValue();
                float speechRateTo = mVSpeechForPosition.get(i + 1).getValue();
                // Moves i back past earlier points in the same zone as speechRateTo, so one band
                // spans the run up to end and the outer loop resumes before it.
                int end = i + 1;
                while (i > 0 && classifyWpm(speechRateFrom) == classifyWpm(speechRateTo)) {
                    // Merge preceding points that fall in the same zone
                    speechRateFrom = mVSpeechForPosition.get(--i).getValue();
                }
                float xStart = timeToX(mVSpeechForPosition.get(i).getTime()
                        - mChartPullBackSecs);
                float xEnd = timeToX(mVSpeechForPosition.get(end).getTime()
                        - mChartPullBackSecs);

                if ((mVSpeechForPosition.get(end).getTime()
                        - mChartPullBackSecs) < 0) {
                    continue;
                }

                if (classifyWpm(speechRateTo) == -1) {
                    canvas.drawRect(xStart, height, xEnd, 0,
                            mWhitePaint);
                } else if (speechRateTo < mYellowThreshold) {// slow
                    // Horizontal gradient across the band, from light cyan to a darker blue.
                    final Shader blueGradient = new LinearGradient(xStart, 0,
                            xEnd, 0, blueColours[0], blueColours[1],
                            Shader.TileMode.CLAMP);
                    mBluePaint.setShader(blueGradient);
                    canvas.drawRect(xStart, height, xEnd, 0,
                            mBluePaint);
                } else if (speechRateTo < mRedThreshold) {
                    canvas.drawRect(xStart, height, xEnd, 0,
                            mYellowPaint);
                } else {// too fast
                    final Shader redGradient = new LinearGradient(xStart, 0, xEnd,
                            0, yellowColours[0], yellowColours[1],
                            Shader.TileMode.CLAMP);
                    mYellowPaint.setShader(redGradient);
                    canvas.drawRect(xStart, height, xEnd, 0,
                            mRedPaint);
                }
            }
        }
    }
    /**
     * Draws every fifth down-sampled voice-activity point in the window as a vertical bar centred
     * at mid-height, of length value × 0.85 × height. When there are fewer points than units of
     * width, padding pushes the bars to the right edge.
     */
    private void drawWaveform(Canvas canvas, float width, float height) {
        int renderSampEnd = timeToDownSampleIndex(mTimeOnTheRight);
        // Start Index
        int renderSampStart = timeToDownSampleIndex(mTimeOnTheLeft);
        float padding = Math.max(0, width - mDownSampledVoiceActivity.size());
        final float i0PlusPadding = renderSampStart + padding;
        // While the start index and padding stay the same, each frame shifts the bars left by
        // 1/factor unit to scroll smoothly between data points; once the start moves on, the shift
        // resets to 0.
        if (i0PlusPadding != mPrevI0PlusPadding) {
            // Reset scroll
            mDx = 0;
            mPrevI0PlusPadding = i0PlusPadding;
        } else {
            mDx += 1f / mDownSampleFactor;
        }

        float y_wav;
        for (int i = renderSampStart; i < renderSampEnd; i++) {
            y_wav = mDownSampledVoiceActivity.get(i) * WAVEFORM_HEIGHT_FACTOR;
            // Bars are chosen by absolute index, so the same points stay drawn as the window
            // moves.
            if (i % WAVEFORM_PLOT_EVERY_N_SAMPLES == 0) {
                final float xWav = i + padding - renderSampStart - mDx;
                // Example: value 1.0 spans 0.075 × height to 0.925 × height, and value 0 draws a
                // zero-length line at the middle.
                canvas.drawLine(xWav, (1 - y_wav) * height / 2, xWav,
                        (y_wav + 1) * height / 2, mWaveformPaint);
            }
        }
    }
    /**
     * Plots every other rate point as a connected white line, with 0 wpm at the bottom and 150 wpm
     * at yPadding / 2 below the top. The line ends near the right edge, shifted left by the
     * pull-back distance.
     */
    private void drawVSpeechWaveform(Canvas canvas, final float yPadding, final float width, float height) {
        if (!mShowVSpeechLine)
            return;
        // Units per rate point. With factor 2, each update adds one down-sampled point and one
        // rate point, so this is about 1.
        float vSpeechWidth = (float) mDownSampledVoiceActivity.size()
                / mVSpeechForPosition.size();
        float xBefore = 0;
        float yBefore = 0;
        boolean drawPrevLine = false;
        float speechRate, x, y;
        for (int idx = 0; idx < mVSpeechForPosition.size(); idx = idx + 2) {
            // Pull-back time in units: width divided by the window's seconds gives units per
            // second. Points with a smaller index are skipped.
            int redrawIndex = (int) (width / (mTimeOnTheRight - mTimeOnTheLeft) * mChartPullBackSecs);
            if (idx >= redrawIndex) {
                speechRate = mVSpeechForPosition.get(idx).getValue();
                x = idx * vSpeechWidth
                        + width
                        - mVSpeechForPosition.size()
                        * vSpeechWidth - redrawIndex;
                // Example: with height 160 and padding 2.5, 75 wpm gives 160 − 0.5 × 158.75 =
                // 80.6.
                y = (height - speechRate / 150 * (height - yPadding / 2));
                // Draw line
                if (!drawPrevLine) {
                    xBefore = x;
                    yBefore = y;
                    drawPrevLine = true;
                }

                canvas.drawLine(xBefore, yBefore, x, y, mVSpeechLinePaint);
                xBefore = x;
                yBefore = y;
            }
        }
    }

    /**
     * Shows the newest rate, truncated to an integer, at x = 45 in the vertical middle, with the
     * unit label 16 units below. Nothing is drawn when the option is off or before any point
     * exists.
     */
    private void drawWpmValue(Canvas canvas, float height)
    {
        if (mShowVSpeechValue && this.mVSpeechForPosition.size() > 0)
        {
            VSpeechTimeValue lastVSpeech = this.mVSpeechForPosition.get(this.mVSpeechForPosition.size() - 1);
            String valueStr = "" + (int)lastVSpeech.getValue();
            canvas.drawText(valueStr, 45.f, height / 2, mVSpeechValueTextPaint);
            canvas.drawText("wpm", 45.f, height / 2 + 16, mWPMTextPaint);
        }
    }
    /**
     * Steps through each whole second from the floor of the left edge to one past the right edge.
     * At multiples of 5 it draws an mm:ss label 26 units below the chart and a 10-unit tick.
     * Negative times are skipped, and nothing is drawn until audio has been captured.
     */
    private void drawAxis(Canvas canvas, float height) {
        if (mRecordedAudioNumSamples > 0) {
            int N_LINES = 1;
            int time_interval_sec = 5;

            for (float time_sec = (float) Math.floor(mTimeOnTheLeft); time_sec < mTimeOnTheRight
                    + N_LINES; time_sec += N_LINES) {
                if (time_sec >= 0) {
                    float x = timeToX(time_sec);
                    if ((int) time_sec % time_interval_sec == 0) {
                        // Example: 75 s gives minutes 1 and seconds 75 − 60 = 15, so "01:15".
                        String timeString = String.format("%02d:%02d",
                                (int) (time_sec / 60), (int) (time_sec - ((int) (time_sec / 60)) * 60));

                        canvas.drawText(timeString, x, height + 26,
                                mTextPaint);

                        canvas.drawLine(x, height, x, height + 10, mAxisHighlightedTickPaint);
                    }
                }
            }
        }
    }

    /**
     * Builds the paints and empty lists only; thresholds, down-sample factor, feedback flags and
     * audio source come from the setters.
     */
    public SpeechRateView(Context context) {
        super(context);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.BLACK);
        mBackgroundPaint.setAlpha(13);

        // Cyan 1ac9ec
        mBluePaint = new Paint();
        mBluePaint.setColor(Color.argb(255, 26, 201, 236));

        // Yellow ffb329
        mYellowPaint = new Paint();
        mYellowPaint.setColor(Color.argb(255, 255, 179, 41));

        // Red dc3448
        mRedPaint = new Paint();
        mRedPaint.setColor(Color.argb(255, 220, 52, 72));
        // Translucent white
        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.WHITE);
        mWhitePaint.setAlpha(20);
        // Navy 1e1a4b
        mWaveformPaint = new Paint();
        mWaveformPaint.setColor(Color.argb(255, 30, 26, 75));
        mWaveformPaint.setStrokeWidth(2.5f);
        mWaveformPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Black
        mAxisHighlightedTickPaint = new Paint();
        mAxisHighlightedTickPaint.setColor(Color.BLACK);
        mAxisHighlightedTickPaint.setStrokeWidth(1.5f);
        // Grey
        mAxisTickPaint = new Paint();
        mAxisTickPaint.setColor(Color.GRAY);
        mAxisTickPaint.setStrokeWidth(1.5f);
        mAxisTickPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mVSpeechLinePaint = new Paint();
        mVSpeechLinePaint.setAntiAlias(true);
        mVSpeechLinePaint.setStyle(Paint.Style.STROKE);
        mVSpeechLinePaint.setColor(Color.WHITE);
        mVSpeechLinePaint.setStrokeWidth(2.5f);
        mVSpeechLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mTextPaint = new Paint(Paint.LINEAR_TEXT_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(pxFromDp(context, 16));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mVSpeechValueTextPaint = new Paint(Paint.LINEAR_TEXT_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        mVSpeechValueTextPaint.setColor(Color.WHITE);
        mVSpeechValueTextPaint.setTextSize(pxFromDp(context, 32));
        mVSpeechValueTextPaint.setTextAlign(Paint.Align.CENTER);
        mWPMTextPaint = new Paint(Paint.LINEAR_TEXT_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        mWPMTextPaint.setColor(Color.WHITE);
        mWPMTextPaint.setTextSize(pxFromDp(context, 12));
        mWPMTextPaint.setTextAlign(Paint.Align.CENTER);

        mRecordedAudioNumSamples = 0;

        mVoiceActivity = new ArrayList<Float>();
        mDownSampledVoiceActivity = new ArrayList<Float>();
        mVSpeechForPosition = new ArrayList<VSpeechTimeValue>();

        // Starting the frame counter at the period makes the first coloured update send an event
        // at once, since 6 − 0 > 5.
        mNowFrames = COLOUR_UPDATE_PERIOD_FRAMES;
        mLastColourUpdateFrames = 0;

        mCurrentRed = 0.0;
        mCurrentGreen = 0.0;
        mCurrentBlue = 0.0;
        mCurrentAlpha = 0.0;
        mLastColouredRed = 0.0;
        mLastColouredGreen = 0.0;
        mLastColouredBlue = 0.0;
        mLastColouredAlpha = 0.0;

        mTimeSinceLastTap = 0;
        mIsBuzzing = false;
        mBuzzCount = 0;
    }

    /**
     * Returns dp unchanged; the density scaling applied by canvas.scale in onDraw also scales text
     * drawn with these sizes.
     */
    public float pxFromDp(final Context context, final float dp) {
        return dp;
    }

    /**
     * Encoder state, valid between startEncoder and stopEncoder; the file stream receives
     * ADTS-framed AAC.
     */
    MediaCodec mEncoder;
    MediaCodec.BufferInfo mEncoderBufferInfo;
    int mEncoderBufferSizeBytes;
    FileOutputStream mEncoderFOS;

    /**
     * Session file path set in startRecording; the .vspeech and .va files reuse it with their own
     * extensions.
     */
    String mSavedFilePath;

    /**
     * Configures an AAC-LC encoder for 16 kHz mono 16-bit PCM at 32 kbit/s, starts it and opens
     * mSavedFilePath for output, so startRecording sets that path first. If creation or
     * configuration throws, the codec is released and the method returns before start.
     */
    private void startEncoder() {
        try {
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mEncoderBufferSizeBytes =
                    AudioRecord.getMinBufferSize(RECORDING_FREQUENCY_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, RECORDING_FREQUENCY_HZ);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNELS);
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            // Caps one input buffer at the recorder's minimum 16-bit buffer size for these
            // settings.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mEncoderBufferSizeBytes);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        } catch (Exception e) {
            Log.w("SpeechRateView", e);
            if (mEncoder != null) {
                mEncoder.release();
            }
            return;
        }

        mEncoderBufferInfo = new MediaCodec.BufferInfo();
        mEncoder.start();

        try {
            mEncoderFOS = new FileOutputStream(mSavedFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the file before stopping the codec; stopRecording calls it only after the
     * end-of-stream input and its drained output.
     */
    private void stopEncoder() {
        try {
            mEncoderFOS.flush();
            mEncoderFOS.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mEncoderFOS = null;

        mEncoder.stop();
        mEncoder.release();
    }

    /**
     * Waits up to 10 ms (10000 µs) for a free input buffer; if none comes, the chunk is not queued
     * and the method still returns true. It returns false only when the codec throws
     * IllegalStateException, which also makes encodeAudio skip draining.
     */
    private boolean handleCodecInput(int inputLengthSamples, float[] inputChunk, boolean lastAudio) {
        try {
            int inputBufferIndex = mEncoder.dequeueInputBuffer(10000);

            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mEncoder.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                for (float sample : inputChunk) {
                    // Scales float samples in −1..1 to 16-bit values, so 0.5 gives 16383. Every
                    // element of the array is written, but only inputLengthSamples × 2 bytes are
                    // queued.
                    short shortSample = (short) (Short.MAX_VALUE * sample);
                    inputBuffer.putShort(shortSample);
                }
                mEncoder.queueInputBuffer(inputBufferIndex, 0,
                        inputLengthSamples * 2, 0,
                        (lastAudio) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Drains every output buffer ready now (timeout 0) and writes each encoded frame to the file
     * behind a 7-byte ADTS header. It stops when the codec reports nothing ready or throws; other
     * negative codes, such as a format change, are just followed by another dequeue.
     */
    private void handleCodecOutput() throws IOException {

        int outputBufferIndex;
        try {
            outputBufferIndex = mEncoder.dequeueOutputBuffer(mEncoderBufferInfo, 0);
        } catch (IllegalStateException e) {
            System.out.println("dequeueOutputBuffer exception: " + e);
            outputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            try {
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputBufferIndex);
                    outputBuffer.position(mEncoderBufferInfo.offset);
                    outputBuffer.limit(mEncoderBufferInfo.offset + mEncoderBufferInfo.size);

                    // The codec-config buffer is skipped, so only audio frames reach the file.
                    if ((mEncoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                            != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        byte[] header = createAdtsHeader(
                                mEncoderBufferInfo.size - mEncoderBufferInfo.offset);

                        // AAC ADTS do not include configuration data
                        mEncoderFOS.write(header);
                        byte[] data = new byte[outputBuffer.remaining()];
                        outputBuffer.get(data);
                        mEncoderFOS.write(data);
                    }

                    // Hands the buffer back to the codec so that it can be reused for later
                    // output.
                    outputBuffer.clear();
                    mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                }

                outputBufferIndex = mEncoder.dequeueOutputBuffer(mEncoderBufferInfo, 0);

            } catch (IllegalStateException e) {
                System.out.println("dequeueOutputBuffer exception: " + e);
                break;
            }
        }
    }

    /**
     * Queues one chunk, then drains whatever output is ready. It is called once per chunk on the
     * recording thread and once more from stopRecording for the end of the stream.
     */
    private void encodeAudio(float[] inputChunk, int inputLengthSamples, boolean lastAudio) {
        try {
            if (handleCodecInput(inputLengthSamples, inputChunk, lastAudio)) {
                handleCodecOutput();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the message in a one-field JSON object and logs it as a "debug" analytics event; a
     * JSONException is only printed.
     */
    private void debugLog(String message)
    {
        try {
            String json_str = "{s: '" + message + "'}";
            JSONObject jsonObj = new JSONObject(json_str);

            Amplitude.getInstance().logEvent("debug", jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored while a session runs. Clears all per-session lists and counters and seeds a silent
     * point. Then it creates TalkSpeed, loads the voice profile into it, opens the recorder and
     * starts the encoder, and only then starts the capture thread, which needs all of these in
     * place.
     */
    public void startRecording()
    {
        if (mIsRecording) {
            System.out.println("(skipped)");
            return;
        }
        mIsRecording = true;

        mTimeOnTheLeft = 0;
        mTimeOnTheRight = 0;

        mRecordedAudioNumSamples = 0;
        mDownSampledVoiceActivity.clear();
        mVoiceActivity.clear();
        mNumSamplesProcessed = 0;
        mVSpeechForPosition.clear();
        // Seeds the lists with a silent point at time 0, which also moves the right edge to 0.04
        // s.
        onTalkSpeed(0.f, 0.f);

        // Uses the thresholds and pull-back from the setters, with pull-back passed in ms. Loading
        // the voice profile comes after because it calls into this TalkSpeed.
        mTalkSpeed = new TalkSpeed(mWpmMin, mWpmMax, RATE_UPDATE_MS, WPM_SCALE, mChartPullBackSecs * 1000,
                mVoiceIdDistThreshold, false, this);
        loadVoiceIdProfileFromFile();

        int bufferSizeBytes = AudioRecord.getMinBufferSize(RECORDING_FREQUENCY_HZ, RECORDING_CHANNELS, RECORDING_ENCODING);
        // Float samples take 4 bytes, so the byte minimum is divided by 4, and at least 1600
        // samples (100 ms) are buffered. The recorder gets this size back in bytes, × 4.
        mBufferSizeSamples = Math.max(BUFFER_SIZE_SAMPLES, bufferSizeBytes / 4);
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The result is only logged; the source actually used is mAndroidAudioProfile.
        String tryUnprocessed = am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED);
        if (tryUnprocessed != null) {
            System.out.println("AudioSource: UNPROCESSED");
        } else {
            System.out.println("AudioSource: VOICE_RECOGNITION");
        }
        mAudioRecord = new AudioRecord(mAndroidAudioProfile,
                RECORDING_FREQUENCY_HZ, RECORDING_CHANNELS,
                RECORDING_ENCODING, mBufferSizeSamples * 4);
        mAudioRecord.getState();
        // Named by seconds since the epoch, inside the app's private files directory.
        mSavedFilePath = getContext().getFilesDir() + "/" + System.currentTimeMillis() / 1000 + ".aac";
        System.out.println("FILE PATH: " + mSavedFilePath);
        startEncoder();


        // The encoder is already running before the first read.
        mAudioRecord.startRecording();

        mRecordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                captureAudio();
            }
        }, "AudioRecorder Thread");
        mRecordingThread.start();
    }

    /**
     * Reads the whole file into a byte array sized from its length; any exception, such as a
     * missing file, is printed and an empty array is returned.
     */
    private byte[] readFile(String filePath) {
        byte[] b = new byte[0];
        try {
            File file = new File(filePath);

            //init array with file length
            b = new byte[(int) file.length()];
            FileInputStream fs = new FileInputStream(file);
            fs.read(b);
            fs.close();
        } catch (Exception e) {
            System.out.println("Error is:" + e.getMessage());
        }
        return b;
    }
    /**
     * Decodes the profile file as big-endian 4-byte floats, ignoring trailing bytes (10 bytes give
     * 2 floats), and passes the array to TalkSpeed. A missing or empty file gives an empty array.
     * mTalkSpeed must already exist.
     */
    private void loadVoiceIdProfileFromFile() {
        final String voiceIdProfilePath = this.getContext().getFilesDir() + "/" + VOICE_ID_PROFILE_FILE;
        System.out.println("Loading Voice ID profile: " + voiceIdProfilePath);

        final byte[] bytes = readFile(voiceIdProfilePath);
        int num_floats = bytes.length / 4;
        float[] voiceIdProfile = new float[num_floats];

        if (num_floats > 0) {
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(bytes));
            for (int idx = 0; idx < num_floats; idx++) {
                try {
                    voiceIdProfile[idx] = inputStream.readFloat();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        for (int idx = 0; idx < num_floats; idx++) {
            System.out.println("HFA: profile[" + idx + "] = " + voiceIdProfile[idx]);
        }
        this.mTalkSpeed.setVoiceId(voiceIdProfile);
    }
    /**
     * Body of the recording thread. Each pass blocks until 320 samples are read and sends them to
     * the encoder. It then feeds TalkSpeed one chunk at a time while more than a full chunk is
     * unprocessed.
     */
    private void captureAudio() {
        if (mReadBuffer == null || mReadBuffer.length != CHUNK_NUM_SAMPLES) {
            mReadBuffer = new float[CHUNK_NUM_SAMPLES];
        }
        // While recording
        while (mIsRecording) {
            int samplesRead = mAudioRecord.read(mReadBuffer, 0, CHUNK_NUM_SAMPLES, AudioRecord.READ_BLOCKING);

            // Feed audio to encoder
            encodeAudio(mReadBuffer, samplesRead, false);

            mRecordedAudioNumSamples = mRecordedAudioNumSamples
                    + samplesRead;

            if (mInputAudio == null || mInputAudio.size() != CHUNK_NUM_SAMPLES) {
                mInputAudio = new ArrayList<Float>(CHUNK_NUM_SAMPLES);
            }
            // The test is strictly greater, so analysis trails capture by one chunk: after reads
            // totalling 320 nothing is fed, and after 640 one chunk is fed and 320 remain.
            while (mRecordedAudioNumSamples - mNumSamplesProcessed > CHUNK_NUM_SAMPLES)
            {
                mInputAudio.clear();
                for (int i = 0; i < CHUNK_NUM_SAMPLES; i++) {
                    // Copies from mReadBuffer, the buffer just filled by the read.
                    mInputAudio.add(mReadBuffer[i]);
                }
                int talkSpeedErrorCode = mTalkSpeed.feedAudio(mInputAudio);
                // A non-zero code from TalkSpeed records a silent point in its place.
                if (talkSpeedErrorCode != 0) {
                    onTalkSpeed(0.f, 0.f);
                }
                mNumSamplesProcessed += CHUNK_NUM_SAMPLES;
            }
        }
    }
    /**
     * Does nothing unless recording. Clearing the flag and stopping the microphone end the capture
     * loop, which is joined before the recorder is released. The encoder then gets a final empty
     * input that marks the end of the stream, and its output is drained before the file closes.
     * The encoder is stopped, and results are saved and reported, only if an AudioRecord existed
     * (and for results, saveResults is true). TalkSpeed is destroyed either way.
     */
    public void stopRecording(boolean saveResults) {
        System.out.println("============ stopRecording() ============");
        if (!mIsRecording) {
            System.out.println("(skipped)");
            return;
        }
        mIsRecording = false;
        if (mAudioRecord != null) {
            mAudioRecord.stop();

            try {
                // Joined before release so the capture thread is no longer reading when the
                // recorder is released.
                mRecordingThread.join();
            } catch (InterruptedException e) {
                System.out.println("/!\\ stopRecording: recording thread join failed");
                e.printStackTrace();
            }
            mRecordingThread = null;
            mAudioRecord.release();
            mAudioRecord = null;
            // A zero-length end-of-stream input is queued and its output drained before the file
            // is closed.
            encodeAudio(new float[1], 0, true);
            stopEncoder();

            if (saveResults) {
                System.out.println("vSpeech:");
                // Pairs of big-endian floats, time then wpm, one pair per rate point, next to the
                // .aac file.
                final String vSpeechFilePath = mSavedFilePath.replaceAll("\\.aac$", ".vspeech");
                try (DataOutputStream vSpeechOutputFile = new DataOutputStream(new FileOutputStream(vSpeechFilePath))) {
                    for (int idx = 0; idx < mVSpeechForPosition.size(); idx++) {
                        vSpeechOutputFile.writeFloat(mVSpeechForPosition.get(idx).getTime());
                        vSpeechOutputFile.writeFloat(mVSpeechForPosition.get(idx).getValue());
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                System.out.println("Voice activity:");
                // One big-endian float per raw voice-activity entry.
                final String voiceActivityFilePath = mSavedFilePath.replaceAll("\\.aac$", ".va");
                try (DataOutputStream voiceActivityOutputFile = new DataOutputStream(new FileOutputStream(voiceActivityFilePath))) {
                    for (int idx = 0; idx < mVoiceActivity.size(); idx++) {
                        voiceActivityOutputFile.writeFloat(mVoiceActivity.get(idx));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                calculateResults();

                // Get only the file name
                String fileName = mSavedFilePath.substring(mSavedFilePath.lastIndexOf("/")+1);

                final WritableMap recordingActivityMap = Arguments.createMap();
                recordingActivityMap.putDouble("redPercentage", mRedPercentage);
                recordingActivityMap.putDouble("yellowPercentage", mYellowPercentage);
                recordingActivityMap.putDouble("greenPercentage", mGreenPercentage);
                recordingActivityMap.putDouble("silencePercentage", mSilencePercentage);
                recordingActivityMap.putString("filePath", fileName);
                recordingActivityMap.putDouble("averageWpm", mAverageWpm);
                recordingActivityMap.putDouble("stdDev", mStdDev);
                // Duration is the final right-edge time, 0.02 s per raw voice-activity entry.
                recordingActivityMap.putDouble("durationSecs", mTimeOnTheRight);

                WritableMap jsonWritable = Arguments.createMap();
                jsonWritable.putMap("recordingActivity", recordingActivityMap);

                ReactContext contextR = (ReactContext) getContext();
                contextR.getJSModule(RCTEventEmitter.class).receiveEvent(
                        getId(),
                        "topRecordingSaved",
                        jsonWritable
                );
            }
        }
        System.out.println("HFA: SpeechRateView: talkspeed.destroy()");
        // TalkSpeed is released even when nothing was saved; the next startRecording builds a new
        // one.
        mTalkSpeed.destroy();
        System.out.println("HFA: SpeechRateView: talkspeed out of scope");
        mTalkSpeed = null;
    }

    /**
     * Counts rate points per classifyWpm zone and averages wpm over non-silent points only. It
     * then takes the standard deviation around that average over all points, silent ones included,
     * and turns the counts into percentages of all points. Example with yellow 120, red 160 and
     * values 0, 100, 200: silence, green and red are 33.3% each, the average is 150, and the
     * deviation is sqrt((150² + 50² + 50²) / 3) ≈ 95.7.
     */
    public void calculateResults()
    {
        // Find res values
        mAverageWpm = 0;
        mStdDev = 0;
        mRedPercentage = 0;
        mYellowPercentage = 0;
        mGreenPercentage = 0;
        mSilencePercentage = 0;
        for (int i = 0; i < mVSpeechForPosition.size(); i++) {
            VSpeechTimeValue tv = mVSpeechForPosition.get(i);
            int zone = classifyWpm(tv.getValue());
            switch (zone) {
                case -1:
                    mSilencePercentage += 1;
                    break;
                case 0:
                    mAverageWpm += tv.getValue();
                    mGreenPercentage += 1;
                    break;
                case 1:
                    mAverageWpm += tv.getValue();
                    mYellowPercentage += 1;
                    break;
                case 2:
                    mAverageWpm += tv.getValue();
                    mRedPercentage += 1;
                    break;
            }
        }
        // Guards the mean when every point is silent.
        if (mVSpeechForPosition.size() > mSilencePercentage)
            mAverageWpm = mAverageWpm
                    / (mVSpeechForPosition.size() - mSilencePercentage);
        else
            mAverageWpm = 0;
        for (int i = 0; i < mVSpeechForPosition.size(); i++) {
            VSpeechTimeValue tv = mVSpeechForPosition.get(i);
            mStdDev = mStdDev + (mAverageWpm - tv.getValue())
                    * (mAverageWpm - tv.getValue());
        }
        mStdDev = (float) Math.sqrt(mStdDev
                / mVSpeechForPosition.size());

        mGreenPercentage = mGreenPercentage * 100
                / mVSpeechForPosition.size();
        mYellowPercentage = mYellowPercentage * 100
                / mVSpeechForPosition.size();
        mRedPercentage = mRedPercentage * 100
                / mVSpeechForPosition.size();
        mSilencePercentage = mSilencePercentage * 100
                / mVSpeechForPosition.size();
    }

    /**
     * Writes TalkSpeed's debug state to a private file and offers it as an attachment in an email
     * draft with device and build details. It needs a live TalkSpeed, so it works only while
     * recording. Write errors are swallowed, and the draft is still prepared.
     */
    public void saveLastFewSeconds(ReactApplicationContext context) {
        System.out.println("============ saveLastFewSeconds() ============");
        final byte[] state = mTalkSpeed.getDebugState();
        try (FileOutputStream fos = context.openFileOutput(DEBUG_STATE_FILENAME, Context.MODE_PRIVATE)) {
            fos.write(state);

        }
        catch (Exception e)
        {
        }

        Intent i= new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The mailto selector limits the matching apps to email clients, while the multiple-send
        // action still allows several attachments.
        i.setSelector( new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));

        String modelObject = Build.MANUFACTURER + " / " + Build.MODEL;
        String versionName = "?";
        String versionNumber = "?";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            // versionCode becomes the build number shown in the body.
            int versionCode = pInfo.versionCode;
            versionNumber = versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String bodyText = "OS: Android\n" +
                "Device: " + modelObject + "\n" +
                "Build number: " + versionNumber + "\n" +
                "\n" +
                "*** The email attachments include the last 30 seconds of audio recording ***\n" +
                "Please always try to include a screenshot when an error occurs and attach it to this email.\n" +
                "\n" +
                "Observed behaviour:\n" +
                "\n" +
                "Expected behaviour:\n" +
                "\n" +
                "Comments:\n";

        final String subject = "Voxmeter app feedback";
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, bodyText);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
        i.putExtra(Intent.EXTRA_CC, new String[] { "team@app.example" });

        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String authority = context.getApplicationContext().getPackageName() + ".provider";
        final String debugStateFilePath = context.getFilesDir() + "/" + DEBUG_STATE_FILENAME;

        // Add the attachments to the intent
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Uri uri = FileProvider.getUriForFile(context, authority, new File(debugStateFilePath));
        uris.add(uri);

        // Every app that can handle the draft gets read and write access to the attachment URI,
        // since the chooser may hand it to any of them.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        //check if there is any app to send mail to
        List<ResolveInfo> resolveInfoFinal = context.getPackageManager()
                .queryIntentActivities(i, 0);

        //if app not installed
        if (resolveInfoFinal == null || resolveInfoFinal.size() == 0) {
            // No email app available: nothing to send
        } else if (resolveInfoFinal.size() == 1) {
            //start intent
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(i);
            } catch (Exception e) {
                String s = e.getMessage();
                System.out.println(s);
            }
        } else {
            //present list of applications for user to choose
            Intent chooserIntent = Intent.createChooser(i, "Send Mail");
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(chooserIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Zones are -1 for silence (0 or less), 0 below yellow, 1 from yellow up to red and 2 from red
     * on; a value equal to a threshold goes into the higher zone. Example with 120/160: 120 gives
     * 1, 159.9 gives 1 and 160 gives 2.
     */
    private int classifyWpm(float wpm)
    {
        if (wpm <= 0.0f)
            return -1; // silence
        if (wpm < mYellowThreshold)
            return 0; // green
        if (wpm < mRedThreshold)
            return 1; // yellow
        return 2; // red
    }

    /**
     * Builds the 7-byte ADTS header for one AAC frame: object type LC (stored as profile − 1),
     * sampling-frequency index 8, one channel, and a 13-bit frame length that counts the header.
     * Example: packetLen 100 gives length 107, stored as 0 in the low 2 bits of byte 3, 107 >> 3 =
     * 13 in byte 4 and (107 & 7) << 5 | 0x1f = 127 in byte 5.
     */
    private byte[] createAdtsHeader(int packetLen) {
        int profile = 2; // AAC LC
        int freqIdx = SAMPLE_RATE_INDEX; // 16KHz
        int chanCfg = CHANNELS; // mono

        int fullLen = packetLen + 7; // add header len to packet
        byte[] adtsHeader = new byte[7];
        adtsHeader[0] = (byte) 0xFF; // Sync Word
        adtsHeader[1] = (byte) 0xF1; // MPEG-4, Layer (0), No CRC
        adtsHeader[2] = (byte) ((profile - 1) << 6);
        adtsHeader[2] |= (freqIdx & 0xF) << 2;
        adtsHeader[2] |= (chanCfg & 0x4) >> 2;
        adtsHeader[3] = (byte) ((chanCfg & 0x3) << 6);
        adtsHeader[3] |= (fullLen >> 11) & 0x3;
        adtsHeader[4] = (byte) ((fullLen >> 3) & 0xFF);
        // The 0x1f here and the 0xFC in byte 6 set the 11-bit buffer fullness to all ones, and the
        // last two bits declare one raw data block in the frame.
        adtsHeader[5] = (byte) (((fullLen & 0x7) << 5) | 0x1f);
        adtsHeader[6] = (byte) 0xFC;

        return adtsHeader;
    }

    /**
     * Does nothing while an episode is running, so repeated red triggers cannot restart its count.
     */
    private void startBuzzing() {
        if (mIsBuzzing)
        {
            return;
        }
        mIsBuzzing = true;
        mBuzzCount = 0;
    }

    /**
     * Linear map from the window's seconds to view units. Example: with left 10 s, right 26 s and
     * width 400, 18 s maps to 200 and 10 s to 0; times left of the window give negative x.
     */
    private float timeToX(float timeSeconds) {
        return (timeSeconds - mTimeOnTheLeft)
                / (mTimeOnTheRight - mTimeOnTheLeft) * mViewportWidth;
    }
    /**
     * Plain setters. Each value takes effect when the next update, draw or recording start reads
     * it, except the voice-ID threshold, which onDraw forwards to a running TalkSpeed.
     */
    public void setAndroidAudioProfile(int audioProfile) { mAndroidAudioProfile = audioProfile; }
    public void setAudioFeedback(boolean audioFeedback) { mAudioFeedback = audioFeedback; }
    public void setChartPullBackSecs(int chartPullBackSecs) { mChartPullBackSecs = chartPullBackSecs; }
    public void setDownSampleFactor(int downSampleFactor) { mDownSampleFactor = downSampleFactor; }
    public void setFileName(String fileName) { mFileName = fileName; }
    public void setHapticFeedback(boolean hapticFeedback) { mHapticFeedback = hapticFeedback;}
    public void setMode(int mode) { mMode = mode; }
    public void setRedThreshold(int redThreshold) { mRedThreshold = redThreshold; }
    public void setShowColouredBackground(boolean showColouredBackground) { mShowColouredBackground = showColouredBackground; }
    public void setShowColouredFeedback(boolean showColouredFeedback) { mShowColouredFeedback = showColouredFeedback; }
    public void setShowContinuousSpectrum(boolean showContinuousSpectrum) { mShowContinuousSpectrum = showContinuousSpectrum; }
    public void setShowVSpeechLine(boolean showVSpeechLine) { mShowVSpeechLine = showVSpeechLine; }
    public void setShowVSpeechValue(boolean showVSpeechValue) { mShowVSpeechValue = showVSpeechValue; }
    public void setVoiceIdDistThreshold(float voiceIdDistThreshold) { mVoiceIdDistThreshold = voiceIdDistThreshold; }
    public void setWpmMax(int wpmMax) { mWpmMax = wpmMax; }
    public void setWpmMin(int wpmMin) { mWpmMin = wpmMin; }
    public void setWpmScale(int wpmScale) { mWpmScale = wpmScale; }
    public void setYellowThreshold(int yellowThreshold) { mYellowThreshold = yellowThreshold; }

    /**
     * Last threshold forwarded to TalkSpeed; starting at -1 makes the first draw forward any
     * non-negative threshold.
     */
    float mPrevVoiceIdDistThreshold = -1.f;
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Threshold changes reach TalkSpeed here, at draw time, rather than in the setter.
        if (mPrevVoiceIdDistThreshold != mVoiceIdDistThreshold) {
            System.out.println("PANEL: mVoiceIdDistThreshold changed: " + mVoiceIdDistThreshold);
            if (mTalkSpeed != null) {
                mTalkSpeed.setVoiceIdDistThreshold(mVoiceIdDistThreshold);
            }
            mPrevVoiceIdDistThreshold = mVoiceIdDistThreshold;
        }

        canvas.scale(mDensity, mDensity);
        final float width = getWidth() / mDensity;
        final float height = getHeight() / mDensity - 40;
        final float yPadding = 2.5f;

        Rect rect = new Rect();
        this.getDrawingRect(rect);
        // Also sets onTalkSpeed's window width, so the time window follows the view's size.
        mViewportWidth = rect.width() / mDensity;

        canvas.drawRect(0, 0, width, height, mBackgroundPaint);

        if (mShowColouredFeedback) {
            if (mShowContinuousSpectrum) {
                drawSpeechRateFullColourChart(canvas, height);
            } else {
                drawSpeechRateChart(canvas, height);
            }
        }

        drawWaveform(canvas, width, height);
        drawVSpeechWaveform(canvas, yPadding, width, height);
        drawWpmValue(canvas, height);
        drawAxis(canvas, height);
    }
}
