/*
 * Gives callers one singleton entry point for download actions and forwards each call unchanged to
 * a DKDownloadInterface, which the private constructor binds to the DKDownloadInterfaceImpl
 * singleton. Every method goes through mPlatform, so that one assignment decides which
 * implementation does the work.
 */
package com.bridetra.sdk.download.internal;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadEntity;

public class DKDownloadInternal {
    public static DKDownloadInternal instance;


    /**
     * Set once in the constructor and never replaced, so every call made after getInstance reaches
     * the same implementation.
     */
    private DKDownloadInterface mPlatform;

    private DKDownloadInternal() {
        mPlatform = DKDownloadInterfaceImpl.getInstance();
    }

    public static synchronized DKDownloadInternal getInstance() {
        if (instance == null) {
            instance = new DKDownloadInternal();
        }
        return instance;
    }

    public void stopDownload(Context context, DownloadEntity downloadEntity) {
        mPlatform.stopDownload(context, downloadEntity);
    }

    public void startDownload(Context context, DownloadEntity downloadEntity) {
        mPlatform.startDownload(context, downloadEntity);
    }

    public void startDownload(Context context, String packageName, String downloadPath, String iconUrl, String gameID, String name, String downloadurl, String versionCode, String fileSize, String md5) {
        mPlatform.startDownload(context, packageName, downloadPath, iconUrl, gameID, name, downloadurl, versionCode, fileSize, md5);
    }

    /**
     * The name differs from the interface method: this forwards to patchDownload and passes
     * orignalUrl as the last argument.
     */
    public void downloadPatch(Context context, String packageName, String downloadPath, String iconUrl, String gameID, String name, String downloadUrl, String versionCode, String fileSize, String md5, String orignalUrl) {
        mPlatform.patchDownload(context, packageName, downloadPath, iconUrl, gameID, name, downloadUrl, versionCode, fileSize, md5, orignalUrl);
    }
}
