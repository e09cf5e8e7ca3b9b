package net.daltarix.utils;

/**
 * The image loader's log; the same as the app's Logger.
 */
public class Logger extends net.talrolor.utils.Logger {
}
