package net.talrolor.utils;

/**
 * The name under which this package's older files log; the same as Logger.
 */
class Log extends Logger {

    public static void exception(Throwable t) {
        error(t);
    }
}
