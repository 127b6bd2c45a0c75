package com.arialyy.aria.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.queue.DownloadTaskQueue;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the downloader library (com.arialyy.aria): holds the task records, kept by download
 * URL in the app's private storage so that a new process finds them, and the scheduler listeners.
 * A new application Context (a new process, or a new test) loads the records afresh and drops the
 * running tasks and listeners of the old one.
 */
public class AriaManager {
    public static Context APP;
    private static AriaManager instance;

    public final Map<String, DownloadEntity> entities = new LinkedHashMap<String, DownloadEntity>();
    public final List<Aria.DownloadSchedulerListener> listeners = new CopyOnWriteArrayList<Aria.DownloadSchedulerListener>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Context app;
    private final File store;
    private final DownloadConfig config = new DownloadConfig();

    private AriaManager(Context app) {
        this.app = app;
        store = new File(app.getFilesDir(), "aria_download.json");
        try {
            JSONArray array = new JSONArray(new String(java.nio.file.Files.readAllBytes(store.toPath()), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                DownloadEntity entity = DownloadEntity.fromJson(array.getJSONObject(i));
                entities.put(entity.getDownloadUrl(), entity);
            }
        } catch (Exception e) {
            // 没有记录或记录损坏时从空列表开始
        }
    }

    public static synchronized AriaManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            if (instance != null) {
                DownloadTaskQueue.getInstance().clear();
            }
            instance = new AriaManager(app);
        }
        APP = app;
        return instance;
    }

    public DownloadConfig getDownloadConfig() {
        return config;
    }

    public synchronized List<DownloadEntity> list() {
        return new ArrayList<DownloadEntity>(entities.values());
    }

    /** Stores the entity under its URL (a new record or the one it replaces) and writes all records. */
    public synchronized void save(DownloadEntity entity) {
        if (entity.getDownloadUrl() != null) {
            entities.put(entity.getDownloadUrl(), entity);
        }
        write();
    }

    public synchronized void remove(DownloadEntity entity) {
        entities.remove(entity.getDownloadUrl());
        write();
    }

    private void write() {
        JSONArray array = new JSONArray();
        for (DownloadEntity entity : entities.values()) {
            array.put(entity.toJson());
        }
        try {
            OutputStream out = new FileOutputStream(store);
            out.write(array.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static class DownloadConfig {
        /**
         * Always 2 in this stub, unlike Aria, where the maximum number of running downloads comes
         * from its download configuration and can be changed.
         */
        public int getMaxTaskNum() {
            return 2;
        }
    }
}
