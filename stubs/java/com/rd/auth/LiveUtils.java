/*
 * Stand-in for LiveUtils, the vendor's live-cloud client, which cannot be had here. The cloud
 * cannot be reached, so this stand-in answers as an unreachable service and makes no request.
 */
package com.rd.auth;

import android.content.Context;
import android.os.Build;

import com.rd.http.AsyncHttpResponseHandler;

import java.io.IOException;

/**
 * Live-cloud client answering as an unreachable service.
 */
public final class LiveUtils {
    private static final String UNREACHABLE = "live cloud service is unreachable";

    private LiveUtils() {
    }

    /** Would register the application with the cloud; nothing is sent. */
    public static void initApp(Context context, String appId, String appSecret) {
    }

    /** Would report the device to the cloud; nothing is sent. */
    public static void initDeviceinfo(Context context) {
    }

    /** Would mark a live as ended; nothing is sent. */
    public static void setLiveEnd(String liveId) {
    }

    /** Would mark a live as pausing; nothing is sent. */
    public static void setLivePausing(String liveId) {
    }

    /** Would mark a live as reconnecting; nothing is sent. */
    public static void setReconnection(String liveId) {
    }

    /**
     * Returns the device manufacturer, model and Android release.
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * Reports to the handler, on its looper, that the user info could not be fetched.
     */
    public static void getUserinfo(AsyncHttpResponseHandler handler, String url) {
        fail(handler);
    }

    /**
     * Reports to the handler, on its looper, that no upload path could be fetched.
     */
    public static void getuploadpath(AsyncHttpResponseHandler handler, String liveId) {
        fail(handler);
    }

    /**
     * Would upload a file; returns "" because nothing was posted.
     */
    public static String postFile(String uri, String path, String liveId) {
        return "";
    }

    private static void fail(AsyncHttpResponseHandler handler) {
        if (handler != null) {
            handler.sendFailureMessage(new IOException(UNREACHABLE), UNREACHABLE);
        }
    }
}
