/*
 * Starts and finishes a Recorder under Robolectric, whose MediaRecorder writes nothing, so the
 * only segment is empty. It then checks that combineTempFiles returns true within 10 s. The
 * combine runs on a daemon thread that is joined with a timeout. A hang then fails the assertion
 * instead of blocking the run.
 */
package net.dx.cye.transmission.custom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaRecorder;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A recording whose segment came out empty, as a very short one does on a phone. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    @Test
    public void anEmptySegmentIsCombinedWithoutHanging() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        final Recorder recorder = new Recorder(app);
        recorder.start(MediaRecorder.OutputFormat.AMR_NB, ".amr", app);// Robolectric's recorder writes nothing
        recorder.finishRecording();
        // A one-element array lets the lambda store its result, since a captured local must be
        // effectively final.
        final boolean[] combined = new boolean[1];
        Thread combine = new Thread(() -> combined[0] = recorder.combineTempFiles());
        combine.setDaemon(true);
        combine.start();
        combine.join(10000);
        // A thread still alive after the 10 s join means combineTempFiles hung.
        assertFalse(combine.isAlive());
        assertTrue(combined[0]);
    }
}
