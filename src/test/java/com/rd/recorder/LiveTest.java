/*
 * Tests of live push and the saved live state. With every licence check answering -1, a URL push
 * and a uid push each fail with code -1, and local recording is refused as well once app keys are
 * given. Reconnect fails and then times out, and two keys in the livingConfig preferences decide
 * whether a paused live is reported.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** Live push behind the licence, reconnect and its timeout, the saved live state. */
public class LiveTest extends RecorderTestBase {

    @Test
    public void livePushIsRefusedByTheLicence() throws Exception {
        prepare();
        RecorderCore.startRecord("rtmp://localhost/live/stream");
        RecorderManager.startLive("anchor-uid", "title");
        // subList skips the single event left by prepare, leaving the URL refusal from startRecord
        // followed by the uid refusal from startLive.
        assertEquals(Arrays.asList("onRecordFailed(-1,Url直播功能未开通,请联系我们)",
                "onRecordFailed(-1,Uid直播功能未开通,请联系我们)"), events.subList(1, events.size()));
        assertFalse(RecorderCore.isRecording());
    }

    @Test
    public void withKeysTheLicenceAlsoRefusesLocalRecording() throws Exception {
        // Once an app id and secret are set, local recording is checked against the licence too
        // and refused.
        RecorderManager.initilize(app, "user", "channel", "app-id", "app-secret", dir.getPath());
        prepare();
        RecorderCore.startRecord(new File(app.getFilesDir(), "clip.mp4").getPath());
        assertEquals("onRecordFailed(-1,视频编辑功能尚未开通)", waitFor("onRecordFailed("));
        assertFalse(RecorderCore.isRecording());
    }

    @Test
    public void reconnectGivesUpAfterItsTimeout() {
        prepare();
        // 2000 ms makes the timeout message read 2 seconds; finally restores 30000 whatever the
        // asserts do.
        RecorderManager.setReconnectionTimeOut(2000);
        try {
            // Clears earlier attempts so that the first reconnect() is accepted with 0.
            ReconnectHelper.reset();
            assertEquals(0, ReconnectHelper.reconnect());
            // The retry finds no live address to reconnect to.
            assertEquals("onRecordFailed(-22,重连失败!)", waitFor("onRecordFailed("));
            // Advances the main loop by 1500 ms. The next reconnect is then expected past the 2000
            // ms limit, returning -1 and reporting -23.
            idle(1500);
            assertEquals(-1, ReconnectHelper.reconnect());
            assertEquals("onReconnection(-23,重连超时,2秒依然未连接成功!)", waitFor("onReconnection("));
        } finally {
            RecorderManager.setReconnectionTimeOut(30000);
        }
    }

    @Test
    public void savedLiveStateIsReportedOnceAndCleared() {
        assertFalse(RecorderManager.isLivePausing(app));
        // Writes the live id and push address that isLivePausing looks for; commit rather than
        // apply, so the write is finished before the next check.
        app.getSharedPreferences("livingConfig", 0).edit().putString("liveidstr", "7")
                .putString("rtmpstr", "rtmp://localhost/live/s").commit();
        assertTrue(RecorderManager.isLivePausing(app));
        // Clearing removes the saved live. Restore then finds nothing, and a save with no live
        // running writes nothing back.
        RecorderManager.onClearData(app);
        assertFalse(RecorderManager.isLivePausing(app));
        assertFalse(RecorderManager.onRestoreInstanceState(app));
        RecorderManager.onSaveInstanceState(app);
        assertFalse(RecorderManager.isLivePausing(app));
        // With nothing recording, pauseRecord answers false.
        assertFalse(RecorderManager.pauseRecord());
    }
}
