package net.talrolor.utils;

/**
 * The name under which the chat layer logs; the same as Logger.
 */
public class LogUtil extends Logger {
}
