package net.dx.groupshare;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/** The app server's stand-in (stubs/net/dx/appserver) in a process of its own, as the README starts it. */
class AppServerProcess {
    final File work;
    final Process process;

    /** Starts it on the start's port, with a new work folder, and waits until it listens. */
    AppServerProcess() throws Exception {
        work = Files.createTempDirectory("appserver").toFile();
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                "target/classes", "net.dx.appserver.AppServer", "27280", work.getPath())
                .redirectErrorStream(true).redirectOutput(new File(work, "log")).start();
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 27280)) {
                return;
            } catch (IOException e) {
                if (tries == 300 || !process.isAlive()) {
                    throw new AssertionError("the app server did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
