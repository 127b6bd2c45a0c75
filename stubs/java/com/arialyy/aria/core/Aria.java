package com.arialyy.aria.core;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadReceiver;
import com.arialyy.aria.core.download.DownloadTask;

/**
 * Stand-in for the downloader library (com.arialyy.aria), written from the SDK's own calls: the
 * entry point that hands out the download receiver for a Context.
 */
public class Aria {

    public static DownloadReceiver download(Context context) {
        return new DownloadReceiver(AriaManager.getInstance(context));
    }

    /**
     * Download callbacks, always called on the main thread; each does nothing unless overridden.
     */
    public static class DownloadSchedulerListener {
        public void onPre(DownloadTask task) {
        }

        public void onTaskPre(DownloadTask task) {
        }

        public void onTaskAdd(DownloadTask task) {
        }

        public void onTaskStart(DownloadTask task) {
        }

        public void onTaskResume(DownloadTask task) {
        }

        public void onTaskStop(DownloadTask task) {
        }

        public void onTaskCancel(DownloadTask task) {
        }

        public void onTaskFail(DownloadTask task) {
        }

        public void onTaskComplete(DownloadTask task) {
        }

        public void onTaskRunning(DownloadTask task) {
        }

        public void onTaskInstalled(DownloadTask task) {
        }

        public void onTaskChecking(DownloadTask task) {
        }
    }
}
