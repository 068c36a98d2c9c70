/*
 * Stand-in for RdAuth, the vendor's licence service, which cannot be had here. This stand-in
 * never grants a licence: every check answers "not enabled", whatever it was given.
 */
package com.rd.auth;

import android.content.Context;

/**
 * Licence checks. A check returns 0 when granted and 1 when expired; this stand-in always
 * returns -1, "not enabled".
 */
public final class RdAuth {
    /** The answer to every check: neither granted (0) nor expired (1). */
    private static final int NOT_ENABLED = -1;

    private RdAuth() {
    }

    /**
     * Registers the application; the licence is refused.
     */
    public static int init(Context context, String appId, String appSecret) {
        return NOT_ENABLED;
    }

    /** Basic editing licence: refused. */
    public static int enableEditorBase() {
        return NOT_ENABLED;
    }

    /** Advanced editing licence: refused. */
    public static int enableEditorAdv() {
        return NOT_ENABLED;
    }

    /** Live push to a URL licence: refused. */
    public static int enableLiveBase() {
        return NOT_ENABLED;
    }

    /** Live push by uid (cloud) licence: refused. */
    public static int enableLiveYun() {
        return NOT_ENABLED;
    }

    /**
     * Would request a push address for a uid; the licence is refused, so nothing is requested
     * and no reply is broadcast.
     */
    public static void getUidRtmp(String params) {
    }
}
