/*
 * Tests the patch path of DKDownloadPlatform from start to finish. setUp builds version 1 and
 * version 2 APKs of one package with aapt, computes a JarDelta between them and serves it. Each
 * test then calls downloadPatch with that patch and a URL for the full version 1 APK. Results are
 * judged by the activity the SDK starts and by whether the file written at target parses as
 * version 2.
 */
package com.bridetra.sdk.download.diff;

import static com.bridetra.sdk.download.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.DKDownloadPlatform;
import com.bridetra.sdk.download.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import at.spardat.xma.xdelta.JarDelta;

@RunWith(RobolectricTestRunner.class)
public class PatchTest {
    private static final String PKG = "com.game.patch";
    private Application app;
    private File target;
    private FileServer server;
    private File old;
    private String patchUrl;

    @Before
    public void setUp() throws Exception {
        reset();
        app = (Application) app();
        target = new File(app.getFilesDir(), "new.apk");
        server = new FileServer();
        network(ConnectivityManager.TYPE_WIFI);
        old = write("v1.apk", apk(PKG, 1));
        File patch = new File(app.getCacheDir(), "p.zip");
        try (ZipFile a = new ZipFile(old); ZipFile b = new ZipFile(write("v2.apk", apk(PKG, 2)));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(patch))) {
            // computeDelta writes a patch from the v1 archive to the v2 archive, so a version 2
            // result at target can only come from combining this patch with the v1 file.
            new JarDelta().computeDelta(a, b, out);
        }
        patchUrl = server.put("p.zip", Files.readAllBytes(patch.toPath()));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void patchMergesWithInstalledApkAndInstalls() throws Exception {
        // The installed package reports version 1, and its sourceDir is that exact v1 file.
        install(PKG, 1, old.getPath());
        downloadPatch();
        assertMergedAndInstalled();
    }

    @Test
    public void patchOnMobileMergesAfterConfirm() throws Exception {
        install(PKG, 1, old.getPath());
        // The network is switched to mobile before the download starts, and the test clicks the
        // right button of the latest dialog before waiting for the result.
        network(ConnectivityManager.TYPE_MOBILE);
        downloadPatch();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_right).performClick();
        assertMergedAndInstalled();
    }

    private void assertMergedAndInstalled() {
        // Idles the main looper until some activity start is recorded; getNextStartedActivity then
        // takes that intent so it can be checked.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(target.getPath(), install.getData().getPath());
        // getPackageArchiveInfo parses the merged file, so a versionCode of 2 shows the output is
        // the v2 APK rather than a copy of v1.
        assertEquals(2, app.getPackageManager().getPackageArchiveInfo(target.getPath(), 0).versionCode);
        assertEquals(3, Aria.download(app).getEntity(PKG).getState());
    }

    @Test
    public void patchWithoutInstalledPackageFails() throws Exception {
        // Without an install() call the package manager knows no version 1 of the package. The
        // test waits for the entity to reach state 7 and then expects no activity start.
        downloadPatch();
        idleUntil(() -> {
            DownloadEntity e = Aria.download(app).getEntity(PKG);
            return e != null && e.getState() == 7;
        });
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void downloadPatch() throws Exception {
        DKDownloadPlatform.getInstance(app).downloadPatch(app, PKG, target.getPath(), "", "1", "补丁", patchUrl,
                "2", "", "", server.put("v1.apk", Files.readAllBytes(old.toPath())));
    }

    private File write(String name, byte[] data) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }
}
