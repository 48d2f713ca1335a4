/*
 * Stand-in for the downloader library's progress report.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /**
     * The library's class also carries time remaining and current speed.
     */
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
