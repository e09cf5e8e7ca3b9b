/*
 * Callback receiving a position, a millisecond value and a text for each progress report.
 */
package net.dx.cye.transmission.custom;

public interface ProgressListener {
	void onProgress(int position, int milliseconds, String text);
}
