package net.dx.device;

import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's microphone, under Robolectric: a MediaRecorder that records silence.
 * Robolectric's ShadowMediaRecorder writes nothing; this one, when the recording stops, writes into the
 * output file what a recorder writes for the time it recorded, in the output format that the code sets:
 * for AMR_NB (the app's voice messages) the AMR header and one silent frame (NO_DATA) for each 20 ms.
 * The start installs it (@Config(shadows = Microphone.class)).
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputFormat() == MediaRecorder.OutputFormat.AMR_NB) {
            byte[] amr = new byte[6 + (int) ((System.currentTimeMillis() - started) / 20)];
            System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, amr, 0, 6);
            Arrays.fill(amr, 6, amr.length, (byte) 0x7c);
            try {
                Files.write(Paths.get(getOutputPath()), amr);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
