/*
 * Waits about one second on its own thread, then kills the app's own process; an interrupt during
 * the wait is only printed, and the kill still follows.
 */
package net.dx.groupshare;

import android.os.Process;

/**
 * MainService停止后，等一秒让收尾工作完成，再结束进程
 */
class ShutdownThread extends Thread {
    final MainService service;

    ShutdownThread(MainService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Process.killProcess(Process.myPid());
    }
}
