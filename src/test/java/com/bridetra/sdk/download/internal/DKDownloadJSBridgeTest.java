/*
 * Tests DKDownloadJSBridge with a main-looper Handler that records each message as "what:obj", so
 * each bridge call can be checked by its message code and argument. getAppState is checked against
 * an installed package and against download entities saved to Aria's records, each pointing at an
 * APK file.
 */
package com.bridetra.sdk.download.internal;

import static com.bridetra.sdk.download.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DKDownloadJSBridgeTest {
    private final List<String> got = new ArrayList<String>();
    private DKDownloadJSBridge bridge;

    @Before
    public void setUp() {
        reset();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what + ":" + msg.obj);
            }
        };
        bridge = new DKDownloadJSBridge(handler, Robolectric.buildActivity(Activity.class).setup().get(),
                new HashMap<String, DKDownloadJSBridge.CallBackBean>());
    }

    @Test
    public void actionsReachTheHandlerWithTheirCodes() {
        // Messages reach the handler only once the main looper idles. The expected list fixes both
        // the code each call posts (download 1, pause 2, continue 5, install 3, launch 4) and
        // their order.
        bridge.downloadApp("{a}");
        bridge.pauseDownloadApp("{b}");
        bridge.continueDownloadApp("{c}");
        bridge.installApp("{d}");
        bridge.launchApp("{e}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1:{a}", "2:{b}", "5:{c}", "3:{d}", "4:{e}"), got);
    }

    @Test
    public void appStateFromInstalledPackageAndStoredTask() throws Exception {
        // The installed version is 9: asking for "10" gives 4, while "9", "8" and null all give 5.
        install("com.game.inst", 9, "/none.apk");
        assertEquals(4, bridge.getAppState("com.game.inst", "10"));
        assertEquals(5, bridge.getAppState("com.game.inst", "9"));
        assertEquals(5, bridge.getAppState("com.game.inst", "8"));
        assertEquals(5, bridge.getAppState("com.game.inst", null));
        File valid = new File(app().getFilesDir(), "v.apk");
        Files.write(valid.toPath(), apk("com.game.v", 2));
        File bad = new File(app().getFilesDir(), "bad.apk");
        Files.write(bad.toPath(), "not an apk".getBytes());
        // Both stored entities record version 2, but only the first points at a real APK of its
        // package; the second points at plain text.
        store("com.game.v", valid);
        store("com.game.bad", bad);
        assertEquals(3, bridge.getAppState("com.game.v", "2"));
        assertEquals(-1, bridge.getAppState("com.game.v", "3"));
        // A stored file that cannot be parsed gives 7, and a package that is neither installed nor
        // stored gives 0.
        assertEquals(7, bridge.getAppState("com.game.bad", "2"));
        assertEquals(0, bridge.getAppState("com.game.none", "2"));
    }

    private static void store(String pkg, File file) {
        // Called before the entity is saved; its return value is not used.
        Aria.download(app());
        DownloadEntity e = new DownloadEntity();
        // The URL is built from the package name, so each stored entity gets its own URL.
        e.setDownloadUrl("http://127.0.0.1/" + pkg);
        e.setPackageName(pkg);
        e.setDownloadPath(file.getPath());
        e.setVersionCode("2");
        e.setState(3);
        e.update();
    }
}
