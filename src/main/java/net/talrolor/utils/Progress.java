/*
 * Plain holder of three byte counters; lastBytes starts at zero.
 */
package net.talrolor.utils;

class Progress {
    public long bytesDone, bytesTotal;
    public long lastBytes = 0;
}
