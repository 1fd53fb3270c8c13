// Stand-in for PRDownloader com.downloader (not served here): bytes received so far and the total (-1 when the server gives no length).
package com.downloader;

public class Progress {

    public final long currentBytes;
    public final long totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
