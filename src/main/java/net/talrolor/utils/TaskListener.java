/*
 * Callbacks a listener receives across a download task's life, from being added to being removed,
 * including status, byte progress and speed changes.
 */
package net.talrolor.utils;

public interface TaskListener {
    public void onTaskAdded(DownloadTask t);

    public void onTaskStarted(DownloadTask t);

    public void onTaskPaused(DownloadTask t);

    public void onDownloadFinished(DownloadTask t, int result);

    public void onStatusChanged(DownloadTask t, int status);

    public void onProgressChanged(DownloadTask t, long done, long total);

    public void onSpeedChanged(DownloadTask t, float kbps);

    public void onTaskRemoved(DownloadTask t);
}
