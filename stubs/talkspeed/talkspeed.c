/*
 * Stand-in for the TalkSpeed speech-rate engine (talkspeed-lib), whose library is not part of this
 * project. A small working replacement over JNI for com.dormedex.speechapp.TalkSpeed: every value
 * it returns is computed from the audio fed to it.
 *
 * Audio: 16 kHz mono floats in [-1, 1], processed in 20 ms frames of 320 samples.
 * Every rate update period it calls talkSpeedCallback(voiceActivity, wpm):
 *  - voiceActivity: the period's RMS level mapped linearly from -60 dBFS (0) to 0 dBFS (1);
 *  - wpm: syllable nuclei (rises of the frame energy envelope after a dip) counted over the last
 *    speechDelayMsecs (at least 1 s) of audio, per second, times wpmScale, held within
 *    [wpmMin, wpmMax]; 0 for a period without speech or in another person's voice.
 * Voice ID: the mean share of energy in 8 bands between 100 Hz and 4 kHz over speech frames. A
 * period whose profile is further (1 - cosine similarity) than the threshold from the stored one
 * is another voice: rated 0, and its syllables count for nothing.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ENGINE_VERSION 3
#define SAMPLE_RATE 16000
#define FRAME 320
#define FRAME_MS 20
#define NBANDS 8
#define DEBUG_SAMPLES (30 * SAMPLE_RATE)
#define MAX_NUCLEI 4096
#define SPEECH_DB (-40.0f) /* a frame or period below this level is silence */
#define RISE_DB 6.0f       /* a nucleus is a rise of this much above the last dip */
#define ERR_EMPTY 1
#define ERR_SAMPLE 2

typedef struct {
    float wpm_min, wpm_max, wpm_scale, threshold;
    int period_frames, window_frames, learn;
    float frame[FRAME];
    int frame_fill;
    long frames;                    /* frames processed */
    /* envelope state for syllable nuclei */
    int in_syllable;
    float env_min, env_max;
    long nuclei[MAX_NUCLEI];        /* frame index of each counted nucleus (ring) */
    int nuclei_head, nuclei_count;
    int pending;                    /* nuclei of the current period, counted at its end */
    /* current period */
    double period_energy;
    int period_fill;
    float period_bands[NBANDS];
    int period_speech_frames;
    /* voice ID */
    float profile[NBANDS];
    int has_profile;
    double learned[NBANDS];
    long learned_frames;
    /* debug ring buffer */
    float *history;
    long history_total;
    jmethodID callback;             /* talkSpeedCallback(FF)V of the Java object */
} Engine;

static Engine *engine_of(jlong handle) { return (Engine *) (intptr_t) handle; }

static const float BAND_EDGES[NBANDS + 1] = {100, 158.1f, 250.0f, 395.3f, 625.0f, 988.2f, 1562.5f, 2470.6f, 4000};

/* Shares of the frame's energy in each band, from a Hann-windowed DFT at 50 Hz spacing. */
static void band_shares(const float *x, float *shares) {
    double energy[NBANDS] = {0}, total = 0, windowed[FRAME];
    for (int n = 0; n < FRAME; n++) windowed[n] = x[n] * (0.5 - 0.5 * cos(2 * M_PI * n / (FRAME - 1)));
    for (int k = 2; k * SAMPLE_RATE / FRAME <= 4000; k++) {
        double coeff = 2 * cos(2 * M_PI * k / FRAME), s1 = 0, s2 = 0;
        for (int n = 0; n < FRAME; n++) {
            double s = windowed[n] + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
        float f = (float) k * SAMPLE_RATE / FRAME;
        for (int b = 0; b < NBANDS; b++) {
            if (f >= BAND_EDGES[b] && (f < BAND_EDGES[b + 1] || b == NBANDS - 1)) {
                energy[b] += power;
                break;
            }
        }
        total += power;
    }
    for (int b = 0; b < NBANDS; b++) shares[b] = total > 0 ? (float) (energy[b] / total) : 0;
}

static float to_db(double mean_square) { return 10.0f * (float) log10(mean_square + 1e-12); }

static float distance(const float *a, const float *b) {
    double dot = 0, na = 0, nb = 0;
    for (int i = 0; i < NBANDS; i++) {
        dot += a[i] * b[i];
        na += a[i] * a[i];
        nb += b[i] * b[i];
    }
    if (na == 0 || nb == 0) return 1;
    return 1 - (float) (dot / sqrt(na * nb));
}

static void process_frame(Engine *e) {
    double ms = 0;
    for (int n = 0; n < FRAME; n++) ms += e->frame[n] * e->frame[n];
    ms /= FRAME;
    float db = to_db(ms);
    e->period_energy += ms;

    if (db > SPEECH_DB) {
        float shares[NBANDS];
        band_shares(e->frame, shares);
        for (int b = 0; b < NBANDS; b++) {
            e->period_bands[b] += shares[b];
            if (e->learn) e->learned[b] += shares[b];
        }
        e->period_speech_frames++;
        if (e->learn) e->learned_frames++;
    }

    /* Syllable nuclei: after a dip, a rise of RISE_DB above its lowest point counts once. */
    if (e->in_syllable) {
        if (db > e->env_max) e->env_max = db;
        if (db < e->env_max - RISE_DB) {
            e->in_syllable = 0;
            e->env_min = db;
        }
    } else {
        if (db < e->env_min) e->env_min = db;
        if (db > e->env_min + RISE_DB && db > SPEECH_DB) {
            e->in_syllable = 1;
            e->env_max = db;
            e->pending++;
        }
    }
    e->frames++;
}

static float end_period(Engine *e, float *voice_activity) {
    float db = to_db(e->period_energy / e->period_fill);
    float va = (db + 60.0f) / 60.0f;
    *voice_activity = va < 0 ? 0 : (va > 1 ? 1 : va);

    int speech = db > SPEECH_DB && e->period_speech_frames > 0;
    if (speech && e->has_profile) {
        float mean[NBANDS];
        for (int b = 0; b < NBANDS; b++) mean[b] = e->period_bands[b] / e->period_speech_frames;
        if (distance(mean, e->profile) > e->threshold) speech = 0; /* another person's voice */
    }
    if (speech) {
        for (; e->pending > 0; e->pending--) {
            e->nuclei[(e->nuclei_head + e->nuclei_count) % MAX_NUCLEI] = e->frames;
            if (e->nuclei_count < MAX_NUCLEI) e->nuclei_count++;
            else e->nuclei_head = (e->nuclei_head + 1) % MAX_NUCLEI;
        }
    }
    e->pending = 0;
    e->period_energy = 0;
    e->period_fill = 0;
    e->period_speech_frames = 0;
    memset(e->period_bands, 0, sizeof e->period_bands);

    /* Drop nuclei that left the window, then rate those left over the audio it covers. */
    while (e->nuclei_count > 0 && e->nuclei[e->nuclei_head] <= e->frames - e->window_frames) {
        e->nuclei_head = (e->nuclei_head + 1) % MAX_NUCLEI;
        e->nuclei_count--;
    }
    if (!speech) return 0;
    long covered = e->frames < e->window_frames ? e->frames : e->window_frames;
    if (covered < 1000 / FRAME_MS) covered = 1000 / FRAME_MS;
    float wpm = e->nuclei_count / (covered * FRAME_MS / 1000.0f) * e->wpm_scale;
    return wpm < e->wpm_min ? e->wpm_min : (wpm > e->wpm_max ? e->wpm_max : wpm);
}

JNIEXPORT jint JNICALL Java_com_dormedex_speechapp_TalkSpeed_nativeGetVersion(JNIEnv *env, jclass cls) {
    return ENGINE_VERSION;
}

JNIEXPORT jlong JNICALL Java_com_dormedex_speechapp_TalkSpeed_nativeCreate(
        JNIEnv *env, jobject self, jfloat wpm_min, jfloat wpm_max, jint period_ms, jfloat wpm_scale,
        jint delay_ms, jfloat threshold, jboolean phrase_independent) {
    Engine *e = calloc(1, sizeof(Engine));
    e->history = calloc(DEBUG_SAMPLES, sizeof(float));
    e->wpm_min = wpm_min;
    e->wpm_max = wpm_max;
    e->wpm_scale = wpm_scale;
    e->threshold = threshold;
    e->period_frames = period_ms / FRAME_MS > 0 ? period_ms / FRAME_MS : 1;
    e->window_frames = (delay_ms > 1000 ? delay_ms : 1000) / FRAME_MS;
    e->learn = phrase_independent;
    e->env_min = 0;
    e->callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "talkSpeedCallback", "(FF)V");
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_dormedex_speechapp_TalkSpeed_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    Engine *e = engine_of(handle);
    free(e->history);
    free(e);
}

JNIEXPORT jint JNICALL Java_com_dormedex_speechapp_TalkSpeed_nativeSetVoiceId(
        JNIEnv *env, jobject self, jlong handle, jfloatArray values) {
    Engine *e = engine_of(handle);
    jsize n = values == NULL ? 0 : (*env)->GetArrayLength(env, values);
    e->has_profile = 0;
    if (n == 0) return 0; /* no profile */
    if (n != NBANDS) return ERR_SAMPLE;
    (*env)->GetFloatArrayRegion(env, values, 0, NBANDS, e->profile);
    e->has_profile = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dormedex_speechapp_TalkSpeed_nativeSetVoiceIdDistThreshold(
        JNIEnv *env, jobject self, jlong handle, jfloat threshold) {
    engine_of(handle)->threshold = threshold;
    return 0;
}

JNIEXPORT jfloatArray JNICALL Java_com_dormedex_speechapp_TalkSpeed_nativeGetVoiceId(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    Engine *e = engine_of((*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, "mTalkSpeedHandle", "J")));
    int n = e->learned_frames > 0 ? NBANDS : 0;
    float profile[NBANDS];
    for (int b = 0; b < n; b++) profile[b] = (float) (e->learned[b] / e->learned_frames);
    jfloatArray result = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, result, 0, n, profile);
    return result;
}

JNIEXPORT jint JNICALL Java_com_dormedex_speechapp_TalkSpeed_nativeFeedAudio(
        JNIEnv *env, jobject self, jlong handle, jfloatArray samples) {
    Engine *e = engine_of(handle);
    jsize n = samples == NULL ? 0 : (*env)->GetArrayLength(env, samples);
    if (n == 0) return ERR_EMPTY;
    float *x = (*env)->GetFloatArrayElements(env, samples, NULL);
    for (jsize i = 0; i < n; i++) {
        if (!isfinite(x[i])) {
            (*env)->ReleaseFloatArrayElements(env, samples, x, JNI_ABORT);
            return ERR_SAMPLE;
        }
    }
    for (jsize i = 0; i < n; i++) {
        e->history[e->history_total++ % DEBUG_SAMPLES] = x[i];
        e->frame[e->frame_fill++] = x[i];
        if (e->frame_fill < FRAME) continue;
        e->frame_fill = 0;
        process_frame(e);
        if (++e->period_fill < e->period_frames) continue;
        float voice_activity, wpm = end_period(e, &voice_activity);
        (*env)->CallVoidMethod(env, self, e->callback, voice_activity, wpm);
        if ((*env)->ExceptionCheck(env)) break;
    }
    (*env)->ReleaseFloatArrayElements(env, samples, x, JNI_ABORT);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_dormedex_speechapp_TalkSpeed_nativeDebugState(JNIEnv *env, jobject self, jlong handle) {
    Engine *e = engine_of(handle);
    long count = e->history_total < DEBUG_SAMPLES ? e->history_total : DEBUG_SAMPLES;
    unsigned char *bytes = malloc(count * 4 + 1);
    for (long i = 0; i < count; i++) {
        float f = e->history[(e->history_total - count + i) % DEBUG_SAMPLES];
        unsigned int bits;
        memcpy(&bits, &f, 4);
        bytes[4 * i] = bits >> 24;
        bytes[4 * i + 1] = bits >> 16;
        bytes[4 * i + 2] = bits >> 8;
        bytes[4 * i + 3] = bits;
    }
    jbyteArray result = (*env)->NewByteArray(env, count * 4);
    (*env)->SetByteArrayRegion(env, result, 0, count * 4, (jbyte *) bytes);
    free(bytes);
    return result;
}
