/*
 * Reacts to connectivity changes by resuming, pausing or asking about downloads according to the
 * active network. On Wi-Fi it restarts state 7 and state 6 entries that were not paused by hand
 * and closes the prompt; on mobile data it pauses running and waiting tasks, moves them to state 6
 * and shows a shared dialog offering to keep them stopped or resume them; with no network it shows
 * a toast and pauses waiting and state 7 tasks. Paused groups, and the Wi-Fi restart of state 6
 * entries, are followed by the pauseChange broadcast so views can refresh. The static
 * confirmDialog and flag are shared across broadcasts and with HomeReciever.
 */
package com.bridetra.sdk.download.receiver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.DownloadWapper;
import com.bridetra.sdk.download.utils.ResourceUtil;

import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkReceiver";
    /**
     * Created on the first mobile-data pass that reaches the dialog and reused afterwards, so its
     * buttons keep the listeners and context from that first creation; HomeReciever also dismisses
     * it.
     */
    public static Dialog confirmDialog = null;
    /**
     * Set true when the dialog is shown and reset only on a Wi-Fi connection, so the prompt
     * appears at most once between Wi-Fi connections, even if mobile data reconnects or the dialog
     * is dismissed.
     */
    public static boolean flag = false;
    // 悬浮弹框的窗口类型：Android 8.0 起只能用 TYPE_APPLICATION_OVERLAY
    private static final int DIALOG_WINDOW_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;

    public void onReceive(final Context context, Intent intent) {
        if (AriaManager.APP == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all and leads to the final else branch.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            /*WIFI网络*/
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                // Clearing flag lets the dialog be shown again the next time the device falls back
                // to mobile data.
                flag = false;
            /*有网络*/
                List<DownloadEntity> failEntitys = Aria.download(context).getEntityByState(7);
                if (failEntitys != null) {
                    for (DownloadEntity entity : failEntitys) {
                        Log.d(TAG, entity.getFileName() + "start");
                        // Entries marked manually paused, including those failed by
                        // DownloadStateReceiver's signTaskAsFail, stay stopped; every other state
                        // 7 entry is restarted with a null last argument.
                        if (!entity.isManualPause()) {
                            /*开始下载*/
                            DownloadWapper.startDown(context, entity.getPackageName(),
                                    entity.getDownloadPath(), entity.getIconUrl(), entity.getGameID(), entity.getFileName(), entity.getDownloadUrl(),
                                    entity.getVersionCode(), entity.getMd5(), null);
                        }
                    }
                }
                /*停止任务*/
                List<DownloadEntity> stopEntitys = Aria.download(context).getEntityByState(6);
                if (stopEntitys != null) {
                    for (DownloadEntity entity : stopEntitys) {
                        if (!entity.isManualPause()) {
                            DownloadWapper.startDown(context, entity.getPackageName(),
                                    entity.getDownloadPath(), entity.getIconUrl(), entity.getGameID(), entity.getFileName(), entity.getDownloadUrl(),
                                    entity.getVersionCode(), entity.getMd5(), null);
                        }
                    }
                    // 然后发广播通知全部刷新
                    Intent intent_1 = new Intent();
                    intent_1.setAction("com.arialyy.simple.baiduui.pauseChange");
                    context.sendBroadcast(intent_1);
                }
                // An open mobile-data prompt is closed once Wi-Fi is connected.
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                }
            } else if (activeNetwork.getType() ==  ConnectivityManager.TYPE_MOBILE && activeNetwork.getState() ==  NetworkInfo.State.CONNECTED) {
                /*有网络*/
                List<DownloadEntity> runningEntities = Aria.download(context).getEntityByState(2);
                if (runningEntities != null) {
                    for (DownloadEntity entity : runningEntities) {
                        /*暂停任务*/
                        Aria.download(context)
                                .load(entity.getDownloadUrl())
                                .pause();
                        // Moving running tasks to state 6 and persisting it puts them in the list
                        // read next, so they count toward the dialog check below.
                        entity.setState(6);
                        entity.update();
                    }
                    Intent intent_1 = new Intent();
                    intent_1.setAction("com.arialyy.simple.baiduui.pauseChange");
                    context.sendBroadcast(intent_1);
                }

                List<DownloadEntity> stopEntitys = Aria.download(context).getEntityByState(6);
                // Returning here skips the dialog and also the pausing of state 1 and state 7
                // tasks further down.
                if (stopEntitys == null || stopEntitys.size() <= 0) {
                    //若没有任务在下载,则不显示弹出框
                    return;
                } else {
                    if (stopEntitys != null) {
                        // Counts stopped entries not paused by hand; with 3 state 6 entries all
                        // paused manually, autoStop stays 0 and the method returns without a
                        // prompt.
                        int autoStop = 0;
                        //进过上面判断,网络一定不是wifi
                        for (DownloadEntity entity : stopEntitys) {
                            //找出未手动暂停的数量
                            if (!entity.isManualPause()) {
                                autoStop ++;
                            }
                        }
                        //小于1, 则不显示alertdialog
                        if (autoStop < 1) {
                            return;
                        }
                    }
                }
                // Waiting tasks are paused and moved to state 6 like running ones, but only after
                // the dialog check above has been made.
                List<DownloadEntity> waitEntitys = Aria.download(context).getEntityByState(1);
                if (waitEntitys != null) {
                    for (DownloadEntity entity : waitEntitys) {
                        /*暂停任务*/
                        Aria.download(context)
                                .load(entity.getDownloadUrl())
                                .pause();
                        entity.setState(6);
                        entity.update();
                    }
                    Intent intent_1 = new Intent();
                    intent_1.setAction("com.arialyy.simple.baiduui.pauseChange");
                    context.sendBroadcast(intent_1);
                }
                List<DownloadEntity> failEntitys = Aria.download(context).getEntityByState(7);
                /*停止任务*/
                if (failEntitys != null) {
                    // State 7 entries are paused but keep their state, so the resume button, which
                    // reads state 6 only, does not restart them.
                    for (DownloadEntity entity : failEntitys) {
                        //暂停任务
                        Aria.download(context)
                                .load(entity.getDownloadUrl())
                                .pause();
                    }
                    // 然后发广播通知全部刷新
                    Intent intent_1 = new Intent();
                    intent_1.setAction("com.arialyy.simple.baiduui.pauseChange");
                    context.sendBroadcast(intent_1);
                }
                // The first pass that gets here builds the dialog from resources looked up by name
                // through ResourceUtil; later passes only show it again.
                if (confirmDialog == null) {
                    confirmDialog = new Dialog(context,  ResourceUtil.getStyleId(context, "dk_dl_style_dialog_style_zoom"));
                    confirmDialog.setCancelable(true);
                    View contentView = View.inflate(context,  ResourceUtil.getLayoutId(context, "dk_custom_delete_confirm_dialog_layout"), null);
                    TextView progress_message_body = (TextView) contentView.findViewById( ResourceUtil.getId(context, "progress_message_body"));
                    progress_message_body.setText( ResourceUtil.getStringId(context, "dk_no_network_dialog_hint"));
                    TextView buttonLeft = (TextView) contentView.findViewById( ResourceUtil.getId(context, "dialog_button_left"));
                    TextView buttonRight = (TextView) contentView.findViewById( ResourceUtil.getId(context, "dialog_button_right"));
                    buttonLeft.setText( ResourceUtil.getStringId(context, "dk_dl_label_stop"));
                    // The stop button only closes the dialog and shows a toast; the tasks stay
                    // paused in state 6.
                    buttonLeft.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            Toast.makeText(context,  ResourceUtil.getStringId(context, "dk_dl_label_stop_all"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    buttonRight.setText( ResourceUtil.getStringId(context, "dk_dl_label_resume"));
                    // Resume re-reads state 6 from the store at click time and restarts only
                    // entries not paused by hand, so tasks the user stopped manually remain
                    // stopped.
                    buttonRight.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            Toast.makeText(context,  ResourceUtil.getStringId(context, "dk_dl_label_resume_mobile"), Toast.LENGTH_SHORT).show();
                            List<DownloadEntity> stopEntitys = Aria.download(context).getEntityByState(6);
                            if (stopEntitys != null) {
                                //重新下载
                                for (DownloadEntity entity : stopEntitys) {
                                    if (!entity.isManualPause()) {
                                        DownloadWapper.startDown(context, entity.getPackageName(),
                                                entity.getDownloadPath(), entity.getIconUrl(), entity.getGameID(), entity.getFileName(), entity.getDownloadUrl(),
                                                entity.getVersionCode(), entity.getMd5(), null);
                                    }
                                }
                            }
                        }
                    });
                    confirmDialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // A dialog built from a receiver context has no activity window to attach to,
                    // so it gets the overlay window type before show.
                    confirmDialog.getWindow().setType(DIALOG_WINDOW_TYPE);
                    if (!flag) {//避免切换的时候多次弹出来弹出框
                        confirmDialog.show();
                        flag = true;
                    }
                } else {
                    //只有没显示的情况下才可以显示
                    if (confirmDialog.isShowing()) {
                        return;
                    }
                    confirmDialog.getWindow().setType(DIALOG_WINDOW_TYPE);
                    if (!flag) {
                        confirmDialog.show();
                        flag = true;
                    }
                }
            }
        } else {
            // With no active network a toast asks the user to check the connection, and only
            // waiting and state 7 tasks are paused; running tasks are not queried here.
            Toast.makeText(context,  ResourceUtil.getStringId(context, "dk_dl_label_check_network"), Toast.LENGTH_SHORT).show();
            /*暂停任务*/
            List<DownloadEntity> waitEntitys = Aria.download(context).getEntityByState(1);
            if (waitEntitys != null) {
                for (DownloadEntity entity : waitEntitys) {
                    Aria.download(context)
                            .load(entity.getDownloadUrl())
                            .pause();
                    entity.setState(6);
                }
                Intent intent_1 = new Intent();
                intent_1.setAction("com.arialyy.simple.baiduui.pauseChange");
                context.sendBroadcast(intent_1);
            }
            List<DownloadEntity> failEntitys = Aria.download(context).getEntityByState(7);
            /*停止任务*/
            if (failEntitys != null) {
                for (DownloadEntity entity : failEntitys) {
                    Aria.download(context)
                            .load(entity.getDownloadUrl())
                            .pause();
                }

                // 然后发广播通知全部刷新
                Intent intent_1 = new Intent();
                intent_1.setAction("com.arialyy.simple.baiduui.pauseChange");
                context.sendBroadcast(intent_1);
            }
        }
    }
}
