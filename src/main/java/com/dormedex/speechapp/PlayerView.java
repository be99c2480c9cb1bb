/*
 * Shows a recorded speech clip as a touch-scrubbable chart: a waveform from voice-activity levels,
 * speech-rate bands or a colour spectrum, an optional words-per-minute line, elapsed and remaining
 * times, and a play cursor. Layout triggers loadData, which reads two binary side files named
 * after the audio file and averages them down to one value per column of the scaled view width.
 * onDraw scales the canvas by mDensity, clips to a rounded rectangle and hands the per-column
 * lists to the draw helpers. play() creates a MediaPlayer lazily; while one exists, onDraw
 * reschedules itself every 16 ms and touch drags seek it.
 */
package com.dormedex.speechapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PlayerView extends View {
    private static final float SCALE_HEIGHT = 40;
    private static final float ROUNDED_CORNERS_RADIUS = 12;
    private static final float STROKE_WIDTH = 2.5f;
    private static final float WAVEFORM_HEIGHT_FACTOR = 0.85f;
    private static final int WAVEFORM_PLOT_EVERY_N_SAMPLES = 5;

    /**
     * Rounded-rectangle clip shared by dispatchDraw and onDraw; rebuilt by resetPath from mRectF
     * after each layout.
     */
    private Path mClipPath = new Path();
    private RectF mRectF;

    private Handler mHandler = new Handler();

    private final Paint mBackgroundPaint = new Paint();
    private final Paint mBluePaint;
    private final Paint mYellowPaint;
    private final Paint mRedPaint;
    private final Paint mWhitePaint;
    private final Paint mWaveformPaint;
    private final Paint mCursorPaint;
    private final Paint mAxisHighlightedTickPaint;
    private final Paint mAxisTickPaint;
    private final Paint mVSpeechLinePaint;
    private final Paint mTextPaintRight;
    private final Paint mTextPaintLeft;
    private final Paint mVSpeechValueTextPaint;
    private final Paint mWPMTextPaint;

    /**
     * Scale factor for all drawing and touch math; it starts at the display density but can be
     * raised in onAttachedToWindow, so it is not always the true density.
     */
    private float mDensity;
    /**
     * Width of the drawing rect in scaled units, refreshed at every onDraw; the draw helpers and
     * the scrub math in onTouchEvent divide by it.
     */
    private float mViewportWidth;
    private String mFileName;
    /**
     * Both lists hold one averaged value per scaled column once loaded, so index x is the value
     * drawn at column x.
     */
    private List<Float> mVoiceActivity;
    private List<Float> mVSpeech;

    MediaPlayer mMediaPlayer;
    /**
     * Read from the speech-rate file rather than the player: the first float of the last entry
     * read ends up here.
     */
    private float mTotalDurationSecs;

    private int mWpmMin;
    private int mWpmMax;
    private int mWpmScale;
    private int mRedThreshold;
    private int mYellowThreshold;
    /**
     * Seconds by which the speech-rate charts and line are shifted left; converted to columns in
     * each draw helper.
     */
    private int mChartPullBackSecs;

    private boolean mShowColouredBackground;
    private boolean mShowColouredFeedback;
    private boolean mShowContinuousSpectrum;
    private boolean mShowVSpeechLine;
    private boolean mShowVSpeechValue;

    /**
     * Remembers across one touch gesture whether playback should resume when the finger lifts.
     */
    boolean mWasPlayingWhenTouched;

    /**
     * Builds every paint once so none is created per frame; text sizes and stroke widths are in
     * scaled units because onDraw scales the canvas by mDensity before drawing.
     */
    public PlayerView(Context context) {
        super(context);

        mBackgroundPaint.setColor(Color.BLACK);
        // Alpha 13 of 255 gives a faint translucent backdrop behind the chart area.
        mBackgroundPaint.setAlpha(13);

        mBluePaint = new Paint();
        mBluePaint.setColor(Color.argb(255, 26, 201, 236));

        mYellowPaint = new Paint();
        mYellowPaint.setColor(Color.argb(255, 255, 179, 41));

        mRedPaint = new Paint();
        mRedPaint.setColor(Color.argb(255, 220, 52, 72));

        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.WHITE);
        // Low alpha makes silent columns in the banded chart only a light tint.
        mWhitePaint.setAlpha(20);

        mWaveformPaint = new Paint();
        mWaveformPaint.setColor(Color.argb(255, 30, 26, 75));
        mWaveformPaint.setStrokeWidth(STROKE_WIDTH);
        mWaveformPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mCursorPaint = new Paint();
        mCursorPaint.setColor(Color.BLACK);
        mCursorPaint.setStrokeWidth(2f);
        mCursorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mAxisHighlightedTickPaint = new Paint();
        mAxisHighlightedTickPaint.setColor(Color.WHITE);
        mAxisHighlightedTickPaint.setStrokeWidth(1.5f);

        mAxisTickPaint = new Paint();
        mAxisTickPaint.setColor(Color.GRAY);
        mAxisTickPaint.setStrokeWidth(1.5f);
        mAxisTickPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mVSpeechLinePaint = new Paint();
        mVSpeechLinePaint.setAntiAlias(true);
        mVSpeechLinePaint.setStyle(Paint.Style.STROKE);
        mVSpeechLinePaint.setColor(Color.WHITE);
        mVSpeechLinePaint.setStrokeWidth(STROKE_WIDTH);
        mVSpeechLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mTextPaintRight = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mTextPaintRight.setColor(Color.BLACK);
        mTextPaintRight.setTextSize(16);
        mTextPaintRight.setTextAlign(Paint.Align.RIGHT);
        mTextPaintRight.setFlags(Paint.ANTI_ALIAS_FLAG);

        mTextPaintLeft = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mTextPaintLeft.setColor(Color.BLACK);
        mTextPaintLeft.setTextSize(16);
        mTextPaintLeft.setTextAlign(Paint.Align.LEFT);
        mTextPaintLeft.setFlags(Paint.ANTI_ALIAS_FLAG);

        mVSpeechValueTextPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mVSpeechValueTextPaint.setColor(Color.WHITE);
        mVSpeechValueTextPaint.setTextSize(32);
        mVSpeechValueTextPaint.setTextAlign(Paint.Align.CENTER);

        mWPMTextPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mWPMTextPaint.setColor(Color.WHITE);
        mWPMTextPaint.setTextSize(12);
        mWPMTextPaint.setTextAlign(Paint.Align.CENTER);

        mVoiceActivity = new ArrayList<>();
        mVSpeech = new ArrayList<>();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Raises the scale in 0.5 steps until the screen is at most 500 scaled units wide.
        // Example: widthPixels 1440 at density 2.0 gives 720, then 2.5 gives 576, then 3.0 gives
        // 480 and the loop stops.
        mDensity = getResources().getDisplayMetrics().density;

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        while (metrics.widthPixels / mDensity > 500) {
            mDensity += 0.5f;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Loading needs the final view width to size the per-column lists, so it runs here rather
        // than in the constructor; loadData itself returns early once data is present.
        loadData();

        // The clip rectangle is in scaled units and leaves out the bottom SCALE_HEIGHT strip,
        // where the time labels are drawn unclipped.
        mRectF = new RectF(0, 0, getWidth() / mDensity, getHeight() / mDensity - SCALE_HEIGHT);
        resetPath();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pause();
    }

    /**
     * Any failure is only printed and yields an empty array, so a missing side file makes loadData
     * skip that section instead of throwing.
     */
    private byte[] readFile(String path) {
        byte[] bytes = new byte[]{};

        try {
            File file = new File(path);
            InputStream is = new FileInputStream(file);
            bytes = new byte[(int) file.length()];
            is.read(bytes);
            is.close();
        }
        catch (Exception e) {
            System.out.println("Error is:" + e.getMessage());
        }
        return bytes;
    }

    private void loadData() {
        // The voice-activity list doubles as the loaded flag; only while it is empty do both files
        // get read.
        if (mVoiceActivity.size() > 0) {
            return;
        }

        Context context = getContext();

        float width = getWidth() / mDensity;

        String basePath = context.getFilesDir() + "/" + mFileName;

        // Each side file shares the audio file's path with the .aac suffix swapped.
        String speechRate = basePath.replaceAll("\\.aac$", ".vspeech");
        System.out.println("loading vSpeech file: " + speechRate);
        byte[] speechRateBytes = readFile(speechRate);

        // speech rate
        int speechRateEntries = speechRateBytes.length / 8;
        // Each entry is 8 bytes: two big-endian floats read by DataInputStream, the first stored
        // as the duration and the second averaged as the rate.
        if (speechRateEntries > 0) {
            ByteArrayInputStream bytesInputStream = new ByteArrayInputStream(speechRateBytes);
            DataInputStream dataInputStream = new DataInputStream(bytesInputStream);

            float sum = 0;
            int count = 0;

            int prevPos = 0;

            for (int i = 0; i < speechRateEntries; i++) {
                // Maps entry i to a column. Example: 900 entries over 300 columns gives newPos = i
                // / 3, so each column averages three entries; 100 entries over 300 columns makes
                // newPos jump by 3, so one entry's value fills three columns.
                int newPos = (int) ((i * width) / speechRateEntries);

                // When the column advances, the finished bucket's average is written to every
                // column skipped, keeping the list aligned with column indices. count is at least
                // 1 here because the first entry never triggers a flush.
                if (newPos > prevPos) {
                    float avg = sum / count;

                    for (; prevPos < newPos; prevPos++) {
                        mVSpeech.add(avg);
                    }

                    sum = 0;
                    count = 0;
                }

                count++;
                try {
                    mTotalDurationSecs = dataInputStream.readFloat();
                    sum += dataInputStream.readFloat();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Flushes the trailing bucket into the remaining columns, so the list holds one entry per column.
            if (count > 0) {
                for (float avg = sum / count; prevPos < width; prevPos++) {
                    mVSpeech.add(avg);
                }
            }
        }

        // voice activity
        String voiceActivity = basePath.replaceAll("\\.aac$", ".va");
        System.out.println("loading voice activity file: " + voiceActivity);
        byte[] vaBytes = readFile(voiceActivity);

        // Each voice-activity entry is a single 4-byte float, averaged into columns the same way
        // as the speech rate above.
        int vaEntries = vaBytes.length / 4;
        if (vaEntries > 0) {
            ByteArrayInputStream bytesInputStream = new ByteArrayInputStream(vaBytes);
            DataInputStream dataInputStream = new DataInputStream(bytesInputStream);

            float sum = 0;
            int count = 0;

            int prevPos = 0;

            for (int i = 0; i < vaEntries; i++) {
                // shrink the data to fit the view
                int newPos = (int) ((i * width) / vaEntries);

                if (newPos > prevPos) {
                    float avg = sum / count;

                    for (; prevPos < newPos; prevPos++) {
                        mVoiceActivity.add(avg);
                    }

                    sum = 0;
                    count = 0;
                }

                count++;
                try {
                    sum += dataInputStream.readFloat();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Same trailing flush as the speech-rate section, filling columns up to the view
            // width.
            if (count > 0) {
                for (float avg = sum / count; prevPos < width; prevPos++) {
                    mVoiceActivity.add(avg);
                }
            }
        }

        // Requests a redraw so the newly loaded columns appear without waiting for playback.
        invalidate();
    }

    /**
     * Maps a rate to a colour in three stages around the thresholds. Example with yellow 140 and
     * red 180: the blend points are 125, 160 and 195. At 100 wpm the green is scaled by 100/125 =
     * 0.8, darkening it; at 142.5 wpm diff is 17.5/35 = 0.5, halfway from green to amber; at 195
     * or more the result is the high red.
     */
    private int colorForWpm(float wpm) {
        float[] finalColor;
        float[] low = new float[] { 19.0f/255.0f, 166.0f/255.0f, 28.0f/255.0f};
        float[] mid = new float[] { 255.0f/255.0f, 179.0f/255.0f, 41.0f/255.0f};
        float[] high = new float[] { 174.0f/255.0f, 36.0f/255.0f, 52.0f/255.0f};

        // Silent columns return here before any blend bounds are computed, so they never reach the
        // divisions below.
        if (wpm == 0) {
            return Color.alpha(0);
        }

        float beginBlendWpm = mYellowThreshold - 15.0f;
        float midWpm = (mYellowThreshold + mRedThreshold) / 2;
        float endBlendWpm = mRedThreshold + 15.0f;

        if (wpm < beginBlendWpm) {
            finalColor = new float[] { low[0] * wpm / beginBlendWpm, low[1] * wpm / beginBlendWpm, low[2] * wpm / beginBlendWpm};
        } else {
            if (wpm < midWpm) {
                float diff = (wpm - beginBlendWpm) / (midWpm - beginBlendWpm);
                float indiff = 1.0f - diff;

                finalColor = new float[] {low[0] * indiff + mid[0] * diff, low[1] * indiff + mid[1] * diff, low[2] * indiff + mid[2] * diff};
            } else {
                if (wpm < endBlendWpm) {
                    float diff = (wpm - midWpm) / (endBlendWpm - midWpm);
                    float indiff = 1.0f - diff;

                    finalColor = new float[] {mid[0] * indiff + high[0] * diff, mid[1] * indiff + high[1] * diff, mid[2] * indiff + high[2] * diff};
                } else {
                    finalColor = high;
                }
            }
        }

        return Color.argb(255, (int) (finalColor[0] * 255f), (int) (finalColor[1] * 255f), (int) (finalColor[2] * 255f));
    }

    /**
     * Returns -1 for silence, 0 below the yellow threshold, 1 below the red threshold and 2 at or
     * above it; drawSpeechRateChart adds 1 to use it as a paint index.
     */
    private int classifyWpm(float wpm) {
        if (wpm <= 0) {
            return -1;
        }

        if (wpm < mYellowThreshold) {
            return 0;
        }

        if (wpm < mRedThreshold) {
            return 1;
        }

        return 2;
    }

    /**
     * Paints one column-wide rectangle per column in the blended colour from colorForWpm.
     */
    private void drawSpeechRateFullColourChart(Canvas canvas, float height) {
        if (mVSpeech.size() < (int) mViewportWidth) {
            // we don't have enough data yet to build the speech rate chart
            return;
        }

        Paint colorPaint = new Paint();

        // Converts the pull-back seconds to columns. Example: 2 s over a 500-column view of a 100
        // s clip shifts the chart left by 10 columns.
        int chartPullBackPixels = (int) (mChartPullBackSecs * mViewportWidth / mTotalDurationSecs);

        for (int x = 0; x < (int) mViewportWidth; x++) {
            colorPaint.setColor(colorForWpm(mVSpeech.get(x)));
            canvas.drawRect(x - chartPullBackPixels, height, x - chartPullBackPixels + 1, 0, colorPaint);
        }
    }

    private void drawSpeechRateChart(Canvas canvas, float height) {
        if (mVSpeech.size() < (int) mViewportWidth) {
            // we don't have enough data yet to build the speech rate chart
            return;
        }

        // Indexed by classifyWpm + 1: silence, slow, normal, too fast.
        final Paint[] zonePaints = {mWhitePaint, mBluePaint, mYellowPaint, mRedPaint};
        int chartPullBackPixels = (int) (mChartPullBackSecs * mViewportWidth / mTotalDurationSecs);

        // One band for each run of columns in the same zone
        int start = 0;
        // Walks one past the last column so the final run is always drawn. Example: zones
        // 0,0,0,1,1 over five columns draw columns 0 to 3 blue at x = 3 and columns 3 to 5 amber
        // at x = 5.
        for (int x = 1; x <= (int) mViewportWidth; x++) {
            int zone = classifyWpm(mVSpeech.get(start));
            if (x == (int) mViewportWidth || classifyWpm(mVSpeech.get(x)) != zone) {
                canvas.drawRect(start - chartPullBackPixels, height, x - chartPullBackPixels, 0, zonePaints[zone + 1]);
                start = x;
            }
        }
    }

    /**
     * Draws a vertical bar every fifth column, centred on the chart's middle, whose half-height
     * follows the loudest column since the previous bar. A level of 1.0 becomes 0.85 and spans
     * from 0.075 to 0.925 of the height.
     */
    private void drawWaveform(Canvas canvas, float width, float height) {
        if (mVoiceActivity.size() < (int) mViewportWidth) {
            // we don't have enough data yet to build the waveform
            return;
        }

        float maxVolume = 0;

        for (int x = 0; x < (int) mViewportWidth; x++) {
            float volume = mVoiceActivity.get(x) * WAVEFORM_HEIGHT_FACTOR;

            if (volume > maxVolume) {
                maxVolume = volume;
            }

            // Column 0 draws a bar from its own level alone; later bars at 5, 10 and so on cover
            // the five columns before them.
            if (x % WAVEFORM_PLOT_EVERY_N_SAMPLES == 0) {
                canvas.drawLine(x, height * (1 - maxVolume) / 2, x, height * (1 + maxVolume) / 2, mWaveformPaint);
                maxVolume = 0;
            }
        }
    }

    /**
     * Joins consecutive column rates with line segments, shifted left by the same pull-back as the
     * charts; it is drawn only when the line is switched on.
     */
    private void drawVSpeechWaveform(Canvas canvas, float strokeWidth, float width, float height) {
        if (!mShowVSpeechLine || mVSpeech.size() < (int) mViewportWidth) {
            return;
        }

        int chartPullBackPixels = (int) (mChartPullBackSecs * mViewportWidth / mTotalDurationSecs);

        // 0 wpm lies on the baseline and 150 wpm half a stroke below the top.
        float yBefore = height - mVSpeech.get(0) / 150 * (height - strokeWidth / 2);
        for (int x = 1; x < (int) mViewportWidth; x++) {
            // Example: 75 wpm at height 100 and stroke 2.5 gives y = 100 - 0.5 * 98.75 = 50.625.
            float y = height - mVSpeech.get(x) / 150 * (height - strokeWidth / 2);
            canvas.drawLine(x - 1 - chartPullBackPixels, yBefore, x - chartPullBackPixels, y, mVSpeechLinePaint);
            yBefore = y;
        }
    }

    /**
     * Splits seconds into parts by truncation. Example: 3725 s gives " 1:02:05" (hours padded with
     * a space), 65 s gives "01:05" and 5 s gives "00:05".
     */
    private String formatSeconds(float secs) {
        int hours = (int) (secs / 3600);
        int minutes = (int) (secs / 60 - hours * 60);
        int seconds = (int) (secs - hours * 3600 - minutes * 60);

        if (hours > 0) {
            return String.format("%2d:%02d:%02d", hours, minutes, seconds);
        } else if (minutes > 0) {
            return String.format("%02d:%02d", minutes, seconds);
        } else {
            return String.format("00:%02d", seconds);
        }
    }

    /**
     * Draws the remaining time, right-aligned at the right edge of the bottom strip; without a
     * player it shows the full duration.
     */
    private void drawAxis(Canvas canvas, float height) {
        float currentPosSecs = 0;
        if (mMediaPlayer != null) {
            currentPosSecs = mMediaPlayer.getCurrentPosition() / 1000f;
        }

        float remainingSecs = mTotalDurationSecs - currentPosSecs;
        // Coordinates are divided by mDensity because the canvas is already scaled.
        canvas.drawText("-" + formatSeconds(remainingSecs), getWidth() / mDensity, getHeight() / mDensity - 20, mTextPaintRight);
    }

    /**
     * Callers must ensure mMediaPlayer is non-null; onDraw only calls this inside its null check.
     */
    private void drawPlayCursor(Canvas canvas) {
        float width = getWidth() / mDensity;
        float height = getHeight() / mDensity;

        // The playback fraction times the view width gives the cursor column. Example: 30 s into a
        // 120 s clip on a 400-unit view puts the cursor at 100.
        float currentPos = (mMediaPlayer.getCurrentPosition() / 1000f) / mTotalDurationSecs * width;
        canvas.drawText(formatSeconds(mMediaPlayer.getCurrentPosition() / 1000f), 0, height - 20, mTextPaintLeft);
        canvas.drawLine(currentPos, 0, currentPos, height - SCALE_HEIGHT, mCursorPaint);
        canvas.drawCircle(currentPos, height - SCALE_HEIGHT, 3, mCursorPaint);
    }

    /**
     * Needs mRectF, so it can only run after onLayout has set it.
     */
    private void resetPath() {
        mClipPath.reset();
        mClipPath.addRoundRect(mRectF, ROUNDED_CORNERS_RADIUS, ROUNDED_CORNERS_RADIUS, Path.Direction.CW);
        mClipPath.close();
    }

    /**
     * Clips any child drawing to the same rounded rectangle used by onDraw.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scaling comes first so every later coordinate, including the saved and restored clip
        // state, is in scaled units.
        canvas.scale(mDensity, mDensity);

        // Saving after scaling means the restore below removes the clip but keeps the scale for
        // the axis and cursor.
        int save = canvas.save();

        canvas.clipPath(mClipPath);

        super.onDraw(canvas);

        float width = getWidth() / mDensity;
        float height = getHeight() / mDensity - SCALE_HEIGHT;

        Rect r = new Rect();
        getDrawingRect(r);
        // Refreshed on each frame, so helpers and touch handling see the current drawn width.
        mViewportWidth = r.width() / mDensity;

        canvas.drawRect(0, 0, width, height, mBackgroundPaint);

        // The background colouring is either the continuous spectrum or the banded zones, never
        // both.
        if (mShowColouredFeedback) {
            if (mShowContinuousSpectrum) {
                drawSpeechRateFullColourChart(canvas, height);
            } else {
                drawSpeechRateChart(canvas, height);
            }
        }

        drawWaveform(canvas, width, height);
        drawVSpeechWaveform(canvas, STROKE_WIDTH, width, height);

        // The time labels and cursor are drawn after the clip is removed so the bottom strip and
        // the cursor dot outside the rounded rectangle stay visible.
        canvas.restoreToCount(save);

        drawAxis(canvas, height);

        if (mMediaPlayer != null) {
            drawPlayCursor(canvas);

            // Keeps redrawing about every 16 ms as long as a player exists, paused or not, so the
            // cursor and times track playback; only stop() ends the loop.
            postInvalidateDelayed(16);
        }
    }

    public void setChartPullBackSecs(int chartPullBackSecs) {
        this.mChartPullBackSecs = chartPullBackSecs;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public void setRedThreshold(int redThreshold) {
        this.mRedThreshold = redThreshold;
        // Only this setter requests a redraw; the others take effect on the next draw, which
        // during playback is at most one frame away.
        postInvalidate();
    }

    public void setShowColouredBackground(boolean showColouredBackground) {
        this.mShowColouredBackground = showColouredBackground;
    }

    public void setShowColouredFeedback(boolean showColouredFeedback) {
        this.mShowColouredFeedback = showColouredFeedback;
    }

    public void setShowContinuousSpectrum(boolean showContinuousSpectrum) {
        this.mShowContinuousSpectrum = showContinuousSpectrum;
    }

    public void setShowVSpeechLine(boolean showVSpeechLine) {
        this.mShowVSpeechLine = showVSpeechLine;
    }

    public void setShowVSpeechValue(boolean showVSpeechValue) {
        this.mShowVSpeechValue = showVSpeechValue;
    }

    public void setWpmMax(int wpmMax) {
        this.mWpmMax = wpmMax;
    }

    public void setWpmMin(int wpmMin) {
        this.mWpmMin = wpmMin;
    }

    public void setWpmScale(int wpmScale) {
        this.mWpmScale = wpmScale;
    }

    public void setYellowThreshold(int yellowThreshold) {
        this.mYellowThreshold = yellowThreshold;
    }

    /**
     * Creates and prepares the player on first use from the same file that loadData read, looping
     * it; on a prepare failure the player is released and left null so a later call retries.
     */
    public void play() {
        System.out.println("============ play() ============");

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();

            String filePath = getContext().getFilesDir() + "/" + mFileName;
            try {
                mMediaPlayer.setDataSource(filePath);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                mMediaPlayer.release();
                mMediaPlayer = null;
                return;
            }
        }

        mMediaPlayer.start();
        // Kicks off the redraw loop in onDraw, which continues while the player exists.
        postInvalidate();
    }

    /**
     * Keeps the player so a later play() resumes from the same position; detaching from the window
     * only pauses, it does not release.
     */
    public void pause() {
        System.out.println("============ pause() ============");

        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Releases the player and clears it, which also ends the redraw loop and disables scrubbing;
     * the next play() prepares a fresh player from the start.
     */
    public void stop() {
        System.out.println("============ stop() ============");

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a player the event is not consumed, so touches pass on to other views.
        if (mMediaPlayer == null) {
            return false;
        }

        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN: {
                // Playback is paused for the whole drag and resumed on lift only if it was playing
                // at touch-down.
                mWasPlayingWhenTouched = mMediaPlayer.isPlaying();
                mMediaPlayer.pause();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                float x = MotionEventCompat.getX(ev, pointerIndex) / mDensity;
                // Converts the touch x to scaled units and then to a time. Example: x = 250 on a
                // 500-column view of a 60 s clip seeks to 30 s, passed as 30000 ms.
                float scrubbedTo = x / mViewportWidth * mTotalDurationSecs;

                // Positions exactly at zero, at or past the end, or off either side of the view
                // are ignored.
                if (scrubbedTo > 0 && scrubbedTo < mTotalDurationSecs) {
                    mMediaPlayer.seekTo((int) (scrubbedTo * 1000));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mWasPlayingWhenTouched) {
                    mMediaPlayer.start();
                }
                // Redraws so the cursor shows the new position even if playback stays paused.
                postInvalidate();
                break;
            }
        }
        return true;
    }
}
