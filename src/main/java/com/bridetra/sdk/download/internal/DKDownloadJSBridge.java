/*
 * Exposes download actions to JavaScript in a WebView and turns each action into a Message on the
 * supplied Handler, so the work runs on that Handler's thread rather than on the WebView's
 * background thread. Action messages carry a code from the constants below in msg.what and the
 * untouched app_info string in msg.obj. Two calls answer directly instead: appCallbackRegister
 * stores the page's callback names in the shared map, and getAppState queries Aria and
 * H5DownloadUtil synchronously.
 */
package com.bridetra.sdk.download.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.utils.H5DownloadUtil;

import java.util.HashMap;

/**
 * 供H5页面调用的下载接口,请求通过Handler转发处理
 */
public class DKDownloadJSBridge {


    /**
     * Holds the names of the page's state-change and progress-change callbacks for one package; it
     * stores names only, not functions.
     */
    public static class CallBackBean {
        public String stateChange;
        public String porgressChange;

        public CallBackBean(String stateChange, String porgressChange) {
            this.stateChange = stateChange;
            this.porgressChange = porgressChange;
        }
    }

    private Handler mHandler;
    private Activity mContext;
    /**
     * The constructor replaces this default with the caller's map, so registrations made from the
     * page are visible to whoever built the bridge.
     */
    private HashMap<String, CallBackBean> mCallbacks = new HashMap<String, CallBackBean>();


    /**
     * Values placed in msg.what; the code handling mHandler's messages must use the same number
     * for each action.
     */
    private final int DownloadApp = 1;
    private final int PauseDownload = 2;
    private final int InstallAPP = 3;
    private final int OpenApp = 4;
    private final int ContinueDownloadApp = 5;


    public DKDownloadJSBridge(Handler handler, Activity context, HashMap<String, CallBackBean> callbacks) {
        this.mHandler = handler;
        this.mContext = context;
        this.mCallbacks = callbacks;
    }

    /**
     * 安装应用
     */
    @JavascriptInterface
    public void installApp(String app_info) {
        // obtainMessage binds the message to mHandler, so sendToTarget queues it there and the
        // call returns to JavaScript at once.
        Message msg = mHandler.obtainMessage();
        msg.what = InstallAPP;
        msg.obj = app_info;
        msg.sendToTarget();
        return;
    }

    @JavascriptInterface
    public void launchApp(String app_info) {
        Message msg = mHandler.obtainMessage();
        msg.what = OpenApp;
        msg.obj = app_info;
        msg.sendToTarget();
        return;
    }

    @JavascriptInterface
    public synchronized void downloadApp(String app_info) {
        Message msg = mHandler.obtainMessage();
        msg.what = DownloadApp;
        msg.obj = app_info;
        msg.sendToTarget();
        return;
    }

    /**
     * 继续下载
     */
    @JavascriptInterface
    public synchronized void continueDownloadApp(String app_info) {
        Message msg = mHandler.obtainMessage();
        msg.what = ContinueDownloadApp;
        msg.obj = app_info;
        msg.sendToTarget();
        return;
    }

    /**
     * 暂停下载
     */
    @JavascriptInterface
    public void pauseDownloadApp(String app_info) {
        Message msg = mHandler.obtainMessage();
        msg.what = PauseDownload;
        msg.obj = app_info;
        msg.sendToTarget();
    }

    @JavascriptInterface
    public void appCallbackRegister(String package_name,
                                    String versionCode,
                                    String state_change_callback,
                                    String process_change_callback) {
        // Keyed by package name only, so a second registration for the same package replaces the
        // first; versionCode is not stored.
        mCallbacks.put(package_name, new CallBackBean(state_change_callback, process_change_callback));
    }

    @JavascriptInterface
    public int getAppState(String package_name, String versionCode) {
        // Returns the state computed by H5DownloadUtil.getState; if any step throws, 0 is
        // returned, the same raw state used for a package with no task.
        try {
            DownloadEntity entity = Aria.download(mContext).getEntity(package_name);
            int state = 0;
            String gameID = "-1";
            if (entity != null) {
                state = entity.getState();
                Log.e("state:", state + "");
                gameID = entity.getGameID();

            } else {
                // With no stored task, a fallback entity holding the package name and a null
                // version code is passed on, so getState works from raw state 0.
                entity = new DownloadEntity();
                entity.setPackageName(package_name);
                entity.setVersionCode(null);
                entity.setDownloadPath("asdf");
                Log.e("TAG", "未找到指定包名:" + package_name + " 的下载任务");
            }
            state = H5DownloadUtil.getState(mContext, state, entity.getPackageName(), entity.getDownloadPath(), entity.getVersionCode(), versionCode);
            Log.e("TAG", entity.getFileName() + "  " + state);
            return state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
