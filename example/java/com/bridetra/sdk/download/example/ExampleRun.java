/*
 * Drives one real download end to end under Robolectric. It fakes a connected Wi-Fi network,
 * starts DemoActivity, asks the platform to download the URL given in system properties, and polls
 * until the task ends or times out. It then cycles the activity through pause and resume so the
 * page refreshes. Finally it prints each list row, each posted notification and the install
 * intent, if one was started.
 */
package com.bridetra.sdk.download.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.DKDownloadPlatform;
import com.bridetra.sdk.download.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** Downloads -Durl (-Dpkg, -Dname, -Dmd5) through DemoActivity and prints what the user sees. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        String pkg = System.getProperty("pkg");
        Application app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network is reported here; on a mobile network the platform shows a
        // confirm dialog first, as DownloadFlowTest exercises.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class).setup();
        DemoActivity activity = controller.get();
        File apk = new File(activity.getFilesDir(), "games/" + pkg + ".apk");
        // The arguments follow the DKDownloadInterface order: an empty icon URL, game id "1",
        // version "1" and an empty size. The md5 is empty when -Dmd5 is not set.
        DKDownloadPlatform.getInstance(activity).startDownload(activity, pkg, apk.getPath(), "", "1",
                System.getProperty("name"), System.getProperty("url"), "1", "", System.getProperty("md5", ""));
        // Polls every 50 ms for at most 300000 ms (five minutes), idling the main looper on each
        // pass so that callbacks posted there run.
        for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            DownloadEntity e = Aria.download(activity).getEntity(pkg);
            // State 3 is a finished task and 7 a failed one; either of them, or the deadline
            // passing, ends the loop.
            if (e.getState() == 3 || e.getState() == 7 || System.currentTimeMillis() > end) {
                System.out.println("task: state " + e.getState() + ", " + e.getCurrentProgress() + " bytes, " + apk);
                break;
            }
        }
        // Pausing and resuming runs DemoActivity.onResume, which resumes the page and refreshes
        // the tab's red dot before the rows are read.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = activity.page.getMainView().findViewById(R.id.manager_activity_download_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row: " + text(row, R.id.manager_activity_download_list_item_name) + " | "
                    + text(row, R.id.manager_activity_download_list_item_text_percent) + " | " + text(row, R.id.btn_game_download_text));
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Intent install = shadowOf(app).getNextStartedActivity();
        System.out.println("install request: " + (install == null ? "none" : install.getAction() + " " + install.getData()));
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
