/*
 * Carries the state of one byte range of a download: the file and URL it belongs to, its inclusive
 * bounds, its thread id and how much of it is done. Only completed changes after construction,
 * through setCompleted, and every other field is fixed once the range is made.
 */
package com.melrolor.sdk.api.network.download;

/**
 * One of the three byte ranges of a download; start and end are inclusive, completed counts the
 * bytes of this range already written to the file.
 */
public class DownloadEntity {
    private String filePath;
    private String url;
    private long start;
    private long end;
    private int threadId;
    private long completed;
    private long contentLength;

    /**
     * Takes completed as an argument, so a range can be created with part of it already counted.
     * With start 0, end 99 and completed 40, the range spans 100 bytes and 60 remain.
     */
    public DownloadEntity(String filePath, String url, long start, long end, int threadId, long completed, long contentLength) {
        this.filePath = filePath;
        this.url = url;
        this.start = start;
        this.end = end;
        this.threadId = threadId;
        this.completed = completed;
        this.contentLength = contentLength;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getThreadId() {
        return threadId;
    }

    public long getCompleted() {
        return completed;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public long getContentLength() {
        return contentLength;
    }

    @Override
    public String toString() {
        return "DownloadEntity{threadId=" + threadId + ", start=" + start + ", end=" + end
                + ", completed=" + completed + ", contentLength=" + contentLength + ", url=" + url + "}";
    }
}
