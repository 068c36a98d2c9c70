/*
 * Tests of local recording on the shared host. After prepare(), a test starts a recording, drives
 * frames and reads the listener's events and the file's length. They cover pausing, speed and
 * music checks, an engine error, screenshots, mix-factor clamping, and marking a file as
 * encrypted.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Local recording, screenshot, music mixing, encryption. */
public class RecordingTest extends RecorderTestBase {

    @Test
    public void localRecordingWritesFramesAndReportsRisingStatus() throws Exception {
        prepare();
        File clip = new File(app.getFilesDir(), "clip.mp4");
        RecorderCore.startRecord(clip.getPath());
        // Code 1 with empty info is the begin event for a local file.
        assertEquals("onRecordBegin(1,)", waitFor("onRecordBegin("));
        assertTrue(RecorderCore.isRecording());
        frames(10);
        // statusTimes takes the first number of each status event; ten frames should give at least
        // three, each larger than the one before.
        List<Integer> times = statusTimes();
        assertTrue(times.toString(), times.size() >= 3);
        for (int i = 1; i < times.size(); i++) {
            assertTrue(times.toString(), times.get(i) > times.get(i - 1));
        }

        assertEquals(0, RecorderCore.onPauseRecord());
        assertTrue(RecorderCore.isPausing());
        // The file length is sampled while paused. Five more frames must leave it unchanged, and
        // after continuing five frames must grow it.
        long paused = clip.length();
        frames(5);
        assertEquals(paused, clip.length());
        assertEquals(0, RecorderCore.onContinueRecord());
        assertFalse(RecorderCore.isPausing());
        frames(5);
        assertTrue(clip.length() > paused);

        RecorderCore.stopRecord();
        assertEquals("onRecordEnd(1,)", waitFor("onRecordEnd("));
        assertFalse(RecorderCore.isRecording());
        // Once stopped, pausing is refused with -1.
        assertEquals(-1, RecorderCore.onPauseRecord());
    }

    @Test
    public void startRecordChecksSpeedAndMusic() throws Exception {
        String path = new File(app.getFilesDir(), "clip.mp4").getPath();
        // These checks run before prepare, so the refusals need no camera: an empty music path at
        // speed 2, and an mp3 at speed 1, each throw with those messages.
        expectRefused(path, "", 2, "不支持空的音频路径");
        expectRefused(path, "/sdcard/song.mp3", 1, "不支持的音频格式");
        prepare();
        File music = new File(app.getFilesDir(), "song.m4a");
        // An empty .m4a file is enough to pass the format check at speed 2.
        new FileOutputStream(music).close();
        RecorderCore.startRecord(path, music.getPath(), 2, -1);
        assertEquals("onRecordBegin(1,)", waitFor("onRecordBegin("));
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so the catch cannot swallow an
     * accepted call; any exception must carry exactly the expected message.
     */
    private void expectRefused(String path, String music, double speed, String message) {
        try {
            RecorderCore.startRecord(path, music, speed, -1);
            fail("accepted " + music + " at " + speed);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void engineFailureReachesOnRecordFailed() throws Exception {
        prepare();
        // The save path is a folder, which the engine cannot open: its invalid-parameter error.
        RecorderCore.startRecord(app.getFilesDir().getPath());
        assertEquals("onRecordFailed(-19,无效参数！)", waitFor("onRecordFailed("));
        assertFalse(RecorderCore.isRecording());
    }

    @Test
    public void screenshotSavesJpegAtPathEveryTime() {
        prepare();
        // The last asks for no size: the frame is saved at its own.
        int[] widths = {360, 360, 0};
        for (int i = 0; i < widths.length; i++) {
            File shot = new File(app.getFilesDir(), "shot" + i + ".jpg");
            // Events are cleared each round so that waitFor finds this shot's event, not an
            // earlier one.
            events.clear();
            // Height is width*16/9 in integer math: 360 gives 640, 0 gives 0.
            RecorderManager.screenshot(false, shot.getPath(), widths[i], widths[i] * 16 / 9, 90);
            assertEquals("onScreenShot(1," + shot.getPath() + ")", waitFor("onScreenShot("));
            assertTrue(shot.length() > 0);
        }
    }

    @Test
    public void mixFactorIsClampedAndKeptOnlyWhileMixing() {
        prepare();
        RecorderManager.enableMixAudio(true);
        assertTrue(RecorderManager.isEnableMixAudio());
        // Values outside 0..100 are clamped: 150 reads back 100 and -5 reads 0.
        RecorderManager.setMixFactor(150);
        assertEquals(100, RecorderManager.getMixFactor());
        RecorderManager.setMixFactor(-5);
        assertEquals(0, RecorderManager.getMixFactor());
        RecorderManager.enableMixAudio(false);
        // While mixing is off, the factor is not kept and reads 0.
        RecorderManager.setMixFactor(70);
        assertEquals(0, RecorderManager.getMixFactor());
        RecorderManager.enableMixAudio(true);
        RecorderManager.setMixFactor(50);
        RecorderManager.enableMixAudio(false);
    }

    @Test
    public void encryptionMarksAFileOnce() throws Exception {
        File video = new File(app.getFilesDir(), "v.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[100]);
        }
        assertEquals(0, RecorderManager.apiIsRDEncyptVideo(video.getPath()));
        assertEquals(0, RecorderManager.apiRDVideoEncypt(video.getPath()));
        // After marking, the check reports 1. A second mark still returns 0 but leaves the length
        // unchanged, so the mark is added only once.
        assertEquals(1, RecorderManager.apiIsRDEncyptVideo(video.getPath()));
        long marked = video.length();
        assertEquals(0, RecorderManager.apiRDVideoEncypt(video.getPath()));
        assertEquals(marked, video.length());
        // A path that does not exist is refused with -1.
        assertEquals(-1, RecorderManager.apiRDVideoEncypt(new File(dir, "none.mp4").getPath()));
    }

    private List<Integer> statusTimes() {
        List<Integer> times = new ArrayList<>();
        synchronized (events) {
            for (String e : events) {
                if (e.startsWith("onGetRecordStatus(")) {
                    // 18 is the length of "onGetRecordStatus(", so the text up to the first comma
                    // is the first number; "onGetRecordStatus(40,25)" gives 40.
                    times.add(Integer.parseInt(e.substring(18, e.indexOf(','))));
                }
            }
        }
        return times;
    }
}
