/*
 * Runs one render thread per surface. surfaceCreated starts it only if a renderer is already
 * attached. The thread sets up EGL14 with an RGBA8888, ES2-renderable config and calls
 * onSurfaceCreated. It then loops under the shared lock, waiting for exit, a pause change, a size
 * change, a frame request or the continuous 60 fps deadline. UI-thread methods only set flags
 * under the lock and notify; the thread copies them, releases the lock, calls the renderer and
 * swaps buffers. surfaceDestroyed and detaching stop the thread with a bounded join, after which
 * it calls onSurfaceDestroyed and tears down EGL.
 */
package com.rd.recorder.gl;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView with its own EGL14 render thread, driven the way GLSurfaceView is: a renderer,
 * an EGL client version and a render mode. All renderer callbacks run on the render thread.
 */
public class GLPreviewView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "GLPreviewView";
    /** Render mode that draws only when requested or resized. */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    /** Render mode that draws continuously. */
    public static final int RENDERMODE_CONTINUOUSLY = 1;
    /**
     * 1,000,000,000 / 60 = 16,666,666 ns (integer division). This is the spacing between
     * continuous frames, measured from when the previous frame began.
     */
    private static final long FRAME_NANOS = 1000000000L / 60;
    /**
     * Upper bound on how long stopRenderThread blocks its caller. After it, the caller goes on
     * with only a warning while the thread may still be finishing.
     */
    private static final long STOP_WAIT_MS = 2000;

    /**
     * Callbacks of the render thread. The GL10 argument is always null; use GLES20.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);

        void onPause(GL10 gl);

        void onResume(GL10 gl);
    }

    /** Guards the fields below and the state of the render thread. */
    private final Object lock = new Object();
    /**
     * Read only when a render thread is constructed, so a change applies from the next surface.
     */
    private int clientVersion = 2;
    private int renderMode = RENDERMODE_CONTINUOUSLY;
    /**
     * Driven by window visibility. The loop compares it with pauseSent so that each change
     * produces exactly one onPause or onResume.
     */
    private boolean paused;
    private Renderer renderer;
    /**
     * Null when no thread runs. Both stopRenderThread and the thread itself, when run ends, clear
     * it, so a later surfaceCreated can start a fresh thread.
     */
    private RenderThread renderThread;

    public GLPreviewView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Sets the EGL client version of contexts created from now on (2 for OpenGL ES 2.0).
     */
    public void setEGLContextClientVersion(int version) {
        synchronized (lock) {
            clientVersion = version;
        }
    }

    /**
     * Sets the renderer; the render thread starts when the surface is created.
     */
    public void attachRenderer(Renderer renderer) {
        synchronized (lock) {
            this.renderer = renderer;
        }
    }

    /**
     * Asks the render thread to draw one frame.
     */
    public void requestFrame() {
        synchronized (lock) {
            if (renderThread != null) {
                // Honoured in either render mode. Several requests made before the thread wakes
                // collapse into one frame. While paused, a request stays pending and draws on
                // resume.
                renderThread.requested = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Sets the render mode: {@link #RENDERMODE_CONTINUOUSLY} or {@link #RENDERMODE_WHEN_DIRTY}.
     */
    public void setRenderMode(int mode) {
        synchronized (lock) {
            renderMode = mode;
            // The notify wakes a thread waiting indefinitely in WHEN_DIRTY mode, so switching to
            // continuous mode starts drawing at once.
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            // A thread already exists, so a repeated create adds no second one.
            if (renderThread != null) {
                return;
            }
            // Nothing starts, and a later attachRenderer does not start a thread either; only the
            // next surfaceCreated would.
            if (renderer == null) {
                Log.w(TAG, "surface created without a renderer");
                return;
            }
            // The thread captures renderer and clientVersion here, so later attachRenderer or
            // setEGLContextClientVersion calls do not reach it.
            renderThread = new RenderThread(holder, renderer, clientVersion);
            renderThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (lock) {
            if (renderThread != null) {
                renderThread.width = width;
                renderThread.height = height;
                // The flag, not a comparison of values, triggers onSurfaceChanged before the next
                // draw. A repeated callback with the same size is therefore still reported.
                renderThread.sizeChanged = true;
                lock.notifyAll();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The EGL window surface was built on this holder's surface, so the thread is stopped and
        // EGL released before the surface goes away, within the bounded wait.
        stopRenderThread();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        synchronized (lock) {
            // INVISIBLE and GONE both count as paused. The loop then neither draws nor consumes
            // pending requests until the view is visible again.
            paused = visibility != View.VISIBLE;
            lock.notifyAll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopped before super so the thread is ended, or given up on, while the view still
        // detaches. If the surface was already destroyed, this returns at once.
        stopRenderThread();
        super.onDetachedFromWindow();
    }

    /**
     * Ends the render thread, waiting a bounded time for it to release the renderer and EGL.
     */
    private void stopRenderThread() {
        RenderThread thread;
        synchronized (lock) {
            thread = renderThread;
            // Cleared under the lock so that a concurrent stop or surfaceCreated sees no thread.
            renderThread = null;
            if (thread == null) {
                return;
            }
            // The loop returns at its next check, so run proceeds to onSurfaceDestroyed and the
            // EGL release.
            thread.exiting = true;
            lock.notifyAll();
        }
        // When called from the render thread itself, for example inside a renderer callback, a
        // join would only block for the full wait. The flag alone ends the loop after the callback
        // returns.
        if (thread == Thread.currentThread()) {
            return;
        }
        try {
            // Bounded so that a stuck renderer cannot hold the calling thread indefinitely.
            thread.join(STOP_WAIT_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt status instead of losing it.
            Thread.currentThread().interrupt();
        }
        if (thread.isAlive()) {
            Log.w(TAG, "render thread did not end in " + STOP_WAIT_MS + " ms");
        }
    }

    /**
     * Owns the EGL display, context and window surface for one surface of the view.
     */
    private class RenderThread extends Thread {
        private final SurfaceHolder holder;
        private final Renderer renderer;
        private final int version;
        // guarded by lock
        boolean exiting;
        boolean requested;
        boolean sizeChanged;
        /**
         * Width and height are written by surfaceChanged and copied into locals under the lock
         * before use.
         */
        int width;
        int height;
        // render thread only
        private boolean pauseSent;
        private EGLDisplay display;
        private EGLContext context;
        private EGLSurface surface;

        RenderThread(SurfaceHolder holder, Renderer renderer, int version) {
            super("GLPreviewView");
            this.holder = holder;
            this.renderer = renderer;
            this.version = version;
        }

        @Override
        public void run() {
            // Set once EGL is ready. onSurfaceDestroyed then runs even if onSurfaceCreated threw,
            // but never after a failed EGL setup.
            boolean created = false;
            try {
                EGLConfig config = initEgl();
                created = true;
                renderer.onSurfaceCreated(null, config);
                loop();
            } catch (Throwable t) {
                // Any failure, including one from a renderer callback, ends the thread; the
                // finally still releases EGL and clears the field.
                Log.e(TAG, "render thread failed", t);
            } finally {
                if (created) {
                    try {
                        renderer.onSurfaceDestroyed(null);
                    } catch (Throwable t) {
                        Log.e(TAG, "onSurfaceDestroyed failed", t);
                    }
                }
                // Runs after onSurfaceDestroyed so the renderer can still delete its GL objects
                // while the context is current.
                releaseEgl();
                synchronized (lock) {
                    // Cleared only if the field still points here. After a stop followed by a new
                    // surfaceCreated, it holds the newer thread.
                    if (renderThread == this) {
                        renderThread = null;
                    }
                }
            }
        }

        private void loop() throws InterruptedException {
            // Zero puts the first continuous deadline in the past, so the first frame draws
            // without waiting.
            long nextFrame = 0;
            while (true) {
                boolean changePause = false;
                boolean changed = false;
                int w = 0;
                int h = 0;
                synchronized (lock) {
                    while (true) {
                        // Checked first, so exiting wins over pending pauses, resizes and
                        // requests.
                        if (exiting) {
                            return;
                        }
                        // Pause changes are delivered before any draw and do not draw a frame
                        // themselves.
                        if (paused != pauseSent) {
                            changePause = true;
                            pauseSent = paused;
                            break;
                        }
                        if (!paused) {
                            // A resize or request draws at once in either mode, without waiting
                            // for the frame deadline.
                            if (sizeChanged || requested) {
                                break;
                            }
                            if (renderMode == RENDERMODE_CONTINUOUSLY) {
                                long delay = nextFrame - System.nanoTime();
                                if (delay <= 0) {
                                    break;
                                }
                                // Waits out the rest of the frame, split into ms and ns for
                                // Object.wait. For example, a delay of 5,300,000 ns waits 5 ms
                                // plus 300,000 ns. A notify ends the wait early and all the checks
                                // run again.
                                lock.wait(delay / 1000000, (int) (delay % 1000000));
                                continue;
                            }
                        }
                        // Reached when paused, or in WHEN_DIRTY mode with nothing pending: waits
                        // until some setter notifies.
                        lock.wait();
                    }
                    // Only a draw pass consumes the flags. A pass that changes pause state leaves
                    // them pending for the next iteration.
                    if (!changePause) {
                        changed = sizeChanged;
                        w = width;
                        h = height;
                        sizeChanged = false;
                        requested = false;
                    }
                }
                // Renderer calls happen after the lock is released, so UI-thread setters never
                // wait on drawing.
                if (changePause) {
                    if (pauseSent) {
                        renderer.onPause(null);
                    } else {
                        renderer.onResume(null);
                    }
                    continue;
                }
                // The deadline is set before drawing, so draw time counts toward the 16.7 ms. A
                // draw longer than that makes the next frame start immediately.
                nextFrame = System.nanoTime() + FRAME_NANOS;
                if (changed) {
                    renderer.onSurfaceChanged(null, w, h);
                }
                renderer.onDrawFrame(null);
                // A failed swap is only logged, and the loop keeps drawing.
                if (!EGL14.eglSwapBuffers(display, surface)) {
                    Log.w(TAG, "eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                }
            }
        }

        /**
         * Makes display, context and window surface current on this thread. Each failure throws
         * and leaves only handles that releaseEgl can undo.
         */
        private EGLConfig initEgl() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)) {
                throw new IllegalStateException("eglGetDisplay failed");
            }
            int[] versions = new int[2];
            if (!EGL14.eglInitialize(display, versions, 0, versions, 1)) {
                // Cleared so that releaseEgl skips eglTerminate on a display that was never
                // initialised.
                display = null;
                throw eglError("eglInitialize");
            }
            // Asks for 8 bits per RGBA channel with ES2 rendering. Only the first matching config
            // is taken.
            int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0)
                    || count[0] <= 0 || configs[0] == null) {
                throw eglError("eglChooseConfig");
            }
            // version is the client version captured when the thread was created, 2 unless
            // setEGLContextClientVersion changed it.
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE};
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    contextAttribs, 0);
            if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
                // Nulled so that releaseEgl does not try to destroy an invalid context handle.
                context = null;
                throw eglError("eglCreateContext");
            }
            // EGL14 takes the surface of the holder.
            surface = EGL14.eglCreateWindowSurface(display, configs[0], holder,
                    new int[]{EGL14.EGL_NONE}, 0);
            if (surface == null || surface.equals(EGL14.EGL_NO_SURFACE)) {
                // Nulled for the same reason, so releaseEgl skips eglDestroySurface.
                surface = null;
                throw eglError("eglCreateWindowSurface");
            }
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw eglError("eglMakeCurrent");
            }
            return configs[0];
        }

        /**
         * Unbinds, destroys surface and context, then terminates the display. Errors are only
         * logged, and the fields are cleared either way, so a second call does nothing.
         */
        private void releaseEgl() {
            if (display == null) {
                return;
            }
            try {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (surface != null) {
                    EGL14.eglDestroySurface(display, surface);
                }
                if (context != null) {
                    EGL14.eglDestroyContext(display, context);
                }
                // Frees this thread's EGL state before the thread ends.
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(display);
            } catch (Throwable t) {
                Log.e(TAG, "EGL release failed", t);
            }
            surface = null;
            context = null;
            display = null;
        }

        /**
         * Builds the exception with the current EGL error code in hex; eglGetError also resets
         * that code.
         */
        private IllegalStateException eglError(String call) {
            return new IllegalStateException(call + " failed: 0x"
                    + Integer.toHexString(EGL14.eglGetError()));
        }
    }
}
