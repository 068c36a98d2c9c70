/*
 * Stand-in for AsyncHttpResponseHandler of the vendor's live-cloud client, which cannot be had
 * here. It only carries a result onto the handler's looper.
 */
package com.rd.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the result of a request on the looper it was created with. Subclasses override
 * {@link #onSuccess(String)} and {@link #onFailure(Throwable, String)}.
 */
public class AsyncHttpResponseHandler {
    private final Handler handler;

    /**
     * @param looper the looper the result is delivered on (the main looper when null)
     */
    public AsyncHttpResponseHandler(Looper looper) {
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Called with the response body of a successful request. Does nothing by default. */
    public void onSuccess(String content) {
    }

    /** Called when a request fails. Does nothing by default. */
    public void onFailure(Throwable error, String content) {
    }

    /**
     * Posts a failure onto this handler's looper.
     */
    public void sendFailureMessage(final Throwable error, final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(error, content);
            }
        });
    }
}
