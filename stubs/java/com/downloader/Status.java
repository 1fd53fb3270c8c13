// Stand-in for PRDownloader com.downloader (not served here): state of a download id.
package com.downloader;

public enum Status {
    QUEUED, RUNNING, COMPLETED, FAILED, UNKNOWN
}
