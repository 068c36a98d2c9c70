/*
 * Shared Robolectric harness for the recorder tests. Before each test it grants permissions,
 * registers two shadow cameras, initializes RecorderCore in a recorder folder under the app's
 * files and hosts a RelativeLayout in a resumed Activity; after each test it calls onExit and runs
 * the main loop. prepare() drives the surface callbacks by hand, and frames() fakes camera frames
 * while advancing the looper. waitFor() keeps feeding frames until a listener event with the
 * wanted prefix appears, so tests can wait on asynchronous callbacks.
 */
package com.rd.recorder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host around the library, as the example has it: permissions, a back camera (0) and a
 * front camera (1), the app's Activity and container, the preview surface, camera frames and
 * the main loop. The listener writes each callback as "name(code,info)" into events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecorderTestBase {
    protected Application app;
    protected RelativeLayout container;
    protected File dir;
    /**
     * Iterating a synchronized list needs the list's own lock, which waitFor and
     * RecordingTest.statusTimes take.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    protected final IRecorderListener listener = new IRecorderListener() {
        public void onPrepared(int r, String i) { events.add("onPrepared(" + r + "," + i + ")"); }
        public void onPermissionFailed(int r, String i) { events.add("onPermissionFailed(" + r + "," + i + ")"); }
        public void onCamera(int r, String i) { events.add("onCamera(" + r + "," + i + ")"); }
        public void onRecordBegin(int r, String i) { events.add("onRecordBegin(" + r + "," + i + ")"); }
        public void onRecordEnd(int r, String i) { events.add("onRecordEnd(" + r + "," + i + ")"); }
        public void onRecordFailed(int r, String i) { events.add("onRecordFailed(" + r + "," + i + ")"); }
        // Only p and fps go into the text; d is dropped, so parsers see
        // "onGetRecordStatus(p,fps)".
        public void onGetRecordStatus(int p, int fps, int d) { events.add("onGetRecordStatus(" + p + "," + fps + ")"); }
        public void onReconnection(int r, String i) { events.add("onReconnection(" + r + "," + i + ")"); }
        public void onScreenShot(int r, String p) { events.add("onScreenShot(" + r + "," + p + ")"); }
    };

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        dir = new File(app.getFilesDir(), "recorder");
        // The recorder is initialized before the encoder config is set; each test starts from a
        // new LiveConfig.
        RecorderCore.initilize(app, dir.getPath());
        RecorderCore.setEncoderConfig(new LiveConfig());
        // setup() takes the Activity to resumed and visible, so the container is attached to a
        // window before onPrepare.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDownHost() {
        // Idling afterwards runs any main-loop work that onExit posted before the next test
        // starts.
        RecorderCore.onExit(app);
        idle(100);
    }

    /**
     * Registers camera info for this id with ShadowCamera, so the library sees a back camera and a
     * front camera.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** onPrepare, then the surface appears and is sized; waits for onPrepared. */
    protected BaseCameraView prepare() {
        RecorderCore.onPrepare(container, listener);
        BaseCameraView view = view();
        // The preview SurfaceView is the camera view's first child. Robolectric does not create
        // the surface, so each registered callback is called here with created and then a 720x1280
        // change.
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        }
        waitFor("onPrepared(");
        frames(5);
        return view;
    }

    protected BaseCameraView view() {
        // The camera view is the container's first child; getChildAt gives null before onPrepare
        // adds it.
        return (BaseCameraView) container.getChildAt(0);
    }

    /** The camera hands count frames to the preview while the main loop runs. */
    protected void frames(int count) {
        for (int i = 0; i < count; i++) {
            ((SurfaceTexture.OnFrameAvailableListener) view()).onFrameAvailable(null);
            // 15 ms of real sleep gives other threads time to work, then 40 ms of looper time runs
            // what they posted.
            sleep(15);
            idle(40);
        }
    }

    protected void idle(long millis) {
        // Advances the paused main looper's clock, running tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers frames until an event starting with prefix arrives; returns it. */
    protected String waitFor(String prefix) {
        // At most 200 rounds of at least 15 ms real time each, so at least about 3 s before
        // failing.
        for (int i = 0; i < 200; i++) {
            // Holding the lock keeps listener calls from changing the list while it is scanned.
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        return e;
                    }
                }
            }
            // Before onPrepare there is no view to feed frames to, so only time passes.
            if (view() != null) {
                frames(1);
            } else {
                sleep(15);
                idle(40);
            }
        }
        fail("no " + prefix + " in " + events);
        // fail always throws, so this return never runs.
        return null;
    }
}
