package com.arialyy.aria.core.download;

import com.arialyy.aria.core.queue.DownloadTaskQueue;

/**
 * Stand-in for the downloader library (com.arialyy.aria): describes one download and starts,
 * queues, stops, cancels or retries it through the task queue.
 */
public class DownloadTarget {
    private final DownloadEntity entity;

    DownloadTarget(DownloadEntity entity) {
        this.entity = entity;
    }

    public DownloadTarget setVersionCode(String versionCode) {
        entity.setVersionCode(versionCode);
        return this;
    }

    public DownloadTarget setDownloadPath(String downloadPath) {
        entity.setDownloadPath(downloadPath);
        return this;
    }

    public DownloadTarget setIconUrl(String iconUrl) {
        entity.setIconUrl(iconUrl);
        return this;
    }

    public DownloadTarget setGameID(String gameID) {
        entity.setGameID(gameID);
        return this;
    }

    public DownloadTarget setDownloadName(String name) {
        entity.setFileName(name);
        return this;
    }

    public DownloadTarget setPackageName(String packageName) {
        entity.setPackageName(packageName);
        return this;
    }

    public DownloadTarget setMd5(String md5) {
        entity.setMd5(md5);
        return this;
    }

    public DownloadTarget setOrignal(String orignalUrl) {
        entity.setOrignalUrl(orignalUrl);
        return this;
    }

    /** Queues the task in the cache pool (state 1); it starts when a download slot is free. */
    public void add() {
        DownloadTaskQueue.getInstance().add(entity);
    }

    public void start() {
        DownloadTaskQueue.getInstance().start(entity);
    }

    public void pause() {
        DownloadTaskQueue.getInstance().pause(entity);
    }

    /** Stops the task and removes its record and file. */
    public void cancel() {
        DownloadTaskQueue.getInstance().cancel(entity);
    }

    /** Downloads the file again from its first byte. */
    public void reTry() {
        DownloadTaskQueue.getInstance().reTry(entity);
    }
}
