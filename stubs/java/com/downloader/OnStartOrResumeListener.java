// Stand-in for PRDownloader com.downloader (not served here): start of a download.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
