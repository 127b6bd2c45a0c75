package com.arialyy.aria.core.download;

/**
 * Stand-in for the downloader library (com.arialyy.aria): wraps the record that a new task is made
 * for.
 */
public class DownloadTaskEntity {
    public final DownloadEntity entity;

    public DownloadTaskEntity(DownloadEntity entity) {
        this.entity = entity;
    }
}
