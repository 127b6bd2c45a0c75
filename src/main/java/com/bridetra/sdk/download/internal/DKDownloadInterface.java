/*
 * Contract for the download operations the platform exposes: starting or stopping a task from an
 * existing entity, starting a new task from its description, and starting a patch download that
 * also carries orignalUrl.
 */
package com.bridetra.sdk.download.internal;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadEntity;

/**
 * 下载平台接口，DKDownloadInternal 通过它转发下载请求
 */
public interface DKDownloadInterface {

    void stopDownload(Context context, DownloadEntity downloadEntity);

    void startDownload(Context context, DownloadEntity downloadEntity);

    void startDownload(Context context, String packageName, String downloadPath, String iconURL, String gameID, String gameName, String downloadUrl, String versionCode, String byteSize, String md5);

    void patchDownload(Context context, String packageName, String downloadPath, String iconURL, String gameID, String gameName, String downloadUrl, String versionCode, String byteSize, String md5, String orignalUrl);
}
