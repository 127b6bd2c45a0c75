/*
 * Exercises the download flow end to end under Robolectric against a local FileServer. Each test
 * resets shared state, starts a server and defaults to a Wi-Fi network. It then checks task
 * states, dialogs, toasts, started intents, and the HTTP ranges the server saw. The helpers read
 * task state through Aria, keyed by package name.
 */
package com.bridetra.sdk.download;

import static android.os.Looper.getMainLooper;
import static com.bridetra.sdk.download.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        server = new FileServer();
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void startDownloadOnWifiChecksAndInstalls() throws Exception {
        byte[] apk = apk("com.game.one", 1);
        // The APK bytes are written to a temporary file only so that the expected md5 can be
        // computed.
        File expected = File.createTempFile("ref", ".apk");
        Files.write(expected.toPath(), apk);
        String url = server.put("one.apk", apk);
        File target = new File(app().getFilesDir(), "one.apk");
        DKDownloadPlatform.getInstance(app()).startDownload(app(), "com.game.one", target.getPath(), "", "1",
                "游戏一", url, "1", "", md5(expected));
        Application application = (Application) app();
        // Waits until the task is finished and an activity start is pending; peek leaves that
        // start in place for the getNextStartedActivity call below.
        idleUntil(() -> {
            DownloadEntity e = Aria.download(app()).getEntity("com.game.one");
            return e != null && e.getState() == 3 && shadowOf(application).peekNextStartedActivity() != null;
        });
        Intent install = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(target.getPath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void wrongMd5DownloadsOnceMoreThenFails() throws Exception {
        // The test expects this md5 not to match the served APK. The outcome should be two full
        // requests, recorded as two "null" ranges, then state 7 and no install intent.
        start("com.game.bad", server.put("bad.apk", apk("com.game.bad", 1)), "", "0123456789abcdef0123456789abcdef");
        idleUntil(() -> state("com.game.bad") == 7);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("null", "null"), server.ranges);
        assertNull(shadowOf((Application) app()).getNextStartedActivity());
    }

    @Test
    public void wrongMd5OnMobileDownloadsAgainFromTheStartAfterConfirm() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        start("com.game.bad", server.put("bad.apk", apk("com.game.bad", 1)), "", "0123456789abcdef0123456789abcdef");
        // On a mobile network a confirm dialog appears first. After the first confirm and the md5
        // mismatch, a new dialog appears, and confirming it downloads the file again from byte 0.
        Dialog first = ShadowDialog.getLatestDialog();
        click(first, "dialog_button_right");
        idleUntil(() -> ShadowDialog.getLatestDialog() != first);
        click(ShadowDialog.getLatestDialog(), "dialog_button_right");
        idleUntil(() -> state("com.game.bad") == 7);
        assertEquals(Arrays.asList("null", "null"), server.ranges);
    }

    @Test
    public void startDownloadNeedsNetworkSpaceAndMobileConfirm() throws Exception {
        String url = server.put("gate.apk", apk("com.game.gate", 1));
        // With network(-1), starting must show no dialog and create no task record.
        network(-1);
        start("com.game.gate", url, "", "");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(-2, state("com.game.gate"));
        network(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An oversized declared size with mounted storage must be refused with the low-space
        // toast.
        start("com.game.gate", url, "99999999MB", "");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("sdcard剩余空间不足"));
        network(ConnectivityManager.TYPE_MOBILE);
        start("com.game.gate", url, "", "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The left button dismisses the dialog without creating a task, while the right button
        // starts the task. The single "null" range shows that the refused attempts never reached
        // the server.
        click(dialog, "dialog_button_left");
        assertFalse(dialog.isShowing());
        assertEquals(-2, state("com.game.gate"));
        start("com.game.gate", url, "", "");
        dialog = ShadowDialog.getLatestDialog();
        click(dialog, "dialog_button_right");
        assertFalse(dialog.isShowing());
        idleUntil(() -> state("com.game.gate") == 3);
        assertEquals(Arrays.asList("null"), server.ranges);
    }

    @Test
    public void stopThenStartResumesFromBytesOnDisk() throws Exception {
        byte[] apk = apk("com.game.big", 1);
        // padded with a zip comment, still a valid APK
        int pad = 60000;
        byte[] data = Arrays.copyOf(apk, apk.length + pad);
        // The comment length is stored little-endian in the last two bytes. 60000 is 0xEA60, so
        // the bytes written are 0x60 then 0xEA, and Arrays.copyOf fills the comment with zero
        // bytes.
        data[apk.length - 2] = (byte) pad;
        data[apk.length - 1] = (byte) (pad >> 8);
        File file = new File(path("com.game.big"));
        // The 50 ms delay keeps the transfer slow enough to be stopped partway.
        server.chunkDelayMs = 50;
        start("com.game.big", server.put("big.apk", data), "", "");
        idleUntil(() -> file.length() > 4096);
        DKDownloadPlatform.getInstance(app()).stopDownload(app(), entity("com.game.big"));
        // The pause gives the download time to stop writing before the partial length is read.
        Thread.sleep(200);
        long partial = file.length();
        assertEquals(6, state("com.game.big"));
        assertTrue(partial < data.length);
        server.chunkDelayMs = 0;
        DKDownloadPlatform.getInstance(app()).startDownload(app(), entity("com.game.big"));
        idleUntil(() -> state("com.game.big") == 3);
        // The resumed request must ask for bytes from the partial length onward, and the joined
        // file must equal the padded data.
        assertEquals(Arrays.asList("null", "bytes=" + partial + "-"), server.ranges);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void startupScanToastsFinishedTasksOncePerDay() throws Exception {
        File kept = new File(path("com.game.kept"));
        Files.write(kept.toPath(), new byte[1]);
        // Four records are stored. kept is finished, has a file, and is not installed. inst is
        // finished but installed. lost is finished with no file. paused is in state 6.
        task("com.game.kept", kept.getPath(), 3);
        task("com.game.inst", path("com.game.inst"), 3);
        install("com.game.inst", 1, "/data/app/inst.apk");
        task("com.game.lost", path("com.game.lost"), 3);
        task("com.game.paused", kept.getPath(), 6);
        // AsyncTask work runs inline, so the startup scan finishes within the looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DKDownloadPlatform.getInstance(app());
        shadowOf(getMainLooper()).idle();
        // Only kept is counted, so the toast shows the label formatted with 1.
        assertEquals(app().getString(R.string.dk_dl_label_uninstall, 1), ShadowToast.getTextOfLatestToast());
        reset();
        // After reset() the platform is obtained again, and the test expects shownToastCount to be
        // 1.
        DKDownloadPlatform.getInstance(app());
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void startInstalledAppOpensOrRedownloads() throws Exception {
        install("com.game.open", 1, "/data/app/open.apk");
        // An installed package must launch its main activity.
        DKDownloadPlatform.getInstance(app()).startInstalledApp(app(), task("com.game.open", path("com.game.open"), 5));
        Intent launch = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(new ComponentName("com.game.open", "com.game.open.MainActivity"), launch.getComponent());
        DownloadEntity gone = task("com.game.gone", path("com.game.gone"), 5);
        byte[] apk = apk("com.game.gone", 1);
        // Putting content under the same name replaces the empty body that task() registered, so
        // the stored URL now serves the real APK.
        server.put("com.game.gone", apk);
        DKDownloadPlatform.getInstance(app()).startInstalledApp(app(), gone);
        // This package is not installed, so the task is downloaded again after a redownload toast.
        assertEquals(app().getString(R.string.dk_dl_label_redownload), ShadowToast.getTextOfLatestToast());
        idleUntil(() -> gone.getState() == 3);
        assertArrayEquals(apk, Files.readAllBytes(new File(gone.getDownloadPath()).toPath()));
    }

    private void start(String pkg, String url, String size, String md5) {
        DKDownloadPlatform.getInstance(app()).startDownload(app(), pkg, path(pkg), "", "1", pkg, url, "1", size, md5);
    }

    private static String path(String pkg) {
        return new File(app().getFilesDir(), pkg + ".apk").getPath();
    }

    private static DownloadEntity entity(String pkg) {
        return Aria.download(app()).getEntity(pkg);
    }

    private static int state(String pkg) {
        DownloadEntity e = entity(pkg);
        // -2 marks a package with no task record.
        return e == null ? -2 : e.getState();
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(app().getResources().getIdentifier(id, "id", app().getPackageName())).performClick();
    }

    // a task record as an earlier process would have left it
    private DownloadEntity task(String pkg, String path, int state) {
        DownloadEntity e = new DownloadEntity();
        e.setDownloadUrl(server.put(pkg, new byte[0]));
        // Registers the record with Aria under its URL, path and package; setState and update()
        // then persist the given state.
        Aria.download(app()).load(e).setDownloadPath(path).setPackageName(pkg);
        e.setState(state);
        e.update();
        return e;
    }
}
