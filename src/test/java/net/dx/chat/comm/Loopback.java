package net.dx.chat.comm;

import org.robolectric.RuntimeEnvironment;

/** For tests where the app is its own peer on 127.0.0.1. */
public class Loopback {

    /**
     * Waits until the app's answers to itself are over (every body acknowledged), so that it can be
     * stopped: a late answer would be queued on the stopped sender and resent to the next test.
     */
    public static void settle() throws InterruptedException {
        UdpSender sender = MulticastDataReceiver.getInstance(RuntimeEnvironment.getApplication()).replySender;
        for (int quiet = 0, i = 0; quiet < 5 && i < 200; i++) {
            Thread.sleep(50);
            quiet = sender.pendingBodies.isEmpty() ? quiet + 1 : 0;
        }
    }
}
