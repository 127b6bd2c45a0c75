/*
 * Reacts to download-state broadcasts that carry an integer state and a DownloadEntity in the
 * intent extras, updating notifications and reporting analytics per state. State 6 also installs
 * the finished APK, and state 12 either merges a patch on a background thread or checks the APK
 * and its MD5, allowing one automatic restart before the task is marked failed with state 7. For
 * those two states the entity is re-read from Aria's store by package name and used only when its
 * download path matches the broadcast's.
 */
package com.bridetra.sdk.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.download.DownloadTaskEntity;
import com.arialyy.aria.core.queue.DownloadTaskQueue;
import com.arialyy.aria.util.CheckUtil;
import com.arialyy.aria.util.CommonUtil;
import com.bridetra.sdk.download.DownloadWapper;
import com.bridetra.sdk.download.diff.JarDeltaDiff;
import com.bridetra.sdk.download.utils.DownloadAnalyticsRequest;
import com.bridetra.sdk.download.utils.Notifier;
import com.bridetra.sdk.download.utils.PackageUtil;

public class DownloadStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Nothing is handled while AriaManager.APP is null; such broadcasts are dropped, not
        // deferred.
        if (AriaManager.APP == null) {
            return;
        }
        //接收广播数据
        int state = intent.getExtras().getInt("state");
        // States 2, 3, 4, 5 and 8 use this entity directly, while 6 and 12 go through
        // findStoredEntity, which accepts null.
        final DownloadEntity entity = (DownloadEntity) intent.getExtras().get("entity");
        switch (state) {
            //下载失败状态
            case 0:
            case 10:

                Notifier.updateNotificationForFailedDownload(context);
                break;
            case 11:
                Notifier.updateNotificationForFailedDownload(context);
                break;
            //下载完成
            case 6:
                Notifier.updateDownloadFinishedNotification(context);
                final DownloadEntity installEntity = findStoredEntity(context, entity);
                if (installEntity == null) {
                    break;
                }
                // Installation goes ahead only for a stored record matching the broadcast; an APK
                // failing the validity check is reported as failinstall with errCode_failInstall
                // and not installed, while a valid one reports finishdownload and begininstall
                // before the install starts.
                if (!PackageUtil.isApkValid(context, installEntity.getDownloadPath())) {
                    DownloadAnalyticsRequest.doAnalytics(context, DownloadAnalyticsRequest.failinstall, installEntity.getPackageName(), DownloadAnalyticsRequest.errCode_failInstall, CommonUtil.formatFileSize(installEntity.getFileSize()));
                } else {
                    DownloadAnalyticsRequest.doAnalytics(context, DownloadAnalyticsRequest.finishdownload, installEntity.getPackageName(), installEntity.getErrCode(), CommonUtil.formatFileSize(installEntity.getFileSize()));
                    DownloadAnalyticsRequest.doAnalytics(context, DownloadAnalyticsRequest.begininstall, installEntity.getPackageName(), CommonUtil.formatFileSize(installEntity.getFileSize()));
                    PackageUtil.installApk(context, installEntity.getDownloadPath());
                }
                break;
            //删除任务
            case 5:
                // Cancellation is reported only for a partial download: at 40 of 100 bytes both
                // notifications are updated, while a task removed at 100 of 100 produces no
                // report.
                if (entity.getCurrentProgress() != entity.getFileSize()) {
                    DownloadAnalyticsRequest.doAnalytics(context, DownloadAnalyticsRequest.canceldownload, entity.getPackageName(), entity.getErrCode(), CommonUtil.formatFileSize(entity.getFileSize()));
                    Notifier.updateNotificationForFailedDownload(context);
                    Notifier.updateDownloadFinishedNotification(context);
                }
                break;
            //停止任务
            case 3:
                DownloadAnalyticsRequest.doAnalytics(context, DownloadAnalyticsRequest.pausedownload, entity.getPackageName(), entity.getErrCode(), CommonUtil.formatFileSize(entity.getFileSize()));
                Notifier.updateNotificationForFailedDownload(context);
                break;
            case 8:
                DownloadAnalyticsRequest.doAnalytics(context, DownloadAnalyticsRequest.continuedownload, entity.getPackageName(), entity.getErrCode(), CommonUtil.formatFileSize(entity.getFileSize()));
                break;
            case 2:
                DownloadAnalyticsRequest.doAnalytics(context, DownloadAnalyticsRequest.begindownload, entity.getPackageName(), entity.getErrCode(), CommonUtil.formatFileSize(entity.getFileSize()));
                break;
            case 4:
                int errCode;
                // An error code of 404 is reported as missing server content; every other code,
                // including 0, is reported as a client network failure.
                if (entity.getErrCode() == 404) {
                    errCode = DownloadAnalyticsRequest.errCode_ServerNoSource;//下载的资源不存在
                } else {
                    errCode = DownloadAnalyticsRequest.errCode_clientNet;//下载失败
                }
                DownloadAnalyticsRequest.doAnalytics(context, DownloadAnalyticsRequest.faildownload, entity.getPackageName(), errCode, CommonUtil.formatFileSize(entity.getFileSize()));
                Notifier.updateNotificationForFailedDownload(context);
                break;
            case 12:
                //获取当前下载对象
                final DownloadEntity completedEntity = findStoredEntity(context, entity);
                if (completedEntity == null) {
                    break;
                }
                // The queued task is reused when one exists; otherwise a task is built from the
                // stored entity so the state change can still be signalled through it.
                DownloadTask task = DownloadTaskQueue.getInstance().getTask(completedEntity);
                if (task == null) {
                    task = DownloadTaskQueue.getInstance().createTask(Notifier.class.getName(), new DownloadTaskEntity(completedEntity), false);
                }
                //合并补丁
                final DownloadTask tempTaks = task;
                // A non-empty orignalUrl sends the file to JarDeltaDiff on a new thread and leaves
                // this branch at once, so the APK and MD5 checks and the notify at the end are not
                // run here.
                if (!task.getDownloadEntity().getOrignalUrl().equals("")) {

                    new Thread() {
                        @Override
                        public void run() {
                            final JarDeltaDiff jdd = new JarDeltaDiff(context, completedEntity); //补丁操作
                            jdd.applyDiff(tempTaks);
                        }
                    }.start();
                    break;
                } else if (PackageUtil.isApkValid(context, completedEntity.getDownloadPath())) {
                    // An empty stored MD5 skips the comparison, so any APK that passes the
                    // validity check is accepted.
                    if (!completedEntity.getMd5().equals("") && !CheckUtil.getMD5(completedEntity.getDownloadPath()).equals(completedEntity.getMd5())) {    //md5校验失败
                        // Allows one automatic retry: failNum 0 becomes 1, is copied to the task's
                        // entity, persisted, and the download restarts without notifying; a second
                        // mismatch, with failNum already 1, marks the task failed.
                        if (completedEntity.getFailNum() < 1) {
                            completedEntity.setFailNum(completedEntity.getFailNum() + 1);
                            task.getDownloadEntity().setFailNum(completedEntity.getFailNum());
                            completedEntity.update();
                            DownloadWapper.reStartDownLoad(context, completedEntity);
                            return;
                        } else {
                            signTaskAsFail(completedEntity, task);
                        }
                    }
                } else {
                    signTaskAsFail(completedEntity, task);
                }
                // Reached both for an accepted file and for one just marked failed, so listeners
                // see the task's current state either way.
                task.notifyDownloadStateChanged();
                break;
            default:

                break;
        }
    }

    /**
     * Returns the persisted entity for the broadcast's package, or null when the broadcast has no
     * entity or package, no record exists, or the stored path is null or differs from the
     * broadcast's path.
     */
    private DownloadEntity findStoredEntity(Context context, DownloadEntity entity) {
        if (entity == null || entity.getPackageName() == null) {
            return null;
        }
        DownloadEntity stored = Aria.download(context).getEntity(entity.getPackageName());
        if (stored == null || stored.getDownloadPath() == null
                || !stored.getDownloadPath().equals(entity.getDownloadPath())) {
            return null;
        }
        return stored;
    }

    /**
     * Sets state 7 on both the stored entity and the task's copy so they agree, but persists only
     * the stored one; the manual-pause flag keeps NetworkReceiver from restarting the entry when
     * Wi-Fi returns.
     */
    private void signTaskAsFail(DownloadEntity entity, DownloadTask task) {
        entity.setManualPause(true);
        entity.setState(7);
        task.getDownloadEntity().setState(7);
        entity.update();
    }
}
