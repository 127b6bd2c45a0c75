/*
 * This stub runs each download on one thread over a single HTTP connection and resumes from the
 * length of the partial file on disk. Aria splits a download among several threads and keeps each
 * thread's progress in its own records.
 */
package com.arialyy.aria.core.download;

import android.content.Intent;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.queue.DownloadTaskQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the downloader library (com.arialyy.aria): one download, run over HTTP on a worker
 * thread, resuming with a Range request from the bytes already on disk. Each change reaches the
 * scheduler listeners on the main thread and goes out as a broadcast, limited to the app, with the
 * extras "state" (the event code) and "entity".
 */
public class DownloadTask {
    public static final String ACTION_STATE = "com.arialyy.aria.core.download.STATE";
    /** Event codes of the broadcast; the negative ones reach the listeners only. */
    public static final int BEGIN = 2, RESUME = 8, STOP = 3, CANCEL = 5, FAIL = 4, ALL_BYTES = 12,
            COMPLETE = 6, CHECK_FAIL = 11, PRE = -1, RUNNING = -2, ADD = -3, INSTALLED = -4;

    private final AriaManager manager;
    private DownloadEntity entity;
    /** The running download; a stopped or newer run leaves an older one's thread idle. */
    private volatile Object run;
    private volatile HttpURLConnection connection;

    public DownloadTask(AriaManager manager, DownloadEntity entity) {
        this.manager = manager;
        this.entity = entity;
    }

    public DownloadEntity getDownloadEntity() {
        return entity;
    }

    public void setDownloadEntity(DownloadEntity entity) {
        this.entity = entity;
    }

    public String getDownloadPath() {
        return entity.getDownloadPath();
    }

    /**
     * Reports the state that the checks after the download left: checking (10) becomes complete
     * (3), failed (7) and installed (5) are told as they are.
     */
    public void notifyDownloadStateChanged() {
        switch (entity.getState()) {
            case 10:
                entity.setState(3);
                entity.update();
                post(COMPLETE);
                break;
            case 7:
                post(CHECK_FAIL);
                break;
            case 5:
                post(INSTALLED);
                break;
            default:
                break;
        }
    }

    public void begin() {
        final Object token = new Object();
        run = token;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(token);
            }
        }, "aria-download").start();
    }

    public void stop() {
        run = null;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void download(Object token) {
        post(PRE);
        File file = new File(entity.getDownloadPath());
        long done = file.isFile() ? file.length() : 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(entity.getDownloadUrl()).openConnection();
            connection = conn;
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                fail(token, code);
                return;
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                done = 0;
            }
            long length = conn.getContentLengthLong();
            entity.setFileSize(length < 0 ? -1 : done + length);
            entity.setCurrentProgress(done);
            entity.update();
            post(done > 0 ? RESUME : BEGIN);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, done > 0);
            byte[] buffer = new byte[8192];
            long tick = System.currentTimeMillis();
            long tickBytes = done;
            int read;
            try {
                while (run == token && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    entity.setCurrentProgress(done);
                    long now = System.currentTimeMillis();
                    if (now - tick >= 200) {
                        entity.speed = (done - tickBytes) * 1000 / (now - tick);
                        tick = now;
                        tickBytes = done;
                        post(RUNNING);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            synchronized (DownloadTaskQueue.getInstance()) {
                if (run != token) {
                    return;
                }
                entity.setFileSize(done);
                entity.speed = 0;
                entity.setState(10);
                entity.update();
                DownloadTaskQueue.getInstance().finished(this);
            }
            post(ALL_BYTES);
        } catch (IOException e) {
            fail(token, 0);
        }
    }

    private void fail(Object token, int code) {
        synchronized (DownloadTaskQueue.getInstance()) {
            if (run != token) {
                return;
            }
            entity.setErrCode(code);
            entity.setState(7);
            entity.update();
            DownloadTaskQueue.getInstance().finished(this);
        }
        post(FAIL);
    }

    /** Calls the listeners for the event on the main thread, then broadcasts the positive codes. */
    public void post(final int event) {
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                for (Aria.DownloadSchedulerListener listener : manager.listeners) {
                    call(listener, event);
                }
                if (event > 0) {
                    Intent intent = new Intent(ACTION_STATE);
                    intent.setPackage(manager.app.getPackageName());
                    intent.putExtra("state", event);
                    intent.putExtra("entity", entity);
                    manager.app.sendBroadcast(intent);
                }
            }
        });
    }

    private void call(Aria.DownloadSchedulerListener listener, int event) {
        switch (event) {
            case PRE:
                listener.onPre(this);
                listener.onTaskPre(this);
                break;
            case BEGIN:
                listener.onTaskStart(this);
                break;
            case RESUME:
                listener.onTaskResume(this);
                break;
            case RUNNING:
                listener.onTaskRunning(this);
                break;
            case STOP:
                listener.onTaskStop(this);
                break;
            case CANCEL:
                listener.onTaskCancel(this);
                break;
            case FAIL:
            case CHECK_FAIL:
                listener.onTaskFail(this);
                break;
            case ALL_BYTES:
                listener.onTaskChecking(this);
                break;
            case COMPLETE:
                listener.onTaskComplete(this);
                break;
            case ADD:
                listener.onTaskAdd(this);
                break;
            case INSTALLED:
                listener.onTaskInstalled(this);
                break;
            default:
                break;
        }
    }
}
