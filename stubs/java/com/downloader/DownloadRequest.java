// Stand-in for PRDownloader com.downloader (not served here): HTTP(S) GET on a background thread into dirPath/fileName, callbacks on the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, Status> STATUS = new ConcurrentHashMap<>();

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener startListener;
    private OnProgressListener progressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    static Status getStatus(int id) {
        Status status = STATUS.get(id);
        return status == null ? Status.UNKNOWN : status;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        startListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    /**
     * Ids come from a counter, so every call gets a new one; PRDownloader derives the id from url,
     * dirPath and fileName, so the same three give the same id.
     */
    public int start(OnDownloadListener listener) {
        int id = NEXT_ID.getAndIncrement();
        STATUS.put(id, Status.QUEUED);
        EXECUTOR.execute(() -> run(id, listener));
        return id;
    }

    private void run(int id, OnDownloadListener listener) {
        STATUS.put(id, Status.RUNNING);
        if (startListener != null) mainHandler.post(startListener::onStartOrResume);
        // Written to a temporary file first, so the target name only exists once complete.
        File dir = new File(dirPath);
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".temp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                fail(id, listener, new Error(readAll(connection.getErrorStream(), "HTTP " + code)));
                return;
            }
            long total = connection.getContentLengthLong();
            dir.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (progressListener != null) {
                        Progress progress = new Progress(done, total);
                        mainHandler.post(() -> progressListener.onProgress(progress));
                    }
                }
            }
            if (!temp.renameTo(target)) throw new IOException("Cannot rename " + temp + " to " + target);
            STATUS.put(id, Status.COMPLETED);
            mainHandler.post(listener::onDownloadComplete);
        } catch (IOException e) {
            temp.delete();
            // A connection failure also reaches the listener as a server error message, the
            // exception's text, while PRDownloader marks it as a connection error and keeps the
            // exception.
            fail(id, listener, new Error(e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void fail(int id, OnDownloadListener listener, Error error) {
        STATUS.put(id, Status.FAILED);
        mainHandler.post(() -> listener.onError(error));
    }

    private static String readAll(InputStream in, String fallback) throws IOException {
        if (in == null) return fallback;
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.size() == 0 ? fallback : out.toString("UTF-8");
        }
    }
}
