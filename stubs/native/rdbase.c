/*
 * Stand-in for the vendor's native engine library "RdBase" (libRdBase.so),
 * used so the Java code runs on a host machine. It is not the vendor code.
 *
 * It holds Recorder's two static "encryption" natives. Here encryption only
 * marks a file: an 8-byte marker trailer is appended to it, and a file counts
 * as encrypted when its last 8 bytes are that marker.
 */
#define _FILE_OFFSET_BITS 64
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/types.h>

#define RD_MARK "RDENCv01"
#define RD_MARK_LEN 8

/* 1 when fp's last 8 bytes are the marker, 0 when not, -1 on a read error. */
static int has_mark(FILE *fp)
{
    char tail[RD_MARK_LEN];
    off_t size;

    if (fseeko(fp, 0, SEEK_END) != 0)
        return -1;
    size = ftello(fp);
    if (size < 0)
        return -1;
    if (size < RD_MARK_LEN)
        return 0;
    if (fseeko(fp, size - RD_MARK_LEN, SEEK_SET) != 0)
        return -1;
    if (fread(tail, 1, RD_MARK_LEN, fp) != RD_MARK_LEN)
        return -1;
    return memcmp(tail, RD_MARK, RD_MARK_LEN) == 0 ? 1 : 0;
}

/* Opens the file named by a Java string; NULL when the path is null or the file can't be opened. */
static FILE *open_path(JNIEnv *env, jstring jpath, const char *mode)
{
    const char *path;
    FILE *fp;

    if (jpath == NULL)
        return NULL;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL)
        return NULL;
    fp = fopen(path, mode);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return fp;
}

/* -1: file missing or unreadable; 1: marked; 0: not marked. */
JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_apiIsRDEncyptVideo(JNIEnv *env, jclass cls, jstring jpath)
{
    FILE *fp = open_path(env, jpath, "rb");
    int r;

    if (fp == NULL)
        return -1;
    r = has_mark(fp);
    fclose(fp);
    return r;
}

/* -1: file missing, unreadable or not writable; 0: marked (now or already). */
JNIEXPORT jint JNICALL
Java_com_rd_recorder_Recorder_apiRDVideoEncypt(JNIEnv *env, jclass cls, jstring jpath)
{
    FILE *fp = open_path(env, jpath, "r+b");
    int r;

    if (fp == NULL)
        return -1;
    r = has_mark(fp);
    if (r == 0) {
        if (fseeko(fp, 0, SEEK_END) != 0
                || fwrite(RD_MARK, 1, RD_MARK_LEN, fp) != RD_MARK_LEN)
            r = -1;
    }
    if (fclose(fp) != 0)
        r = -1;
    return r < 0 ? -1 : 0;
}
