/*
 * Acts only on ACTION_CLOSE_SYSTEM_DIALOGS and only once AriaManager.APP is set. It does not reset
 * NetworkReceiver.flag, so a dismissed prompt stays hidden until a Wi-Fi connection clears that
 * flag.
 */
package com.bridetra.sdk.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.arialyy.aria.core.AriaManager;

/**
 * 根据事件按home的键关闭网络弹出框
 */

public class HomeReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AriaManager.APP == null) {
            return;
        }
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            if ((NetworkReceiver.confirmDialog != null) && (NetworkReceiver.confirmDialog.isShowing())) {
                NetworkReceiver.confirmDialog.dismiss();
            }
        }
    }

}
