/*
 * Logging contract with four level constants, VERBOSE 0 through WARN 3, and one method per level
 * taking a message, a level value and a tag.
 */
package net.dx.cye.transmission.custom;

public interface LogSink{
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    
    void logVerbose(String msg, int logLevel, String tag);
    void logDebug(String msg, int minLevel, String tag);
    void logInfo(String msg, int level, String tag);
    void logWarn(String msg, int level, String tag);
}
