package com.arialyy.aria.core.download;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the downloader library (com.arialyy.aria): what Aria.download(Context) gives, the
 * queries over the stored task records and the targets that start and stop them.
 */
public class DownloadReceiver {
    private final AriaManager manager;

    public DownloadReceiver(AriaManager manager) {
        this.manager = manager;
    }

    /** The latest task record of the package, or null. */
    public DownloadEntity getEntity(String packageName) {
        DownloadEntity found = null;
        for (DownloadEntity entity : manager.list()) {
            if (packageName != null && packageName.equals(entity.getPackageName())) {
                found = entity;
            }
        }
        return found;
    }

    public List<DownloadEntity> getEntityByState(int state) {
        List<DownloadEntity> list = new ArrayList<DownloadEntity>();
        for (DownloadEntity entity : manager.list()) {
            if (entity.getState() == state) {
                list.add(entity);
            }
        }
        return list;
    }

    /** Every task not complete (state 3), installed ones included. */
    public List<DownloadEntity> getEntityUncompleteAndInstalled() {
        List<DownloadEntity> list = new ArrayList<DownloadEntity>();
        for (DownloadEntity entity : manager.list()) {
            if (entity.getState() != 3) {
                list.add(entity);
            }
        }
        return list;
    }

    /** Complete (3) and installed (5) tasks. */
    public List<DownloadEntity> getCompleteAndInstalled() {
        List<DownloadEntity> list = getEntityByState(3);
        list.addAll(getEntityByState(5));
        return list;
    }

    /** The target of the stored task with this URL, or of a new one. */
    public DownloadTarget load(String url) {
        DownloadEntity entity = manager.entities.get(url);
        if (entity == null) {
            entity = new DownloadEntity();
            entity.setDownloadUrl(url);
        }
        return new DownloadTarget(entity);
    }

    public DownloadTarget load(DownloadEntity entity) {
        DownloadEntity stored = manager.entities.get(entity.getDownloadUrl());
        return new DownloadTarget(stored != null ? stored : entity);
    }

    public DownloadTarget loadPackageName(String packageName) {
        DownloadEntity entity = getEntity(packageName);
        if (entity == null) {
            entity = new DownloadEntity();
            entity.setPackageName(packageName);
        }
        return new DownloadTarget(entity);
    }

    public void addSchedulerListener(Aria.DownloadSchedulerListener listener) {
        manager.listeners.add(listener);
    }
}
