/*
 * Default uncaught-exception handler set by CrashApplication: it logs the thread name and
 * exception, starts ExitToastThread, waits two seconds so the message can appear, then calls
 * exitApp to finish all activities and kill the process.
 */
package net.dx.groupshare;

import android.content.Context;

import net.talrolor.utils.Logger;

/**
 * 未捕获异常的处理：记录异常，提示“程序开个小差”，稍后关闭所有界面并结束进程
 */
public class AppRuntime implements Thread.UncaughtExceptionHandler {
    private static final String TAG = AppRuntime.class.getSimpleName();

    final Context context;

    AppRuntime(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.e(TAG, "uncaughtException in " + thread.getName() + ": " + ex);
        Logger.logException(ex);
        new ExitToastThread(this).start();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CrashApplication.getInstance().exitApp();
    }
}
