package net.talrolor.utils;

/**
 * The callbacks of a DownloadTask under the name the app's screens implement.
 */
public interface DownloadListener extends TaskListener {
}
