package com.bridetra.sdk.download;

import static com.bridetra.sdk.download.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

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
        File expected = File.createTempFile("ref", ".apk");
        Files.write(expected.toPath(), apk);
        String url = server.put("one.apk", apk);
        File target = new File(app().getFilesDir(), "one.apk");
        DKDownloadPlatform.getInstance(app()).startDownload(app(), "com.game.one", target.getPath(), "", "1",
                "游戏一", url, "1", "", md5(expected));
        Application application = (Application) app();
        idleUntil(() -> {
            DownloadEntity e = Aria.download(app()).getEntity("com.game.one");
            return e != null && e.getState() == 3 && shadowOf(application).peekNextStartedActivity() != null;
        });
        Intent install = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(target.getPath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }
}
