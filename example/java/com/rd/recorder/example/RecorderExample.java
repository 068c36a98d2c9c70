package com.rd.recorder.example;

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
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.recorder.IRecorderListener;
import com.rd.recorder.LiveConfig;
import com.rd.recorder.RecorderCore;
import com.rd.recorder.RecorderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;

/**
 * The library as an app uses it, run on the host under Robolectric: initialise, configure,
 * preview, record a clip, take a screenshot. Run it with
 * {@code mvn -q test -Dtest=RecorderExample}; it prints each callback and asserts nothing.
 * Besides the app's calls it does only what the device would: permissions, two cameras, the
 * preview surface, camera frames and the main loop.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

    @Test
    public void run() throws Exception {
        // Robolectric stands in for the device; every step below that is not a RecorderCore or
        // RecorderManager call fakes what the hardware or system would do.
        Application app = RuntimeEnvironment.getApplication();
        // The device: granted permissions and a back and a front camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ids 0 and 1 are the ones Camera.getCameraInfo and Camera.open look up; with the config's
        // front flag off, getDefaultCameraId picks the back camera at 0.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

        // The app: initialise (the key slot carries the storage folder), configure, prepare.
        File base = new File(app.getFilesDir(), "recorder");
        // The method name is spelled this way in RecorderCore.
        RecorderCore.initilize(app, base.getPath());
        RecorderCore.setDebugable(true);
        RecorderCore.setEncoderConfig(new LiveConfig().setOutSize(360, 640).setFrame(25)
                .setLiveBit(800000).setKeyFrameTime(2));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        // onPrepare adds the preview view to the container; the lookup below depends on it being
        // child 0, with its SurfaceView as its own child 0.
        RecorderCore.onPrepare(container, new PrintingListener());

        // The device: the preview surface appears and gets its size.
        ViewGroup preview = (ViewGroup) container.getChildAt(0);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric never creates a real surface, so each registered callback is driven by hand;
        // the 720x1280 size from surfaceChanged is what lets the preview start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        }
        // These frames let the preview start and draw before recording begins.
        frames(preview, 10);

        // The app: record a clip.
        File clip = new File(app.getFilesDir(), "clip.mp4");
        RecorderCore.startRecord(clip.getPath());
        frames(preview, 30);
        RecorderCore.stopRecord();
        // More frames and main-loop time after the stop, before the clip's length is read.
        frames(preview, 5);

        // The app: a screenshot of the drawn frame.
        File shot = new File(app.getFilesDir(), "shot.jpg");
        // The result comes back through onScreenShot, so the following frames give the main loop
        // time to deliver it before the file is read.
        RecorderManager.screenshot(false, shot.getPath(), 360, 640, 90);
        frames(preview, 20);

        // A length of 0 means nothing was written; nothing is asserted, so the run still passes.
        System.out.println("recorded file " + clip + ": " + clip.length() + " bytes");
        System.out.println("screenshot " + shot + ": " + shot.length() + " bytes");
        RecorderCore.onExit(app);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * The camera delivers count frames to the preview (its SurfaceTexture listener) while the
     * main loop runs.
     */
    private static void frames(ViewGroup preview, int count) throws InterruptedException {
        // Each frame costs 20 ms of real time for background threads and 40 ms of looper time; 30
        // frames are about 0.6 s real and 1.2 s on the main loop.
        for (int i = 0; i < count; i++) {
            ((SurfaceTexture.OnFrameAvailableListener) preview).onFrameAvailable(null);
            Thread.sleep(20);
            // Robolectric's main looper runs posted runnables only when it is idled, so without
            // this no callback or posted preview start would run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    private static class PrintingListener implements IRecorderListener {
        @Override
        public void onPrepared(int result, String resultInfo) {
            System.out.println("onPrepared(" + result + ", " + resultInfo + ")");
        }

        @Override
        public void onPermissionFailed(int result, String resultInfo) {
            System.out.println("onPermissionFailed(" + result + ", " + resultInfo + ")");
        }

        @Override
        public void onCamera(int result, String resultInfo) {
            System.out.println("onCamera(" + result + ", " + resultInfo + ")");
        }

        @Override
        public void onRecordBegin(int result, String resultInfo) {
            System.out.println("onRecordBegin(" + result + ", " + resultInfo + ")");
        }

        @Override
        public void onRecordEnd(int result, String resultInfo) {
            System.out.println("onRecordEnd(" + result + ", " + resultInfo + ")");
        }

        @Override
        public void onRecordFailed(int result, String resultInfo) {
            System.out.println("onRecordFailed(" + result + ", " + resultInfo + ")");
        }

        @Override
        public void onGetRecordStatus(int position, int recordFPS, int delayed) {
            System.out.println("onGetRecordStatus(" + position + " ms, " + recordFPS + " fps)");
        }

        @Override
        public void onReconnection(int result, String resultInfo) {
            System.out.println("onReconnection(" + result + ", " + resultInfo + ")");
        }

        @Override
        public void onScreenShot(int result, String path) {
            System.out.println("onScreenShot(" + result + ", " + path + ")");
        }
    }
}
