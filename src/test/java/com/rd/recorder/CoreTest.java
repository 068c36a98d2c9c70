/*
 * Robolectric tests that drive the recorder through RecorderCore and RecorderManager. dir,
 * container, listener, events and helpers such as prepare, idle and frames come from
 * RecorderTestBase. The tests cover folder setup and debug logging, how a LiveConfig maps into
 * camera info, opening and recycling the preview, denied permissions, and camera switching, flash,
 * focus, zoom and orientation. They also cover recovery after a failing preview start,
 * colour-effect filter ids, beautify levels and mute.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.rd.recorder.model.CameraInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.Arrays;

/** Initialise, encoder settings, preview, camera controls, effects, beautify, mute. */
public class CoreTest extends RecorderTestBase {

    @Test
    public void initialiseMakesFoldersLoadsEngineAndLogsInDebug() throws Exception {
        // Nothing in this test creates these folders, so they must already exist from setup before
        // it runs.
        assertTrue(new File(dir, "log/.nomedia").exists());
        assertTrue(new File(dir, "images/.nomedia").exists());
        // A file that does not exist is expected to give -1.
        assertEquals(-1, RecorderManager.apiIsRDEncyptVideo(new File(dir, "none.mp4").getPath()));
        // Debug mode is on only around startLive, so exactly one .log file is expected afterwards.
        RecorderCore.setDebugable(true);
        RecorderManager.startLive("rtmp://localhost/live/a", "t");
        RecorderCore.setDebugable(false);
        assertEquals(1, new File(dir, "log").list((d, n) -> n.endsWith(".log")).length);
    }

    @Test
    public void encoderConfigFillsRecorderConfig() {
        // Requests 60 fps, yet the assertions below expect 30, so the mapping is expected to cap
        // the frame rate.
        RecorderCore.setEncoderConfig(new LiveConfig().setFrame(60).setLiveBit(800000)
                .setKeyFrameTime(3).setOutSize(360, 640).setFront(false).enableBeautify(true));
        CameraInfo info = RecorderManager.getRecorderConfig().getCameraInfo();
        assertEquals(30, info.getFrameRate());
        assertEquals(800000, info.getBitrate());
        // The raw values array is expected to hold the key-frame interval, 3, at index 11.
        assertEquals(3, info.getValues()[11]);
        // A 360x640 out size is expected to become a 640-wide by 360-high video with a 1280x720
        // preview.
        assertEquals(1280, info.getPreviewWidth());
        assertEquals(720, info.getPreviewHeight());
        assertEquals(640, info.getVideoWidth());
        assertEquals(360, info.getVideoHeight());
        assertFalse(info.isEnabled());
        assertTrue(RecorderCore.isBeautifyEnabled());
    }

    @Test
    public void previewOpensInContainerAndIsTakenDown() {
        BaseCameraView view = prepare();
        // The exact event text is matched, so changing the listener message breaks this assertion.
        assertTrue(events.contains("onPrepared(1,打开预览成功)"));
        assertTrue(view instanceof CameraPreviewView2);
        assertTrue(shadowOf(view.camera).isPreviewing());
        Camera camera = view.camera;
        RecorderCore.recycleCameraView();
        // Teardown is expected to complete only after the looper is idled.
        idle(100);
        assertEquals(0, container.getChildCount());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void missingPermissionsGiveNoView() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RecorderCore.onPrepare(container, listener);
        // Denying both permissions must produce a single onPermissionFailed event with -101 and no
        // child view.
        assertEquals(Arrays.asList("onPermissionFailed(-101,请打开 相机、麦克风 权限)"), events);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void cameraControls() {
        BaseCameraView view = prepare();
        // The front camera is expected by default, so the switch moves to the back one.
        assertTrue(RecorderCore.isFaceFront());
        assertTrue(RecorderCore.switchCamera());
        assertFalse(RecorderCore.isFaceFront());
        // Only checks that the orientation is a multiple of 90.
        assertEquals(0, shadowOf(view.camera).getDisplayOrientation() % 90);

        // Flash fails while the parameters advertise no flash modes. Torch support, one focus area
        // and zoom with max 10 are then set up for the checks that follow.
        assertFalse(RecorderCore.setFlashMode(true));
        Camera.Parameters p = view.camera.getParameters();
        shadowOf(p).setSupportedFlashModes("off", "torch");
        shadowOf(p).setMaxNumFocusAreas(1);
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
        view.camera.setParameters(p);
        assertTrue(RecorderCore.setFlashMode(true));
        assertTrue(RecorderCore.getFlashMode());

        RecorderManager.cameraFocus(10, 10);
        // Focusing at (10, 10) is expected to set exactly one focus area and request autofocus.
        assertEquals(1, view.camera.getParameters().getFocusAreas().size());
        assertTrue(shadowOf(view.camera).hasRequestedAutoFocus());
        // The handler returns max / 2, so with max-zoom 10 the zoom becomes 10 / 2 = 5 as soon as
        // the handler is set.
        RecorderCore.setCameraZoomHandler(max -> max / 2);
        assertEquals(5, view.camera.getParameters().getZoom());

        // (ShadowCamera stores each display orientation as the sensor's, so only shapes are checked.)
        RecorderManager.setOrientation(90);
        // After setOrientation(90) the display rotation is expected to read 90.
        assertEquals(90, RecorderManager.getDisplayRotation(app));
        assertEquals(0, RecorderManager.getOutOrientation() % 90);
        RecorderManager.onOrientationChanged();
        // The view's stored displayOrientation must match what was applied to the camera after
        // onOrientationChanged.
        assertEquals(view.displayOrientation, shadowOf(view.camera).getDisplayOrientation());
        int[] out = RecorderManager.getOutSize();
        // Only the area is compared, because orientation may swap width and height: 360 * 640 =
        // 230400 either way.
        assertEquals(360 * 640, out[0] * out[1]);
        int[] sizes = RecorderManager.getPreviewVideoViewSize();
        // Index 2 is expected to be the view width and index 0 the camera preview width.
        assertEquals(view.getWidth(), sizes[2]);
        assertEquals(view.camera.getParameters().getPreviewSize().width, sizes[0]);
    }

    /** A camera whose preview fails to start while failStart is set. */
    @Implements(Camera.class)
    public static class FailingCamera extends ShadowCamera {
        /**
         * A static switch that tests toggle; nothing here resets it, so each test that sets it
         * must clear it again.
         */
        static boolean failStart;

        @Implementation
        protected void startPreview() {
            if (failStart) {
                throw new RuntimeException("startPreview failed");
            }
            super.startPreview();
        }
    }

    @Test
    @Config(shadows = FailingCamera.class)
    public void aFailedSwitchOrResetLeavesTheNextSwitchFree() {
        prepare();
        FailingCamera.failStart = true;
        // A switch whose preview start throws must return false.
        assertFalse(RecorderCore.switchCamera());
        FailingCamera.failStart = false;
        // Once starts work again, the next switch must succeed, so the failure left no switch
        // stuck in progress.
        assertTrue(RecorderCore.switchCamera());
        frames(2);
        RecorderCore.enableBeautify(true);
        FailingCamera.failStart = true;
        // The failing start happens inside the low-beautify change, and the switch below must
        // still succeed afterwards.
        RecorderManager.enableDeviceLowBeautify(true);
        FailingCamera.failStart = false;
        assertTrue(RecorderCore.switchCamera());
    }

    @Test
    public void colourEffectsAreTheFilterIds() throws Exception {
        prepare();
        // Colour effects are expected to be exactly the filter ids "0" to "4", as strings.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), RecorderCore.getSupportedColorEffects());
        RecorderCore.setColorEffect("3");
        // The renderer's filter id is expected to equal the numeric effect id.
        assertEquals(3, renderer().getFilterId());
    }

    @Test
    public void beautify() throws Exception {
        BaseCameraView view = prepare();
        assertTrue(RecorderCore.isSupportBeautify());
        RecorderCore.setColorEffect("2");
        RecorderCore.enableBeautify(true);
        assertTrue(RecorderCore.isBeautifyEnabled());
        RecorderManager.setBeautifyLevel(9);
        // A level of 9 is expected to be clamped to 5.
        assertEquals(5, RecorderManager.getBeautifyLevel());
        RecorderManager.setBeautifyLevel(3);
        assertTrue(RecorderManager.enableDeviceLowBeautify(true));
        assertTrue(RecorderManager.isDeviceLowBeautifyEnabled());
        Camera.Size size = view.camera.getParameters().getPreviewSize();
        // Low beautify is expected to bring the preview to 640 * 480 = 307200 pixels, whatever the
        // orientation.
        assertEquals(640 * 480, size.width * size.height);
        frames(3);
        // The colour effect chosen before beautify, 2, must still be active after several drawn
        // frames.
        assertEquals(2, renderer().getFilterId());
    }

    @Test
    public void mute() {
        // Mute is expected to be off before any preview is prepared.
        assertFalse(RecorderCore.isMute());
        prepare();
        RecorderCore.setMute(true);
        assertTrue(RecorderCore.isMute());
    }

    /**
     * Reads the view's renderer field by reflection and casts it to GL2Renderer.
     */
    private GL2Renderer renderer() throws Exception {
        java.lang.reflect.Field field = CameraPreviewView2.class.getDeclaredField("renderer");
        field.setAccessible(true);
        return (GL2Renderer) field.get(view());
    }
}
