/*
 * Implements DKDownloadInterface as a lazily created, process-wide singleton that hands each start
 * and patch request to DownloadWapper and pauses tasks through Aria directly. It keeps no state
 * besides the shared instance, so DKDownloadInternal and any other caller reach the same object.
 */
package com.bridetra.sdk.download.internal;

import android.content.Context;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.DownloadWapper;

public class DKDownloadInterfaceImpl implements DKDownloadInterface {
    public static DKDownloadInterfaceImpl instance;

    /**
     * synchronized makes the null check and the assignment one step, so two threads asking at once
     * still share one instance.
     */
    public static synchronized DKDownloadInterfaceImpl getInstance() {
        if (instance == null) {
            instance = new DKDownloadInterfaceImpl();
        }
        return instance;
    }

    @Override
    public void stopDownload(Context context, DownloadEntity downloadEntity) {
        // The Aria task is looked up by the entity's download URL, not its package name, so the
        // entity must carry the URL the task was started with.
        Aria.download(context)
                .load(downloadEntity.getDownloadUrl())
                .pause();
    }

    @Override
     public void startDownload(Context context, DownloadEntity downloadEntity) {
        DownloadWapper.startDownLoad(context, downloadEntity);
    }

    @Override
    public void startDownload(Context context, String packageName, String downloadPath, String iconURL, String gameID, String gameName, String downloadUrl, String versionCode, String byteSize, String md5) {
        DownloadWapper.startDownLoad(context, packageName, downloadPath, iconURL, gameID, gameName, downloadUrl, versionCode, byteSize, md5);
    }

    @Override
    public void patchDownload(Context context, String packageName, String downloadPath, String iconURL, String gameID, String gameName, String downloadUrl, String versionCode, String byteSize, String md5, String orignalUrl) {
        DownloadWapper.downloadPatch(context, packageName, downloadPath, iconURL, gameID, gameName, downloadUrl, versionCode, byteSize, md5, orignalUrl);
    }
}
