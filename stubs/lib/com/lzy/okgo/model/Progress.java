// Stands in for OkGo's transfer progress (OkGo is not served by any registry); a plain stand-in
// holding the counts of one upload or download.
package com.lzy.okgo.model;

public class Progress {
    public float fraction;
    public long currentSize;
    public long totalSize;
    public long speed;

    private final long startTime = System.currentTimeMillis();

    public Progress(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Adds written or read bytes; the fraction stays 0 while the total is unknown (-1).
     */
    public void add(long bytes) {
        currentSize += bytes;
        fraction = totalSize > 0 ? (float) currentSize / totalSize : 0;
        long millis = System.currentTimeMillis() - startTime;
        speed = millis > 0 ? currentSize * 1000 / millis : currentSize;
    }

    @Override
    public String toString() {
        return "Progress{fraction=" + fraction + ", currentSize=" + currentSize + ", totalSize=" + totalSize
                + ", speed=" + speed + "}";
    }
}
