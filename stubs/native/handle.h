/*
 * Part of the stand-in for the vendor's native engine: the per-object handle that the engine
 * keeps in the Java object's int field m_nNativeHandle (0 = no native state).
 */
#ifndef RD_STANDIN_HANDLE_H
#define RD_STANDIN_HANDLE_H

#include <jni.h>

static jfieldID handle_field(JNIEnv *env, jobject obj)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, "m_nNativeHandle", "I");
    (*env)->DeleteLocalRef(env, cls);
    if (fid == NULL)
        (*env)->ExceptionClear(env);
    return fid;
}

static int get_handle(JNIEnv *env, jobject obj)
{
    jfieldID fid = handle_field(env, obj);
    return fid ? (*env)->GetIntField(env, obj, fid) : 0;
}

static void set_handle(JNIEnv *env, jobject obj, int h)
{
    jfieldID fid = handle_field(env, obj);
    if (fid)
        (*env)->SetIntField(env, obj, fid, h);
}

#endif
