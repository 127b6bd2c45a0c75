package com.arialyy.aria.core.queue;

import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.download.DownloadTaskEntity;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the downloader library (com.arialyy.aria): the tasks by download URL, the execute
 * pool of running downloads (at most the configured number) and the cache pool of waiting ones,
 * started in order as slots free.
 */
public class DownloadTaskQueue {
    private static DownloadTaskQueue instance;

    private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
    private final Map<String, DownloadTask> executePool = new LinkedHashMap<String, DownloadTask>();
    private final CachePool cachePool = new CachePool();

    public static synchronized DownloadTaskQueue getInstance() {
        if (instance == null) {
            instance = new DownloadTaskQueue();
        }
        return instance;
    }

    public Map<String, DownloadTask> getExecutePool() {
        return executePool;
    }

    public CachePool getCachePool() {
        return cachePool;
    }

    public synchronized DownloadTask getTask(DownloadEntity entity) {
        return tasks.get(entity.getDownloadUrl());
    }

    public synchronized DownloadTask createTask(String targetName, DownloadTaskEntity taskEntity, boolean start) {
        DownloadTask task = taskOf(taskEntity.entity);
        if (start) {
            start(taskEntity.entity);
        }
        return task;
    }

    private AriaManager manager() {
        return AriaManager.getInstance(AriaManager.APP);
    }

    private DownloadTask taskOf(DownloadEntity entity) {
        DownloadTask task = tasks.get(entity.getDownloadUrl());
        if (task == null) {
            task = new DownloadTask(manager(), entity);
            tasks.put(entity.getDownloadUrl(), task);
        }
        task.setDownloadEntity(entity);
        return task;
    }

    public synchronized void start(DownloadEntity entity) {
        DownloadTask task = taskOf(entity);
        if (executePool.containsKey(entity.getDownloadUrl())) {
            return;
        }
        // The limit in this stub is always 2, from its fixed DownloadConfig. In Aria the maximum
        // task count comes from the download config and can be changed at run time.
        if (executePool.size() >= manager().getDownloadConfig().getMaxTaskNum()) {
            add(entity);
            return;
        }
        cachePool.remove(entity.getDownloadUrl());
        executePool.put(entity.getDownloadUrl(), task);
        entity.setState(2);
        entity.update();
        task.begin();
    }

    public synchronized void add(DownloadEntity entity) {
        DownloadTask task = taskOf(entity);
        if (executePool.containsKey(entity.getDownloadUrl())) {
            return;
        }
        cachePool.put(entity.getDownloadUrl(), task);
        entity.setState(1);
        entity.update();
        task.post(DownloadTask.ADD);
        next();
    }

    public synchronized void pause(DownloadEntity entity) {
        DownloadTask task = executePool.remove(entity.getDownloadUrl());
        if (task == null) {
            task = cachePool.remove(entity.getDownloadUrl());
        }
        if (task == null) {
            return;
        }
        task.stop();
        entity.setState(6);
        entity.update();
        task.post(DownloadTask.STOP);
        // 等待的任务到主线程上再补位，调用者在同一轮里停掉的等待任务就不会被启动
        manager().handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadTaskQueue.this) {
                    next();
                }
            }
        });
    }

    public synchronized void cancel(DownloadEntity entity) {
        String url = entity.getDownloadUrl();
        DownloadTask task = tasks.remove(url);
        executePool.remove(url);
        cachePool.remove(url);
        if (task == null) {
            task = new DownloadTask(manager(), entity);
        }
        task.stop();
        manager().remove(entity);
        if (entity.getDownloadPath() != null) {
            new File(entity.getDownloadPath()).delete();
        }
        entity.setState(8);
        task.post(DownloadTask.CANCEL);
        next();
    }

    public synchronized void reTry(DownloadEntity entity) {
        DownloadTask task = executePool.remove(entity.getDownloadUrl());
        if (task != null) {
            task.stop();
        }
        new File(entity.getDownloadPath()).delete();
        start(entity);
    }

    /** Called by a task whose download has ended; its slot goes to the first waiting task. */
    public synchronized void finished(DownloadTask task) {
        executePool.remove(task.getDownloadEntity().getDownloadUrl());
        next();
    }

    private void next() {
        Iterator<DownloadTask> waiting = cachePool.values().iterator();
        if (waiting.hasNext() && executePool.size() < manager().getDownloadConfig().getMaxTaskNum()) {
            DownloadEntity entity = waiting.next().getDownloadEntity();
            start(entity);
        }
    }

    /** Stops every task and forgets them, for a new application. */
    public synchronized void clear() {
        for (DownloadTask task : tasks.values()) {
            task.stop();
        }
        tasks.clear();
        executePool.clear();
        cachePool.clear();
    }

    public static class CachePool extends LinkedHashMap<String, DownloadTask> {
        public DownloadTask getTask(String url) {
            return get(url);
        }
    }
}
