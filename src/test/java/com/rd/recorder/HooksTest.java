/*
 * Tests, on the shared host from RecorderTestBase, of hooks that the prepared camera view applies.
 * A watermark builder class is registered before prepare and builds one bitmap when recording
 * begins. Custom-data, preview-byte and texture callbacks run while frames flow, and the face
 * sticker toggles and reloads from a PNG file. Each hook is checked after prepare() or against the
 * state before it.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Watermark, frame hooks, custom data and face stickers. */
public class HooksTest extends RecorderTestBase {

    /**
     * Records each requested size as "WxH" in a static list, because the test registers only the
     * class and never holds the instance. Returns a blank ARGB bitmap of that size.
     */
    public static class StampOsd extends OSDBuilder {
        static final List<String> built = new ArrayList<>();

        public StampOsd(Context context) {
            super(context);
        }

        @Override
        public Bitmap build(int width, int height) {
            built.add(width + "x" + height);
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    @Test
    public void watermarkRegisteredBeforePrepareIsBuiltWhenRecordingStarts() throws Exception {
        // The list is static and keeps entries from earlier tests, so it is emptied before
        // registering.
        StampOsd.built.clear();
        RecorderManager.registerOSDBuilder(StampOsd.class);
        assertTrue(RecorderManager.isRegistedOsd());
        // The builder is registered but not yet applied; isOsded only turns true after prepare.
        assertFalse(RecorderManager.isOsded());
        BaseCameraView view = prepare();
        assertTrue(RecorderManager.isOsded());
        RecorderCore.startRecord(new File(app.getFilesDir(), "osd.mp4").getPath());
        waitFor("onRecordBegin(");
        int[] size = view.getOutputSize();
        // Exactly one build call happened, with the width and height the prepared view reports
        // from getOutputSize().
        assertEquals(Collections.singletonList(size[0] + "x" + size[1]), StampOsd.built);
        RecorderCore.stopRecord();
        // Registering a null OSD clears both flags.
        RecorderManager.registerOSD(null);
        assertFalse(RecorderManager.isRegistedOsd());
        assertFalse(RecorderManager.isOsded());
    }

    @Test
    public void frameHooksSeeFramesAndCustomData() {
        // Before the preview there is no view to take custom data; the call must not fail.
        RecorderManager.setCustomData(() -> null);
        BaseCameraView view = prepare();
        // A synchronized list, like events in the base class, so that hook calls and the asserts
        // can share it.
        List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        RecorderManager.setCustomData(() -> {
            seen.add("custom");
            return null;
        });
        frames(3);
        assertTrue(seen.contains("custom"));

        RecorderManager.setPreviewCallBack((data, w, h) -> seen.add("preview " + data.length));
        RecorderManager.setTextureCallBack((texture, matrix, type) -> {
            seen.add("texture");
            return texture;
        });
        RecorderManager.enableFaceUnity(true);
        // Hands a 12-byte frame to the camera's preview callback, so the preview hook should log
        // "preview 12".
        shadowOf(view.camera).invokePreviewCallback(new byte[12]);
        frames(5);
        // The list goes into the message so that a failure shows which hooks ran.
        assertTrue(seen.toString(), seen.contains("preview 12"));
        assertTrue(seen.toString(), seen.contains("texture"));
    }

    @Test
    public void faceStickersToggleAndReload() throws Exception {
        // Before prepare there is no view, so face showing reports false.
        assertFalse(RecorderManager.enableFaceShow());
        BaseCameraView view = prepare();
        assertTrue(RecorderManager.enableFaceShow());
        // enableFacing(true) toggles rather than sets: the first call turns facing on and the
        // identical second call turns it off.
        assertTrue(RecorderManager.enableFacing(true));
        assertTrue(RecorderManager.isFacing());
        RecorderManager.enableFacing(true);
        assertFalse(RecorderManager.isFacing());

        File sticker = new File(app.getFilesDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(sticker)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Reloading from a file turns facing back on and gives the view an overlay bitmap.
        RecorderManager.reloadFlash(sticker.getPath());
        assertTrue(RecorderManager.isFacing());
        assertNotNull(view.overlayBitmap);
        frames(2);
    }
}
