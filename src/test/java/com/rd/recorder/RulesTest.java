/*
 * Robolectric tests, without the shared host, of rules the recorder relies on. They cover how
 * CameraInfo reconciles preview and video sizes, what setEncoderConfig derives for a square
 * output, and how copyFrom carries settings and audio by value. They also cover how findError
 * unpacks a negative engine code, where dated image files go, and how BroadcastUtil sends each
 * intent to a callback.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.rd.recorder.model.AudioConfig;
import com.rd.recorder.model.CameraInfo;
import com.rd.recorder.model.RecorderConfig;
import com.rd.recorder.utils.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the recorder's calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void previewSizeLowersALargerVideoSizeOnly() {
        CameraInfo info = new CameraInfo();
        // Video 480x640 with a larger 720x1280 preview: the video height stays 640.
        info.setVideoSize(480, 640);
        info.setPreviewSize(720, 1280, true);
        assertEquals(640, info.getVideoHeight());
        // A smaller 240x320 preview lowers the video to 240x320.
        info.setPreviewSize(240, 320, true);
        assertEquals(240, info.getVideoWidth());
        assertEquals(320, info.getVideoHeight());
        // With the last argument false, the 100x100 preview leaves the video width at 240.
        info.setPreviewSize(100, 100, false);
        assertEquals(240, info.getVideoWidth());
    }

    @Test
    public void encoderConfigForSquareOutputAndClamps() {
        // A square 480x480 output gives a 640x480 preview and video width 480; with key-frame time
        // 30, values[11] reads 10.
        RecorderCore.setEncoderConfig(new LiveConfig().setOutSize(480, 480).setKeyFrameTime(30));
        CameraInfo info = RecorderManager.getRecorderConfig().getCameraInfo();
        assertEquals(640, info.getPreviewWidth());
        assertEquals(480, info.getPreviewHeight());
        assertEquals(480, info.getVideoWidth());
        assertEquals(10, info.getValues()[11]);
        // A key-frame time of 0 is raised to 1.
        assertEquals(1, new LiveConfig().setKeyFrameTime(0).getKeyFrameTime());
    }

    @Test
    public void copyFromCarriesSettingsAndAudioByValue() {
        RecorderConfig source = new RecorderConfig();
        source.setBeautifyEnabled(true);
        source.setDeviceLowBeautify(true);
        source.setSupportBeautify(true);
        source.getAudioConfig().setBitrate(96000);
        RecorderConfig target = new RecorderConfig();
        target.copyFrom(source);
        assertTrue(target.isBeautifyEnabled());
        assertTrue(target.isDeviceLowBeautify());
        // The target reads 30 even though the test never sets a timeout.
        assertEquals(30, target.getTimeout());
        // Audio configs compare by value. After the copy the array is {1, 44100, 16, 1, 96000},
        // with the source's bitrate last.
        assertEquals(source.getAudioConfig(), target.getAudioConfig());
        assertArrayEquals(new int[] {1, 44100, 16, 1, 96000}, target.getAudioConfig().getConfiguration());
        // equals treats a missing trailing entry as 0, so {1, 2} equals {1, 2, 0}.
        assertTrue(new AudioConfig(new int[] {1, 2}).equals(new AudioConfig(new int[] {1, 2, 0})));
    }

    @Test
    public void findErrorUnpacksLineAndNumber() {
        RecorderError e = Recorder.findError(-((5 << 16) | 3));
        assertEquals(-10, e.appResult);
        assertEquals("推送直播数据失败！", e.message);
        assertEquals(-19, Recorder.findError(-((1 << 16) | 14)).appResult);
        RecorderError unknown = Recorder.findError(-((7 << 16) | 99));
        assertEquals(-99, unknown.appResult);
        assertEquals(7, unknown.errorLine);
        assertEquals(0, Recorder.findError(-3).appResult);
    }

    @Test
    public void imagePathsAreGroupedByDay() {
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "paths");
        // Files go under base/images/<8-digit day>/ as IMAGE_<8 digits>_<9 digits>.jpg, with a
        // .nomedia file in the day folder and a log folder beside images.
        StoragePaths.init(base.getPath());
        String path = StoragePaths.imageFilePath("jpg");
        assertTrue(path, path.matches(base.getPath() + "/images/\\d{8}/IMAGE_\\d{8}_\\d{9}\\.jpg"));
        assertTrue(new File(new File(path).getParentFile(), ".nomedia").exists());
        assertTrue(new File(base, "log").isDirectory());
    }

    @Test
    public void broadcastsGoToTheCallbackOfTheirKindAndType() {
        final List<String> calls = new ArrayList<>();
        BroadcastUtil receiver = new BroadcastUtil() {
            public void onScreenShot(Context c, int f, String p) { calls.add("shot " + f + " " + p); }
            public void onCamera(int f, String e) { calls.add("camera " + f); }
            public void onLocalRecordPrepare(Context c) { calls.add("localPrepare"); }
            public void onLocalRecordPaused(Context c, int f, String e) { calls.add("localPaused"); }
            public void onLocalRecordFailed(Context c, int f, String e) { calls.add("localFailed " + f); }
            public void onLocalRecordEnd(Context c, int f, String e) { calls.add("localEnd " + f); }
            public void onLocalRecordBegin(Context c, int f, String e) { calls.add("localBegin " + f); }
            public void onLiveRecordFailed(Context c, int f, String e) { calls.add("liveFailed " + f); }
            public void onLiveRecordEnd(Context c, int f, String e) { calls.add("liveEnd " + f); }
            public void onLiveRecordBegin(Context c, int f, String e) { calls.add("liveBegin " + f); }
            public void onRecordStatus(Context c, int s, int p) { calls.add("status"); }
            public void onError(int f, String e) { calls.add("error " + f); }
            public void onReconnection(int f, String c) { calls.add("reconnection " + f); }
            public void onLiveStopped() { calls.add("liveStopped"); }
        };
        Context context = RuntimeEnvironment.getApplication();
        // The result intent gets result -22 and the state intent -5, which come out as liveFailed
        // -22 and error -5.
        Intent result = BroadcastUtil.createResultIntent(0, 1);
        result.putExtra("result", -22);
        Intent state = BroadcastUtil.createStateIntent();
        state.putExtra("result", -5);
        // Twelve intents in order; the last has an unknown action and produces no call, which
        // leaves eleven expected entries.
        for (Intent intent : new Intent[] {
                BroadcastUtil.createStartIntent(1, 2, 1, ""), BroadcastUtil.createStartIntent(1, 2, -19, "x"),
                BroadcastUtil.createStartIntent(1, 1, -8, "x"), BroadcastUtil.createStopIntent(1, 2, 1, ""),
                BroadcastUtil.createStopIntent(1, 1, 4, ""), result, state,
                BroadcastUtil.createScreenShotIntent(1, "/a.jpg"), BroadcastUtil.createBindResultIntent("m"),
                BroadcastUtil.createReconnectionIntent("r"), BroadcastUtil.createMessageIntent("m"),
                new Intent("other.action")}) {
            receiver.onReceive(context, intent);
        }
        // A second argument of 2 sends start and stop to local callbacks and 1 to live ones. A
        // negative start code becomes localFailed -19 on the local side, while the live side still
        // reads liveBegin -8. The bind result lands on onCamera with -2; reconnection and message
        // both reach onReconnection, with 1 and -23.
        assertEquals(Arrays.asList("localBegin 1", "localFailed -19", "liveBegin -8", "localEnd 1",
                "liveEnd 4", "liveFailed -22", "error -5", "shot 1 /a.jpg", "camera -2",
                "reconnection 1", "reconnection -23"), calls);
    }
}
