/*
 * Records mono 16 kHz float PCM from the microphone on a background thread, feeds it in fixed
 * 320-sample chunks to a TalkSpeed instance, and draws a live waveform, a spoken-time counter and
 * a progress bar. TalkSpeed reports back through onTalkSpeed, which adds to the spoken time while
 * the level is above threshold and collects positive speech values. start resets all state and
 * launches capture. Once spoken time reaches ten seconds, the capture thread sends a "topComplete"
 * event with the averaged speech value to React Native and calls stop. stop ends capture, writes
 * the voice profile and the raw audio to the app files directory, and destroys TalkSpeed.
 * mRecordedAudio is written by the capture thread and read by onDraw on the UI thread.
 */
package com.dormedex.speechapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;
import android.view.View;

import com.amplitude.api.Amplitude;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the TalkSpeed delegate, so the TalkSpeed created in start calls back into onTalkSpeed.
 */
public class VoiceIdTrainerView extends View
        implements TalkSpeedDelegate {

    private final static String AUDIO_FILE_NAME = "training_audio_v1.raw";
    private final static String VOICE_ID_PROFILE_FILE_NAME = "voice_id_profile.dat";

    private static final int RECORDING_FREQUENCY_HZ = 16000;
    private static final int RECORDING_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Float encoding stores each sample in 4 bytes, which is why byte sizes are divided or
     * multiplied by 4 in start.
     */
    private static final int RECORDING_ENCODING = AudioFormat.ENCODING_PCM_FLOAT;

    /**
     * Counts only time judged as speaking, not wall-clock time, so a silent user never reaches
     * completion.
     */
    private static final int TOTAL_TRAINING_TIME_MSECS = 10000;
    private static final float VOICE_ID_DIST_THRESHOLD = 0.3f;

    private static final int SPEECH_RATE_DELAY_MSECS = 4000;
    /**
     * Compared against the spl argument of onTalkSpeed to decide whether a callback counts as
     * speaking.
     */
    private static final float SPEAKING_SPL_THRESHOLD = 0.5f;

    private static final int WPM_MIN = 35;
    private static final int WPM_MAX = 150;
    private static final int WPM_SCALE = 40;
    /**
     * Each speaking callback adds this many milliseconds, so 10000 / 40 = 250 speaking callbacks
     * end the training.
     */
    private static final int RATE_UPDATE_MS = 40;

    private static final int BAR_HEIGHT = 10;

    /**
     * Holds every captured sample since start, including silence; it is cleared only in start.
     */
    List<Float> mRecordedAudio;
    /**
     * Positive speech values collected while speaking; averaged once training completes.
     */
    List<Float> mVSpeech;
    float mSpokenDurationMSecs;
    /**
     * Largest signed sample value seen so far, not the largest magnitude; the waveform uses it as
     * its scale.
     */
    float mMaxSPL;

    private final Paint mBackgroundPaint = new Paint();

    private final Paint mWaveformPaint;

    private final Paint mGreyBarPaint;
    private final Paint mGreenBarPaint;

    private final Paint mLargeTextPaint;
    private final Paint mSmallTextPaint;

    private float mDensity; // pixel scaling factor
    private float mViewportWidth; // viewport width in dp coords (custom view dimensions change for smaller screens)

    /**
     * Written by start and stop and polled by the capture loop on another thread, so volatile
     * makes a cleared flag visible to that loop.
     */
    private volatile boolean mIsRecording;
    private Thread mRecordingThread;

    /* Audio */
    private AudioRecord mAudioRecord;
    /**
     * Lower bound for the AudioRecord buffer, raised in start when the platform minimum is larger.
     */
    private static int BUFFER_SIZE_SAMPLES = 1600; // default buffer size expressed in samples (0.1 secs @ 16kHz)
    private int mBufferSizeSamples;

    private static final int WAVEFORM_PLOT_EVERY_N_SAMPLES = 5;
    /**
     * At 16 kHz, 320 samples is 20 ms of audio; both the hardware read size and the TalkSpeed feed
     * size.
     */
    private static int CHUNK_NUM_SAMPLES = 320; // number of samples processed at a time

    /**
     * Index into mRecordedAudio of the first sample not yet passed to TalkSpeed.
     */
    int mNumSamplesProcessed;

    TalkSpeed mTalkSpeed;

    /**
     * Phase of the "Keep reading" pulse; advanced on every draw.
     */
    float mPulseAngle;

    public VoiceIdTrainerView(Context context) {
        super(context);

        mBackgroundPaint.setColor(Color.WHITE);

        mWaveformPaint = new Paint();
        mWaveformPaint.setColor(Color.argb(255, 30, 26, 75));
        mWaveformPaint.setStrokeWidth(2.5f);
        mWaveformPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mGreyBarPaint = new Paint();
        mGreyBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mGreyBarPaint.setStrokeWidth(BAR_HEIGHT);
        mGreyBarPaint.setColor(Color.rgb(237, 237, 237));

        mGreenBarPaint = new Paint();
        mGreenBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mGreenBarPaint.setStrokeWidth(BAR_HEIGHT);
        mGreenBarPaint.setColor(Color.rgb(0, 237, 0));

        mLargeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.LINEAR_TEXT_FLAG);
        mLargeTextPaint.setColor(Color.BLACK);
        mLargeTextPaint.setTextSize(pxFromDp(context, 26));
        mLargeTextPaint.setTextAlign(Paint.Align.CENTER);
        mLargeTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mSmallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.LINEAR_TEXT_FLAG);
        mSmallTextPaint.setColor(Color.BLACK);
        mSmallTextPaint.setTextSize(pxFromDp(context, 13));
        mSmallTextPaint.setTextAlign(Paint.Align.CENTER);
        mSmallTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Typeface face = getResources().getFont(R.font.opensansregular);
        mLargeTextPaint.setTypeface(face);
        mSmallTextPaint.setTypeface(face);

        /* Initialize */
        mRecordedAudio = Collections.synchronizedList(new ArrayList<>());
        // Only onTalkSpeed appends to this list and only the completion branch reads it.
        mVSpeech = new ArrayList<>();

        mSpokenDurationMSecs = 0.0f;
        mMaxSPL = 0.0f;
        mNumSamplesProcessed = 0;
        mPulseAngle = 0.0f;
    }


    /**
     * Returns the value unchanged; drawing coordinates are scaled on the canvas instead.
     *
     * @param value
     * @return
     */
    public float pxFromDp(Context context, final float value) {
        return value;
    }


    /*==============================================================================================
     *
     *
     * LifeCycle and lifetime methods
     *
     *
     *============================================================================================*
     */

    /**
     * Compute the coordinate scaling factor
     */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts from the system density, then raises it so the drawing space is at most 500 units
        // wide.
        mDensity = getResources().getDisplayMetrics().density;
        /* For smaller screen, we need to use different coordinate scaling factor */
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Compute precise density
        while( dm.widthPixels / mDensity > 500.0f) {
            // Example: 1440 px at density 2.0 is 720 units, then 2.5 gives 576, then 3.0 gives
            // 480, so the loop stops at 3.0.
            mDensity += 0.5f;
        }

    }

    /**
     * Called when detaching the view. In this case we need to release audio stream
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        /* Stop recording and destroy audio resources, if app in background etc */
        stop();
    }

    /**
     * Each callback with spl above 0.5 adds 40 ms of spoken time, and a positive speechValue is
     * also kept. A call with zeros only schedules a redraw. postInvalidate is used because this
     * can run off the UI thread.
     */
    @Override
    public void onTalkSpeed(float spl, float speechValue) {

        /* Keep track of "speaking" duration */
        if (spl > SPEAKING_SPL_THRESHOLD) {
            mSpokenDurationMSecs += RATE_UPDATE_MS;
            if (speechValue > 0.0f) {
                mVSpeech.add(speechValue);
            }
        }

        postInvalidate();
    }


    /*==============================================================================================
     *
     *
     * DRAW
     *
     *
     *============================================================================================*
     */

    private void drawWaveform(Canvas canvas) {
        /* Draw nothing until the recorded audio is wider than the viewport */
        if (mRecordedAudio.size() < mViewportWidth) return;

        /* Avoid dividing by zero */
        if (mMaxSPL == 0.0f) return;

        /*
        Always plot the last viewport-width recorded samples, even if that isn't where we are in the
        processing
         */
        int bufferStartIndex = (int) (mRecordedAudio.size() - mViewportWidth);
        /*
        Make the waveform half transparent for the left 1/3 and last 1/3 of the screen,
        but opaque for the middle 1/3
         */
        mWaveformPaint.setColor(Color.argb(128, 236, 236, 239));
        // bufferStartIndex makes column n show sample bufferStartIndex + n. At one sample per unit
        // of width, the view shows the newest viewport-width samples, drawing every fifth one.
        Float sample;
        float y;
        for (int n = 0; n < mViewportWidth / 3; n += WAVEFORM_PLOT_EVERY_N_SAMPLES) {
            sample = mRecordedAudio.get(bufferStartIndex + n);

            y = sample == null ? 0.0f : sample;
            if (sample == null) System.out.println("************ drawWaveform left 1/3: sample == null ************");
            // Scales so a sample equal to mMaxSPL gets a half-height of 80 units around y = 100.
            // Example: 0.25 against a max of 0.5 gives y = 40, so the line spans 60 to 140.
            y = y * (BAR_HEIGHT * 8) / mMaxSPL;
            canvas.drawLine(n, 100 + y, n, 100 - y, mWaveformPaint);
        }
        mWaveformPaint.setColor(Color.argb(255, 236, 236, 239));
        // Middle band uses the same colour with full alpha; the bands on either side use alpha
        // 128.
        for (int n = (int) (mViewportWidth / 3); n < 2.0f * mViewportWidth / 3; n += WAVEFORM_PLOT_EVERY_N_SAMPLES) {
            sample = mRecordedAudio.get(bufferStartIndex + n);
            y = sample == null ? 0.0f : sample;

            if (sample == null) System.out.println("************ drawWaveform middle 1/3: sample == null ************");
            y = y * (BAR_HEIGHT * 8) / mMaxSPL;
            canvas.drawLine(n, 100 + y, n, 100 - y, mWaveformPaint);
        }

        mWaveformPaint.setColor(Color.argb(128, 236, 236, 239));

        for (int n = (int) (2.0f * mViewportWidth / 3); n < mViewportWidth; n += WAVEFORM_PLOT_EVERY_N_SAMPLES) {
            // Stops the last band before reading past the end of the list when the viewport width
            // is fractional.
            if (bufferStartIndex + n >= mRecordedAudio.size()) {
                break;
            }

            sample = mRecordedAudio.get(bufferStartIndex + n);

            y = sample == null ? 0.0f : sample;
            if (sample == null) System.out.println("************ drawWaveform right 1/3: sample == null ************");
            y = y * (BAR_HEIGHT * 8) / mMaxSPL;

            canvas.drawLine(n, 100 + y, n, 100 - y, mWaveformPaint);
        }

    }

    /**
     * Timer shows seconds and hundredths of spoken time. Example: 4520 ms gives 4 and 4520 % 1000
     * / 10 = 52, so "00:04:52". The end labels are fixed to ten seconds.
     */
    private void drawAllText(Canvas canvas) {
        // draw counter texts - "count" in MILLISECONDS
        canvas.drawText(String.format("00:%02d:%02d",
                (int)(mSpokenDurationMSecs/1000.0f), (int)(mSpokenDurationMSecs) % 1000 / 10),
                mViewportWidth / 2.0f, 26, mLargeTextPaint);
        mSmallTextPaint.setColor(Color.BLACK);
        mSmallTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("00:00", 22, 134, mSmallTextPaint);
        mSmallTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("00:10", mViewportWidth - 22, 134, mSmallTextPaint);

        // Pulse the "Keep reading"
        mPulseAngle += 0.05;
        // Maps sin into 0 to 0.75, so the text alpha swings between 0 and about 191 at 0.05
        // radians per frame.
        float a = (float)(0.75*(.5*Math.sin(mPulseAngle)+.5));
        mSmallTextPaint.setTextAlign(Paint.Align.CENTER);
        mSmallTextPaint.setColor(Color.argb((int)(255*a),0,0,0));
        canvas.drawText("Keep reading", mViewportWidth / 2.0f, 65, mSmallTextPaint);
    }


    /**
     * Draws a grey track, then a green fill whose length is proportional to spoken time, a rounded
     * left cap and a tick at the fill's end.
     */
    private void drawSpeechBar(Canvas canvas) {

        final float BAR_X = 29; // padding x
        final float BAR_Y = 100; // padding y
        final float BAR_DIAMETER = 10;
        final float BAR_LENGTH = mViewportWidth - BAR_X - BAR_X;
        /* Specify drawing width of the progress bar relative to total training time */
        final float progressLength = BAR_LENGTH * mSpokenDurationMSecs / TOTAL_TRAINING_TIME_MSECS;

        // draw speaking duration meter
        canvas.drawLine(BAR_X, BAR_Y, BAR_X + BAR_LENGTH, BAR_Y, mGreyBarPaint);

        int col1 = Color.argb(255, 52, 201, 111);
        int col2 = Color.argb(255, 62, 163, 102);

        // Example: a viewport of 360 gives BAR_LENGTH 302. At 5000 ms, progressLength is 151, and
        // the gradient runs from x 29 to 209.
        LinearGradient barGradient = new LinearGradient(BAR_X, BAR_Y, BAR_X + progressLength + BAR_X, BAR_Y,
                col1, col2, Shader.TileMode.CLAMP);

        mGreenBarPaint.setAlpha(255);
        mGreenBarPaint.setShader(barGradient);
        // A 10-unit rounded square at the bar start forms the round left cap of the green fill,
        // matching the grey track's round stroke cap.
        canvas.drawRoundRect(BAR_X - BAR_DIAMETER/2, BAR_Y - BAR_DIAMETER/2,
                BAR_X + BAR_DIAMETER/2, BAR_Y + BAR_DIAMETER/2,
                BAR_DIAMETER/2, BAR_DIAMETER/2,
                mGreenBarPaint);
        canvas.drawRect(BAR_X, BAR_Y - BAR_DIAMETER/2, BAR_X + progressLength, BAR_Y + BAR_DIAMETER/2, mGreenBarPaint);
        // A 3-unit-wide marker, 16 units tall, at the current progress position.
        canvas.drawRect(BAR_X + progressLength, BAR_Y - (BAR_DIAMETER*0.8f), BAR_X + progressLength+3.0f, BAR_Y + (BAR_DIAMETER*0.8f), mGreenBarPaint);

    }


    /**
     * Rendering of custom view which is responsible for showing the waveform, the timer texts and
     * the speaking duration bar.
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All later drawing uses units divided by mDensity, so the hard-coded positions are
        // independent of pixel density.
        canvas.scale(mDensity, mDensity);
        /* Dimensions of the canvas */
        final float dpWidth = getWidth() / mDensity;
        final float dpHeight = getHeight() / mDensity;
        Rect bounds = new Rect();
        getDrawingRect(bounds);
        // Recomputed on every frame before the draw helpers, which all depend on it for layout and
        // for how many samples to show.
        mViewportWidth = bounds.width() / mDensity;

        /* Canvas coordinates get mapped to [0, 0, width, height] */
        canvas.drawRect(0, 0, dpWidth, dpHeight, mBackgroundPaint);

        /* Draw waveform */
        drawWaveform(canvas);

        /* Draw text */
        drawAllText(canvas);

        /* Draw speech bar */
        drawSpeechBar(canvas);
    }
    /*==============================================================================================
     *
     *
     * TEST
     *
     *
     *============================================================================================*
     */

    /**
     * This method is used for debugging purposes. It allows sending messages to amplitude.
     */
    private void debugLog(String str) {
        // Sends the string as property "s" of an Amplitude "debug" event; JSON errors are only
        // printed.
        try {
            JSONObject json = new JSONObject();
            json.put("s", str);
            Amplitude.getInstance().logEvent("debug", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*==============================================================================================
     *
     *
     * EVENT HANDLER METHODS
     *
     *
     *=============================================================================================*/
    public void start() {
        /* Make sure we do not recreate all resources if already active */
        if (mIsRecording) {
            System.out.println("(skipped)");
            return;
        }

        // The flag is set before any resource is created, so a second start during setup returns
        // at the guard.
        mIsRecording = true;
        mRecordedAudio.clear();
        mVSpeech.clear();
        mMaxSPL = 0.0f;
        mSpokenDurationMSecs = 0.0f;

        mNumSamplesProcessed = 0;

        // Schedules a redraw with the counters already reset; zero spl adds no spoken time.
        onTalkSpeed(0.0f, 0.0f);

        System.out.println("HFA: VoiceIDTrainerView: new TalkSpeed(isTrainingMode: 1)");

        mTalkSpeed = new TalkSpeed(WPM_MIN, WPM_MAX, RATE_UPDATE_MS,
                    WPM_SCALE,
                    SPEECH_RATE_DELAY_MSECS,
                    VOICE_ID_DIST_THRESHOLD,
                    true,
                    this);

        int minBufSize = AudioRecord.getMinBufferSize(RECORDING_FREQUENCY_HZ, RECORDING_CHANNELS, RECORDING_ENCODING);
        // Converts the platform minimum from bytes to float samples. Example: 3840 bytes is 960
        // samples, below 1600, so 1600 samples (6400 bytes) are used.
        mBufferSizeSamples = Math.max(BUFFER_SIZE_SAMPLES, minBufSize / 4);

        mTalkSpeed.getVoiceId();

        int bufferSizeBytes = mBufferSizeSamples * 4;

        // The buffer size passed here is in bytes, hence the multiplication by 4 above.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                RECORDING_FREQUENCY_HZ, RECORDING_CHANNELS,
                RECORDING_ENCODING,
                bufferSizeBytes);

        mAudioRecord.startRecording();

        // Capture runs on its own thread because the read blocks until a chunk of audio is ready.
        mRecordingThread = new Thread(new Runnable() {
            public void run() {
                captureAudio();
            }
        }, "AudioRecorder Thread");

        mRecordingThread.start();
    }

    private void captureAudio() {

        // Reused on each read; only the first numSamplesRead entries are valid.
        float [] audioData = new float[CHUNK_NUM_SAMPLES];

        while (mIsRecording) {
            /* Read from the audio hardware into a float array which we can plot directly */
            int numSamplesRead = mAudioRecord.read(audioData, 0, CHUNK_NUM_SAMPLES, AudioRecord.READ_BLOCKING);

            /* Add all data points to the audio record */
            for (int i = 0; i < numSamplesRead; i++) {
                try {
                    float sample = audioData[i];
                    // Tracks the signed maximum across the whole session for waveform scaling.
                    if (sample > mMaxSPL) {
                        mMaxSPL = sample;
                    }

                    // An OutOfMemoryError here is caught and printed, so a failed add drops that
                    // sample and capture continues.
                    mRecordedAudio.add(sample);
                } catch (OutOfMemoryError e) {
                    System.out.println("About to explode.");
                }
            }

            /* Feed TalkSpeed in chunks of CHUNK_NUM_SAMPLES samples */
            List<Float> chunk = new ArrayList<>(CHUNK_NUM_SAMPLES);
            // Feeds only while strictly more than 320 samples are pending, so one full chunk
            // always waits for the next read. Example: after the second read the size is 640, one
            // chunk (0 to 319) is fed and 320 remain pending.
            while (mRecordedAudio.size() - mNumSamplesProcessed > CHUNK_NUM_SAMPLES) {
                chunk.clear();
                for (int i = 0; i < CHUNK_NUM_SAMPLES; i++) {
                    chunk.add(mRecordedAudio.get(mNumSamplesProcessed + i));
                }
                // A nonzero return is printed and followed by a zero-level callback that only
                // redraws; the chunk still counts as processed.
                int ret = mTalkSpeed.feedAudio(chunk);
                if (ret != 0) {
                    System.out.println("talkspeed_feedaudio => " + ret);
                    onTalkSpeed(0.0f, 0.0f);
                }
                mNumSamplesProcessed += CHUNK_NUM_SAMPLES;
            }

            // Checked after each read, so completion is noticed within about 20 ms of spoken time
            // reaching the limit.
            if(mSpokenDurationMSecs >= TOTAL_TRAINING_TIME_MSECS){

                // Clamps the counter so the timer and the bar do not pass their full ten-second
                // values.
                mSpokenDurationMSecs = TOTAL_TRAINING_TIME_MSECS;
                postInvalidate();

                /* Propagate the average wpm up to RN */
                float averageWpm = 0.0f;
                for (float wpm : mVSpeech) {
                    averageWpm += wpm;
                }
                // Average of the positive speech values collected while speaking, sent under the
                // key "averageWpm"; 0 when none was collected.
                if (!mVSpeech.isEmpty()) {
                    averageWpm /= mVSpeech.size();
                }

                // Payload nests the average under "voiceIdTrainingActivity". Casting getContext to
                // ReactContext requires the view to be created in a React Native context.
                WritableMap voiceIdTrainingActivity = Arguments.createMap();
                voiceIdTrainingActivity.putDouble("averageWpm", averageWpm);
                WritableMap eventPayload = Arguments.createMap();
                eventPayload.putMap("voiceIdTrainingActivity", voiceIdTrainingActivity);
                ((ReactContext) getContext())
                        .getJSModule(RCTEventEmitter.class)
                        .receiveEvent(
                                getId(),
                                "topComplete",
                                eventPayload);

                // Runs on the capture thread. stop clears mIsRecording, so the enclosing loop
                // exits right after stop returns.
                stop();
            }
        }
    }

    public void stop() {

        // Safe to call repeatedly: the guard below makes calls after the first do nothing until
        // start runs again.
        System.out.println("============ stop() ============");

        // Make sure we can't call this twice on the same object
        if (!mIsRecording) {
            System.out.println("(skipped)");
            return;
        }
        // Cleared first so the capture loop stops taking new reads.
        mIsRecording = false;

         /* Free resources */
        if(mAudioRecord != null) {
            // Stopping the AudioRecord before the join ends recording, so the capture thread can
            // finish its read and leave its loop.
            mAudioRecord.stop();

            /* A thread cannot wait for itself to finish */
            if (mRecordingThread != Thread.currentThread()) {
                // Skipped when stop is called from the capture thread itself at completion.
                try {
                    mRecordingThread.join();
                } catch (InterruptedException e) {
                    System.out.println("/!\\ stop: recording thread join failed");
                    e.printStackTrace();
                }
            }
            mRecordingThread = null;
            mAudioRecord.release();
            mAudioRecord = null;

            // Save profile to file

            System.out.println("HFA: VoiceIDTrainerView: saveVoiceIdProfileToFile()");
            // Must run before mTalkSpeed.destroy below, because it reads the profile from
            // TalkSpeed.
            saveVoiceIdProfileToFile();

            /* Save recorded audio training sample to file */
            System.out.println("HFA: VoiceIDTrainerView: saveAudioToFile()");
            saveAudioToFile();
        }

        System.out.println("HFA: VoiceIDTrainerView: talkspeed.destroy()");
        // Runs even when mAudioRecord is null, so it assumes start created mTalkSpeed.
        mTalkSpeed.destroy();
        System.out.println("HFA: VoiceIDTrainerView: talkspeed out of scope");
        mTalkSpeed = null;

    }

    /**
     * Writes each profile value as a 4-byte big-endian float, replacing any earlier file. An empty
     * profile writes nothing and leaves an older file in place.
     */
    private void saveVoiceIdProfileToFile() {

        System.out.println("HFA: VoiceIDTrainerView: getVoiceId()");
        float [] profile = mTalkSpeed.getVoiceId();
        System.out.println("HFA: VoiceIDTrainerView: getVoiceId => " + profile.length);

        if(profile.length > 0) {

            String path = this.getContext().getFilesDir() + "/" + VOICE_ID_PROFILE_FILE_NAME;
            System.out.println("Voice ID profile file path: " + path);
            System.out.println("data.length: " + profile.length);

            // try-with-resources closes the stream on success and on failure. IO errors are only
            // printed, so a failed write is not reported to the caller.
            try (DataOutputStream fOut = new DataOutputStream(new FileOutputStream(path))) {
                System.out.println("-------------");
                for(int i = 0; i < profile.length; i++) {

                    fOut.writeFloat(profile[i]);
                    System.out.println("profile[" + i + "] = " + profile[i]);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* This will save the recorded audio data for later inspection */
    public void saveAudioToFile() {

        // Output is headerless 32-bit big-endian floats at 16 kHz mono, so the file holds 4 bytes
        // per recorded sample, silence included.
        String path = this.getContext().getFilesDir() + "/" + AUDIO_FILE_NAME;
        System.out.println("Saving recorded audio to file: " + path);

        try (DataOutputStream fOut = new DataOutputStream(new FileOutputStream(path))) {
            for (int i = 0; i < mRecordedAudio.size(); i++) {
                // Walks the list by index; capture has stopped when stop calls this, so the size
                // does not change during the loop.
                fOut.writeFloat(mRecordedAudio.get(i));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
