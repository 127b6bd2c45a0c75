/*
 * Keeps stored download records in step with package installs and removals announced by the
 * system. The package name from the intent's data URI is the key into Aria's store, the same key
 * other code here passes to getEntity. Installs are reported to analytics even for packages with
 * no record, while removals change recorded packages only.
 */
package com.bridetra.sdk.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.util.CommonUtil;
import com.bridetra.sdk.download.utils.DownloadAnalyticsRequest;
import com.bridetra.sdk.download.utils.Notifier;

import java.io.File;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AriaManager.APP == null) {
            return;
        }
        // Package broadcasts use a data URI of the form package:name, so the scheme-specific part
        // is the bare package name.
        String name = intent.getData().getSchemeSpecificPart();
        // Stays 0 when no record exists, so the analytics call below then reports a formatted size
        // of zero.
        long fileSize = 0;
        DownloadEntity downloadEntity = Aria.download(context).getEntity(name);
        if (downloadEntity != null) {
            fileSize = downloadEntity.getFileSize();
        }
        Log.d("intentData:", intent.getData().toString());
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            if (downloadEntity != null) {
                // 更新界面状态
                Toast.makeText(context,"安装成功",Toast.LENGTH_LONG).show();
                downloadEntity.setInstalled(true);
                downloadEntity.setState(5); //安装完成

                downloadEntity.update();
                Notifier.stateChangedCallback(downloadEntity);
                Notifier.showInstalledNotification(context,downloadEntity);
            }
            DownloadAnalyticsRequest.doAnalytics(context, DownloadAnalyticsRequest.finishinstall, name, CommonUtil.formatFileSize(fileSize));
        } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            if (downloadEntity != null) {
                downloadEntity.setInstalled(false);
                // After an uninstall the state depends on whether the downloaded APK is still on
                // disk: 3 if the file remains, -1 if it is gone.
                File f = new File(downloadEntity.getDownloadPath());
                if (f.exists() && f.isFile()) {
                    downloadEntity.setState(3);
                } else {
                    downloadEntity.setState(-1);
                }
                downloadEntity.update();
                Log.e("DOWNLOAD_uninstall", downloadEntity.isInstalled()+"");
            }
        }
    }
}
