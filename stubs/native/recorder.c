/*
 * Stand-in for the vendor's native engine library "RecorderKernel"
 * (libRecorderKernel.so), used so the Java code runs on a host machine.
 * It is not the vendor code and does no real encoding.
 *
 * It holds the instance natives of com.rd.recorder.Recorder. A local
 * recording writes the frames it gets to the save file as plain records:
 * a 4-byte tag ("NV21" or "TEXR"), a 4-byte length in host byte
 * order, then the data. A live push always fails, since no server is
 * reachable from here.
 *
 * Per-instance state lives in a small static table; the slot number + 1 is
 * kept in the object's m_nNativeHandle field. One mutex guards the table,
 * since calls come from several threads.
 *
 * Errors are packed as the Java side expects: -((line << 16) | number).
 */
#define _FILE_OFFSET_BITS 64
#define _POSIX_C_SOURCE 200809L

#include <jni.h>

#include "handle.h"
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ERR(number) (-((__LINE__ << 16) | (number)))
#define E_CONNECT 2     /* connect-server failure */
#define E_VIDEO_ENC 8   /* video encode failure */
#define E_PARAM 14      /* invalid parameter */

#define MAX_RECORDERS 16
#define N_VIDEO 20
#define N_AUDIO 16
#define DEFAULT_FPS 15

struct recorder {
    int used;
    int log_level;
    int video[N_VIDEO];         /* CameraInfo values */
    int audio[N_AUDIO];
    int audio_len;
    int orientation, audio_enabled, timeout_us, front;
    int mix_enabled;
    double mix_factor;
    int color_space;
    int muted;
    int osd_w, osd_h, has_osd;

    FILE *fp;
    int recording, paused;
    double speed;
    long long frames;
    double start_ms, paused_at_ms, paused_total_ms;

    unsigned char *frame;       /* latest NV21 preview frame */
    size_t frame_len, frame_cap;
};

static struct recorder table[MAX_RECORDERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static double now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* Call with the lock held. NULL when this object has no live state. */
static struct recorder *state_of(int h)
{
    if (h < 1 || h > MAX_RECORDERS || !table[h - 1].used)
        return NULL;
    return &table[h - 1];
}

/* Lock and return the object's state; on NULL the lock is already released. */
static struct recorder *acquire(JNIEnv *env, jobject obj)
{
    int h = get_handle(env, obj);
    struct recorder *r;
    pthread_mutex_lock(&lock);
    r = state_of(h);
    if (r == NULL)
        pthread_mutex_unlock(&lock);
    return r;
}

static void release_state(struct recorder *r)
{
    if (r->fp)
        fclose(r->fp);
    free(r->frame);
    memset(r, 0, sizeof(*r));
}

static void log_call(struct recorder *r, const char *what, int code, int result)
{
    if (r->log_level == 1)
        fprintf(stderr, "[RecorderKernel stand-in] %s(%d) -> %d\n", what, code, result);
}

static int write_record(FILE *fp, const char *tag, const void *data, uint32_t len)
{
    if (fwrite(tag, 1, 4, fp) != 4 || fwrite(&len, sizeof(len), 1, fp) != 1)
        return -1;
    if (len > 0 && fwrite(data, 1, len, fp) != len)
        return -1;
    /* each frame reaches the file at once, as a recorder's output grows */
    return fflush(fp) == 0 ? 0 : -1;
}

/* Copies int array a into dst (at most max values); returns the count copied. */
static int copy_ints(JNIEnv *env, jintArray a, int *dst, int max)
{
    int n;
    if (a == NULL)
        return 0;
    n = (*env)->GetArrayLength(env, a);
    if (n > max)
        n = max;
    (*env)->GetIntArrayRegion(env, a, 0, n, (jint *)dst);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_initialize(JNIEnv *env, jobject obj, jint code, jintArray options)
{
    int opt[N_VIDEO] = {0};
    int n = copy_ints(env, options, opt, N_VIDEO);
    struct recorder *r;
    int i, result = 0;

    if (code == 7) {                                /* create */
        int h = get_handle(env, obj);
        pthread_mutex_lock(&lock);
        r = state_of(h);
        if (r != NULL) {
            release_state(r);                       /* re-created: start fresh */
        } else {
            for (i = 0; i < MAX_RECORDERS && table[i].used; i++)
                ;
            if (i == MAX_RECORDERS) {
                pthread_mutex_unlock(&lock);
                return ERR(E_PARAM);                /* table full */
            }
            h = i + 1;
            r = &table[i];
        }
        r->used = 1;
        r->log_level = n > 0 ? opt[0] : 0;
        r->audio_enabled = 1;
        r->mix_factor = 1.0;
        r->speed = 1.0;
        log_call(r, "initialize", 7, h);
        pthread_mutex_unlock(&lock);
        set_handle(env, obj, h);
        return 0;
    }

    r = acquire(env, obj);
    if (r == NULL)
        return code == 8 ? 0 : -1;

    switch (code) {
    case 8:                                         /* release */
        release_state(r);
        pthread_mutex_unlock(&lock);
        set_handle(env, obj, 0);
        return 0;
    case 3:                                         /* video config */
        if (n < 9 || opt[5] <= 0 || opt[6] <= 0) {
            result = ERR(E_PARAM);
        } else {
            memset(r->video, 0, sizeof(r->video));
            memcpy(r->video, opt, n * sizeof(int));
        }
        break;
    case 2:                                         /* audio config */
        if (options == NULL) {
            result = ERR(E_PARAM);
        } else {
            r->audio_len = n < N_AUDIO ? n : N_AUDIO;
            memcpy(r->audio, opt, r->audio_len * sizeof(int));
        }
        break;
    case 5: case 6: case 9: case 10:
        if (n < 1) {
            result = ERR(E_PARAM);
        } else if (code == 5) {
            r->orientation = opt[0];
        } else if (code == 6) {
            r->audio_enabled = opt[0];
        } else if (code == 9) {
            r->timeout_us = opt[0];
            result = opt[0];
        } else {
            r->front = opt[0];
        }
        break;
    default:
        break;
    }
    log_call(r, "initialize", code, result);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL
Java_com_rd_recorder_Recorder_enableMixAudio(JNIEnv *env, jobject obj, jboolean enable)
{
    struct recorder *r = acquire(env, obj);
    if (r) {
        r->mix_enabled = enable ? 1 : 0;
        pthread_mutex_unlock(&lock);
    }
}

JNIEXPORT void JNICALL
Java_com_rd_recorder_Recorder_setMixAudioFactor(JNIEnv *env, jobject obj, jdouble scale)
{
    struct recorder *r = acquire(env, obj);
    if (r) {
        r->mix_factor = scale;
        pthread_mutex_unlock(&lock);
    }
}

/* Splits s in place at '|' (empty fields kept); returns the field count. */
static int split_fields(char *s, char **fields, int max)
{
    int n = 0;
    fields[n++] = s;
    for (; *s; s++) {
        if (*s == '|') {
            *s = '\0';
            if (n == max)
                return max + 1;             /* too many */
            fields[n++] = s + 1;
        }
    }
    return n;
}

JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_startStreamTransmission(JNIEnv *env, jobject obj, jstring jparams,
        jint colorSpace, jlong eglShareHandle, jlong packetSize, jint streamType, jobject player)
{
    char *params, *fields[6];
    const char *utf;
    struct recorder *r;
    int n, result;
    double speed;

    if (jparams == NULL)
        return ERR(E_PARAM);
    utf = (*env)->GetStringUTFChars(env, jparams, NULL);
    if (utf == NULL)
        return ERR(E_PARAM);
    params = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, jparams, utf);
    if (params == NULL)
        return ERR(E_PARAM);
    n = split_fields(params, fields, 6);

    r = acquire(env, obj);
    if (r == NULL) {
        free(params);
        return ERR(E_PARAM);
    }

    if (n == 4) {
        /* live push id|timeout|url|roomId: no server is reachable here */
        result = ERR(E_CONNECT);
    } else if (n != 6 || r->recording) {
        result = ERR(E_PARAM);
    } else {
        /* local recording id|timeout|musicPath|0|savePath|speed */
        FILE *fp = fields[4][0] ? fopen(fields[4], "wb") : NULL;
        if (fp == NULL) {
            result = ERR(E_PARAM);
        } else {
            speed = strtod(fields[5], NULL);
            r->fp = fp;
            r->speed = speed > 0 ? speed : 1.0;
            r->color_space = colorSpace;
            r->frames = 0;
            r->start_ms = now_ms();
            r->paused_total_ms = 0;
            r->paused = 0;
            r->recording = 1;
            result = 0;
        }
    }
    log_call(r, "startStreamTransmission", n, result);
    pthread_mutex_unlock(&lock);
    free(params);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_onBind(JNIEnv *env, jobject obj, jobject player)
{
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_pauseStreamTransmission(JNIEnv *env, jobject obj, jobject player)
{
    struct recorder *r = acquire(env, obj);
    int result = -1;
    if (r == NULL)
        return -1;
    if (r->recording) {
        if (!r->paused) {
            r->paused = 1;
            r->paused_at_ms = now_ms();
        }
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_continueStreamTransmission(JNIEnv *env, jobject obj, jobject player)
{
    struct recorder *r = acquire(env, obj);
    int result = -1;
    if (r == NULL)
        return -1;
    if (r->recording) {
        if (r->paused) {
            r->paused = 0;
            r->paused_total_ms += now_ms() - r->paused_at_ms;
        }
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_stopStreamTransmission(JNIEnv *env, jobject obj, jobject player)
{
    struct recorder *r = acquire(env, obj);
    int result = -1;
    if (r == NULL)
        return -1;
    if (r->recording) {
        result = fclose(r->fp) == 0 ? 0 : -1;
        r->fp = NULL;
        r->recording = 0;
        r->paused = 0;
    }
    log_call(r, "stopStreamTransmission", 0, result);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL
Java_com_rd_recorder_Recorder_setCameraPreviewData(JNIEnv *env, jobject obj, jbyteArray data)
{
    struct recorder *r;
    size_t len;

    if (data == NULL)
        return;
    len = (size_t)(*env)->GetArrayLength(env, data);
    r = acquire(env, obj);
    if (r == NULL)
        return;
    if (len > r->frame_cap) {
        unsigned char *p = realloc(r->frame, len);
        if (p == NULL) {
            pthread_mutex_unlock(&lock);
            return;
        }
        r->frame = p;
        r->frame_cap = len;
    }
    (*env)->GetByteArrayRegion(env, data, 0, (jsize)len, (jbyte *)r->frame);
    r->frame_len = len;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_videoEncodeAndTransmit(JNIEnv *env, jobject obj)
{
    struct recorder *r = acquire(env, obj);
    int result = 1;
    if (r == NULL)
        return ERR(E_VIDEO_ENC);
    if (!r->recording || r->frame_len == 0)
        result = ERR(E_VIDEO_ENC);
    else if (!r->paused) {
        if (write_record(r->fp, "NV21", r->frame, (uint32_t)r->frame_len) != 0)
            result = ERR(E_VIDEO_ENC);
        else
            r->frames++;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_videoTextureEncodeAndTransmit(JNIEnv *env, jobject obj,
        jboolean isFront, jint textureId, jlong timestampNs, jfloatArray matrix, jintArray options)
{
    /* record: int64 timestamp, int32 texture id, int32 front flag, 16 floats */
    unsigned char rec[8 + 4 + 4 + 16 * 4];
    float m[16] = {0};
    int32_t tex = textureId, front = isFront ? 1 : 0;
    int64_t ts = timestampNs;
    struct recorder *r;
    int n, result = 1;

    if (matrix != NULL) {
        n = (*env)->GetArrayLength(env, matrix);
        (*env)->GetFloatArrayRegion(env, matrix, 0, n < 16 ? n : 16, m);
    }
    memcpy(rec, &ts, 8);
    memcpy(rec + 8, &tex, 4);
    memcpy(rec + 12, &front, 4);
    memcpy(rec + 16, m, sizeof(m));

    r = acquire(env, obj);
    if (r == NULL)
        return ERR(E_VIDEO_ENC);
    if (!r->recording)
        result = ERR(E_VIDEO_ENC);
    else if (!r->paused) {
        if (write_record(r->fp, "TEXR", rec, sizeof(rec)) != 0)
            result = ERR(E_VIDEO_ENC);
        else
            r->frames++;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_updateOSD(JNIEnv *env, jobject obj, jobject bitmap, jint width, jint height)
{
    struct recorder *r = acquire(env, obj);
    if (r) {
        r->has_osd = bitmap != NULL;
        r->osd_w = width;
        r->osd_h = height;
        pthread_mutex_unlock(&lock);
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_setAudioMute(JNIEnv *env, jobject obj, jboolean mute)
{
    struct recorder *r = acquire(env, obj);
    if (r) {
        r->muted = mute ? 1 : 0;
        pthread_mutex_unlock(&lock);
    }
    return 0;
}

/* Milliseconds of video so far: frames * 1000 / frame rate. */
JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_getRecordUploadedTime(JNIEnv *env, jobject obj)
{
    struct recorder *r = acquire(env, obj);
    long long ms;
    int fps;
    if (r == NULL)
        return 0;
    fps = r->video[4] > 0 ? r->video[4] : DEFAULT_FPS;
    ms = r->frames * 1000 / fps;
    pthread_mutex_unlock(&lock);
    return ms > INT32_MAX ? INT32_MAX : (jint)ms;
}

/* Frames received per second of (unpaused) wall-clock time since the start. */
JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_getRecordFps(JNIEnv *env, jobject obj)
{
    struct recorder *r = acquire(env, obj);
    double elapsed;
    int fps = 0;
    if (r == NULL)
        return 0;
    if (r->frames > 0) {
        elapsed = (r->paused ? r->paused_at_ms : now_ms()) - r->start_ms - r->paused_total_ms;
        if (elapsed < 1)
            elapsed = 1;
        fps = (int)(r->frames * 1000 / elapsed);
    }
    pthread_mutex_unlock(&lock);
    return fps;
}
