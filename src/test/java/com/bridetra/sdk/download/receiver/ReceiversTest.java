/*
 * Drives the SDK's broadcast receivers with real downloads from a slow FileServer and checks the
 * resulting task states. It covers connectivity changes to mobile and Wi-Fi, closing system
 * dialogs, and package added and removed. Every broadcast is followed by a main-looper idle, so
 * receiver work is finished before the asserts. Tasks stopped with manualPause set are expected to
 * stay at state 6 while the others restart.
 */
package com.bridetra.sdk.download.receiver;

import static android.net.ConnectivityManager.*;
import static com.bridetra.sdk.download.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.queue.DownloadTaskQueue;
import com.bridetra.sdk.download.DKDownloadPlatform;
import com.bridetra.sdk.download.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        server = new FileServer();
        // At 100 ms per 1 KB chunk, a 100000-byte file takes about ten seconds, so tasks are still
        // running when the tests broadcast.
        server.chunkDelayMs = 100;
        network(TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // Empties Aria's shared task queue so tasks started here don't carry into the next test.
        DownloadTaskQueue.getInstance().clear();
        server.close();
    }

    private DownloadEntity start(String name, String url) {
        DKDownloadPlatform.getInstance(app()).startDownload(app(), "com.game." + name,
                new File(app().getFilesDir(), name).getPath(), "", "1", name, url, "1", "", "");
        return Aria.download(app()).getEntity("com.game." + name);
    }

    private DownloadEntity start(String name) {
        return start(name, server.put(name, new byte[100000]));
    }

    private DownloadEntity stopByHand(DownloadEntity e) {
        // manualPause is set before stopping, which is how these tests tell hand-stopped tasks
        // from tasks the SDK stops on its own.
        e.setManualPause(true);
        DKDownloadPlatform.getInstance(app()).stopDownload(app(), e);
        return e;
    }

    private static void send(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sendNetwork(int type) {
        network(type);
        send(new Intent(CONNECTIVITY_ACTION));
    }

    /**
     * A state passes when its decimal text occurs in states, so "12" accepts 1, 2 or 12, and "6"
     * accepts only 6.
     */
    private static void assertStates(String states, DownloadEntity... entities) {
        for (DownloadEntity e : entities) {
            assertTrue(e.getPackageName() + " " + e.getState(), states.contains("" + e.getState()));
        }
    }

    @Test
    public void mobileStopsTasksAndResumeRestartsAutoStopped() {
        DownloadEntity a = start("a"), b = start("b"), c = start("c"), d = stopByHand(start("d"));
        // Only the third of the three tasks started so far is checked at this point, and it is
        // expected at state 1.
        assertStates("1", c);
        sendNetwork(TYPE_MOBILE);
        assertStates("6", a, b, c, d);
        assertTrue(NetworkReceiver.confirmDialog.isShowing());
        // After the right button is clicked, the auto-stopped a, b and c are expected at 1 or 2,
        // while d, stopped by hand, stays at 6.
        NetworkReceiver.confirmDialog.findViewById(R.id.dialog_button_right).performClick();
        assertFalse(NetworkReceiver.confirmDialog.isShowing());
        assertStates("12", a, b, c);
        assertStates("6", d);
    }

    @Test
    public void homeKeyClosesNetworkDialog() {
        start("a");
        sendNetwork(TYPE_MOBILE);
        assertTrue(NetworkReceiver.confirmDialog.isShowing());
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        assertFalse(NetworkReceiver.confirmDialog.isShowing());
    }

    @Test
    public void wifiRestartsStoppedAndFailedTasks() {
        // Appending "x" makes f request /fx, which nothing serves yet, so it gets a 404 and ends
        // at state 7. Task a is stopped without manualPause.
        DownloadEntity f = start("f", server.put("f", new byte[1]) + "x"), a = start("a");
        idleUntil(() -> f.getState() == 7);
        DKDownloadPlatform.getInstance(app()).stopDownload(app(), a);
        DownloadEntity d = stopByHand(start("d"));
        // /fx is served only now, so f's restart after the Wi-Fi broadcast can succeed.
        server.put("fx", new byte[100000]);
        sendNetwork(TYPE_WIFI);
        assertStates("12", a, f);
        assertStates("6", d);
    }

    @Test
    public void packageAddedAndRemovedSetState() throws Exception {
        server.chunkDelayMs = 0;
        DownloadEntity e = start("e.apk", server.put("e.apk", apk("com.game.e.apk", 1)));
        idleUntil(() -> e.getState() == 3);
        install(e.getPackageName(), 1, e.getDownloadPath());
        // Robolectric drops the manifest's <data android:scheme="package"/>
        for (ShadowApplication.Wrapper w : shadowOf((Application) app()).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof InstallReceiver) {
                w.getIntentFilter().addDataScheme("package");
            }
        }
        Uri pkg = Uri.parse("package:com.game.e.apk");
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, pkg));
        // The added broadcast is expected to set state 5, show a toast and post a notification;
        // the loop ORs over every posted notification in case there are others.
        assertEquals(5, e.getState());
        assertEquals("安装成功", ShadowToast.getTextOfLatestToast());
        boolean shown = false;
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            shown |= n.extras.getString(Notification.EXTRA_TEXT).equals("e安装完成，点击打开");
        }
        assertTrue(shown);
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, pkg));
        // A removal while the APK file still exists sets the entity back to 3; once the file is
        // deleted, the next removal gives -1.
        assertEquals(3, e.getState());
        assertTrue(new File(e.getDownloadPath()).delete());
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, pkg));
        assertEquals(-1, e.getState());
    }
}
