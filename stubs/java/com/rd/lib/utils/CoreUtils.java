/*
 * Stand-in for CoreUtils of the vendor's utility library, which cannot be had here. It is a
 * working replacement for the members this project calls, written from those callers.
 */
package com.rd.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Platform version checks and a network check.
 */
public final class CoreUtils {
    private static final int NETWORK_NONE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_OTHER = 2;

    private CoreUtils() {
    }

    /**
     * Nothing of the context is needed by the members here.
     */
    public static void init(Context context) {
    }

    /** API 8 or higher. */
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /** API 16 or higher. */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** API 18 or higher. */
    public static boolean hasJELLY_BEAN_MR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** API 19 or higher. */
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** API 23 or higher. */
    public static boolean hasM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns the target SDK of the application the context belongs to.
     */
    public static int getTargetSdk(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * Returns 0 when no network is connected (or it cannot be queried), 1 for Wi-Fi and 2 for
     * any other connected network.
     */
    @SuppressWarnings("deprecation")
    public static int checkNetworkInfo(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_OTHER;
        } catch (SecurityException e) {
            // ACCESS_NETWORK_STATE not granted
            return NETWORK_NONE;
        }
    }
}
