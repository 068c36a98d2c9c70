/*
 * Stand-in for the vendor's native engine library "LiveRecorder"
 * (libLiveRecorder.so), used so the Java code runs on a host machine.
 * It is not the vendor code and draws nothing: there is no GL on the host.
 *
 * It holds the natives of com.rd.recorder.GL2Renderer. It hands out texture
 * and configuration ids, checks configuration sizes and remembers settings.
 * Per-instance state lives in a small static table; the slot number + 1 is
 * kept in the object's m_nNativeHandle field, guarded by one mutex.
 */
#include <jni.h>

#include "handle.h"
#include <pthread.h>
#include <string.h>

#define MAX_RENDERERS 16

struct renderer {
    int used;
    int camera_tex;             /* returned by initilize, for the SurfaceTexture */
    int output_tex;             /* returned by the render calls */
    int front, orientation;
    int filters, last_filter, last_filter_len;
    int config_id, config_orientation;
    int surface_w, surface_h, preview_w, preview_h;
    int has_custom_bmp, has_face_bmp;
    long long frames;
};

static struct renderer table[MAX_RENDERERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int next_texture = 1;
static int next_config = 1;

static struct renderer *state_of(int h)
{
    if (h < 1 || h > MAX_RENDERERS || !table[h - 1].used)
        return NULL;
    return &table[h - 1];
}

/* Lock and return the object's state; on NULL the lock is already released. */
static struct renderer *acquire(JNIEnv *env, jobject obj)
{
    int h = get_handle(env, obj);
    struct renderer *r;
    pthread_mutex_lock(&lock);
    r = state_of(h);
    if (r == NULL)
        pthread_mutex_unlock(&lock);
    return r;
}

static int new_texture(void)
{
    if (next_texture >= 0x7fffff00)
        next_texture = 1;
    return next_texture++;
}

/* New camera texture id (> 0); 0 when no instance slot is free. */
JNIEXPORT jint JNICALL
Java_com_rd_recorder_GL2Renderer_initilize(JNIEnv *env, jobject obj)
{
    int h = get_handle(env, obj), i, tex;
    struct renderer *r;

    pthread_mutex_lock(&lock);
    r = state_of(h);
    if (r == NULL) {
        for (i = 0; i < MAX_RENDERERS && table[i].used; i++)
            ;
        if (i == MAX_RENDERERS) {
            pthread_mutex_unlock(&lock);
            return 0;
        }
        h = i + 1;
        r = &table[i];
    }
    memset(r, 0, sizeof(*r));
    r->used = 1;
    r->camera_tex = new_texture();
    r->output_tex = new_texture();
    r->config_id = -1;
    tex = r->camera_tex;
    pthread_mutex_unlock(&lock);
    set_handle(env, obj, h);
    return tex;
}

JNIEXPORT void JNICALL
Java_com_rd_recorder_GL2Renderer_setFacingFrontCamera(JNIEnv *env, jobject obj,
        jboolean front, jint orientation)
{
    struct renderer *r = acquire(env, obj);
    if (r) {
        r->front = front ? 1 : 0;
        r->orientation = orientation;
        pthread_mutex_unlock(&lock);
    }
}

/* id when registered; -1 for a null param, a negative id or no instance. */
JNIEXPORT jint JNICALL
Java_com_rd_recorder_GL2Renderer_initilizeFilter(JNIEnv *env, jobject obj, jint id, jbyteArray param)
{
    struct renderer *r;
    int len;
    if (param == NULL || id < 0)
        return -1;
    len = (*env)->GetArrayLength(env, param);
    r = acquire(env, obj);
    if (r == NULL)
        return -1;
    r->filters++;
    r->last_filter = id;
    r->last_filter_len = len;
    pthread_mutex_unlock(&lock);
    return id;
}

/* New configuration id (> 0); -1 when a surface or preview size is not positive. */
JNIEXPORT jint JNICALL
Java_com_rd_recorder_GL2Renderer_initilizeConfiguration(JNIEnv *env, jobject obj,
        jintArray values, jint orientation)
{
    jint v[9];
    struct renderer *r;
    int id;

    if (values == NULL || (*env)->GetArrayLength(env, values) < 9)
        return -1;
    (*env)->GetIntArrayRegion(env, values, 0, 9, v);
    if (v[1] <= 0 || v[2] <= 0 || v[7] <= 0 || v[8] <= 0)
        return -1;
    r = acquire(env, obj);
    if (r == NULL)
        return -1;
    r->surface_w = v[1];
    r->surface_h = v[2];
    r->preview_w = v[7];
    r->preview_h = v[8];
    r->config_orientation = orientation;
    if (next_config >= 0x7fffff00)
        next_config = 1;
    id = r->config_id = next_config++;
    pthread_mutex_unlock(&lock);
    return id;
}

/* Output texture id (> 0); 0 when initilize was not called. */
JNIEXPORT jint JNICALL
Java_com_rd_recorder_GL2Renderer_renderPreivewData(JNIEnv *env, jobject obj,
        jintArray params, jfloatArray matrix, jint level)
{
    struct renderer *r = acquire(env, obj);
    int tex;
    if (r == NULL)
        return 0;
    r->frames++;
    tex = r->output_tex;
    pthread_mutex_unlock(&lock);
    return tex;
}

/* Output texture id (> 0); 0 when initilize was not called or tex is not positive. */
JNIEXPORT jint JNICALL
Java_com_rd_recorder_GL2Renderer_renderTexture(JNIEnv *env, jobject obj, jint tex,
        jfloatArray matrix, jint type, jintArray params, jint level)
{
    struct renderer *r;
    int out;
    if (tex <= 0)
        return 0;
    r = acquire(env, obj);
    if (r == NULL)
        return 0;
    r->frames++;
    out = r->output_tex;
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT void JNICALL
Java_com_rd_recorder_GL2Renderer_initilizeCustomFrameBmp(JNIEnv *env, jobject obj, jobject bmp)
{
    struct renderer *r = acquire(env, obj);
    if (r) {
        r->has_custom_bmp = bmp != NULL;
        pthread_mutex_unlock(&lock);
    }
}

JNIEXPORT void JNICALL
Java_com_rd_recorder_GL2Renderer_renderFrameFace(JNIEnv *env, jobject obj, jobject bmp)
{
    struct renderer *r = acquire(env, obj);
    if (r) {
        r->has_face_bmp = bmp != NULL;
        pthread_mutex_unlock(&lock);
    }
}

JNIEXPORT void JNICALL
Java_com_rd_recorder_GL2Renderer_release(JNIEnv *env, jobject obj)
{
    struct renderer *r = acquire(env, obj);
    if (r == NULL)
        return;
    memset(r, 0, sizeof(*r));
    pthread_mutex_unlock(&lock);
    set_handle(env, obj, 0);
}
