/*
 * Rebuilds a full APK from a downloaded delta patch and the installed APK of the same package. The
 * merged APK is written to a temporary file and then moved over the patch path, so the task's
 * download path ends up holding the merged APK. Any failure marks the task failed and paused. On
 * both paths, listeners are told that the state changed.
 */
package com.bridetra.sdk.download.diff;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import at.spardat.xma.xdelta.JarPatcher;

/**
 * 增量更新：把下载好的补丁与已安装的旧APK合并成新APK，放回补丁文件的位置，再通知状态变化以便安装
 */
public class JarDeltaDiff {
    private Context mContext;
    private DownloadEntity mEntity;

    public JarDeltaDiff(Context context, DownloadEntity entity) {
        mContext = context;
        mEntity = entity;
    }

    /**
     * 未安装旧版本或合并失败时，任务记为失败(7)
     */
    public void applyDiff(DownloadTask task) {
        File patchFile = new File(mEntity.getDownloadPath());
        File mergedFile = new File(patchFile.getPath() + ".tmp");
        try {
            String oldApk = mContext.getPackageManager().getApplicationInfo(mEntity.getPackageName(), 0).sourceDir;
            // All three resources close before the rename, so the merged zip is complete on disk
            // before it is moved over the patch.
            try (ZipFile source = new ZipFile(oldApk);
                 ZipFile patch = new ZipFile(patchFile);
                 ZipOutputStream output = new ZipOutputStream(new FileOutputStream(mergedFile))) {
                new JarPatcher().applyDelta(source, patch, output);
            }
            if (!mergedFile.renameTo(patchFile)) {
                throw new IOException("cannot move " + mergedFile + " to " + patchFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mergedFile.delete();
            mEntity.setManualPause(true);
            // Both the held entity and the task's own entity get state 7, and update() persists
            // the held one.
            mEntity.setState(7);
            task.getDownloadEntity().setState(7);
            mEntity.update();
        }
        task.notifyDownloadStateChanged();
    }
}
