/*
 * Keeps one shared download facade that passes start, stop and patch requests to the
 * DKDownloadInternal singleton, and checks once at creation for finished downloads that were never
 * installed. The constructor counts them on a background thread, then on the main thread shows a
 * toast with the count at most once per 24 hours. It remembers the last prompt time under lastTime
 * in the dk_download preferences. The check runs only when getInstance first builds the instance,
 * using the first caller's context.
 */
package com.bridetra.sdk.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.internal.DKDownloadInternal;
import com.bridetra.sdk.download.utils.PackageUtil;
import com.bridetra.sdk.download.utils.ResourceUtil;

import java.io.File;
import java.util.List;

public class DKDownloadPlatform {

    public static DKDownloadPlatform instance;
    private DKDownloadInternal mPlatformInternal;
    /**
     * Holds the last prompt time in epoch milliseconds; it is reloaded from preferences on each
     * check, so the stored value, not this field, decides whether to prompt.
     */
    private long lastTime=0;
    private DKDownloadPlatform(@NonNull final Context activity){
        mPlatformInternal=DKDownloadInternal.getInstance();

        //程序唤起后检测未安装的游戏
        AsyncTask<String,String,Integer> dlNoInstall = new AsyncTask<String,String,Integer>(){
            // Counts finished downloads whose file still exists and whose package is not
            // installed; an empty or null task list yields zero, so no prompt appears.
            @Override
            protected Integer doInBackground(String... params) {
                int completeNum = 0;
                //返回所有已完成的任务列表
                List<DownloadEntity> completeds = Aria.download(activity).getEntityByState(3);

                if(completeds != null){
                    for(int i=0;i<completeds.size();i++){
                        File file = new File(completeds.get(i).getDownloadPath());
                        // A finished entry counts when its file is present and its package is
                        // not installed yet.
                        if(file.isFile() && file.exists() && !PackageUtil.isInstalled(activity, completeds.get(i).getPackageName())){
                            completeNum++;
                        }
                    }
                }
                return completeNum;

            }
            @Override
            protected void onPostExecute(Integer num) {
                if(num > 0){
                    //获取上次提示时间，每天最多提示一次
                    SharedPreferences sp=activity.getSharedPreferences("dk_download", Context.MODE_PRIVATE);
                    lastTime=sp.getLong("lastTime", 0);
                    // One day is 24*60*60*1000 = 86,400,000 ms; with no saved value lastTime is 0,
                    // so the first check always prompts, and a prompt saved at time T blocks
                    // further toasts until T plus that amount.
                    if((lastTime + 24*60*60*1000) < System.currentTimeMillis()){
                        // The time is saved before the toast is shown, and commit writes
                        // synchronously, so the next check already sees it.
                        lastTime = System.currentTimeMillis();
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putLong("lastTime", lastTime);
                        editor.commit();
                        // The resource string is a format pattern that takes the count, for
                        // example 2 when two finished packages are waiting to be installed.
                        Toast.makeText(activity.getApplicationContext(), String.format(ResourceUtil.getString(activity, "dk_dl_label_uninstall"), num), Toast.LENGTH_LONG).show();
                    }
                }
            }

        };

        // Runs asynchronously, so getInstance returns before the count is known.
        dlNoInstall.execute();
    }

    /**
     * Synchronized so concurrent first calls build only one instance and start only one check;
     * contexts passed on later calls are ignored.
     */
    public static synchronized DKDownloadPlatform getInstance(Context act){
        if (instance==null) {
            instance=new DKDownloadPlatform(act);
        }
        return instance;
    }

    /**
     * The start, stop and patch methods add no checks of their own and pass their arguments
     * unchanged to the internal singleton.
     */
    public void stopDownload(Context context, DownloadEntity downloadEntity){
        mPlatformInternal.stopDownload(context, downloadEntity);
    }

    public void startDownload(Context context, DownloadEntity downloadEntity){
        mPlatformInternal.startDownload(context, downloadEntity);
    }

    public void startDownload(final Context context, final String packageName, final String downloadPath,
                              final String iconUrl, final String gameID, final String name,
                              String downloadurl, final String versionCode, final String fileSize, final String md5){

        mPlatformInternal.startDownload(context, packageName, downloadPath, iconUrl,
                gameID, name, downloadurl, versionCode, fileSize, md5);
    }

    public void downloadPatch(final Context context, final String packageName, final String downloadPath,
                              String iconUrl, String gameID, String name, final String downloadUrl,
                              final String versionCode, final String fileSize, final String md5, final String orignalUrl){

        mPlatformInternal.downloadPatch(context, packageName, downloadPath, iconUrl,
                gameID, name, downloadUrl, versionCode, fileSize, md5, orignalUrl);

    }

    /**
     * Opens the app when its package is installed; otherwise shows the redownload toast and hands
     * the same entity back to the internal singleton through startDownload.
     */
    public void startInstalledApp(Context context, DownloadEntity downloadEntity){
        //startInstalledApp进行简单的跳转
        if (PackageUtil.isInstalled(context, downloadEntity.getPackageName())) {
            PackageUtil.openApp(context, downloadEntity.getPackageName());
        } else {
            Toast.makeText(context, ResourceUtil.getStringId(context, "dk_dl_label_redownload"), Toast.LENGTH_SHORT).show();
            startDownload(context, downloadEntity);
        }
    }

}
