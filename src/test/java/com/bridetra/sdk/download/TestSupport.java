/*
 * Helpers shared by the SDK's Robolectric tests. reset clears static SDK state before a test,
 * network and install set what the shadowed ConnectivityManager and PackageManager report, apk
 * builds real package archives, and FileServer hands out URLs for downloads to fetch. Downloads
 * run on worker and server threads while their callbacks queue on the main looper, and the main
 * looper only runs when a test idles it. So tests call idleUntil to run the looper and poll for a
 * condition instead of sleeping a fixed time.
 */
package com.bridetra.sdk.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.arialyy.aria.util.CheckUtil;
import com.bridetra.sdk.download.receiver.NetworkReceiver;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Shared test fixtures: a local HTTP file server, APKs built by aapt, network and package setup. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the SDK's process-wide state between tests. */
    public static void reset() {
        // All three are static, so without nulling them a platform instance, dialog or flag left
        // by the previous test method would still be seen by the next one.
        DKDownloadPlatform.instance = null;
        NetworkReceiver.confirmDialog = null;
        NetworkReceiver.flag = false;
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    public static void idleUntil(BooleanSupplier condition) {
        // The limit is fifteen seconds of wall time. The condition is checked after every idle, so
        // a condition that already holds returns after one idle and no sleep.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs whatever other threads have posted to the main looper so far; without it the
            // callbacks the condition depends on would stay queued and the loop would time out.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // The 20 ms pause lets download and server threads make progress between idles, and an
            // interrupt fails the test instead of being ignored.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all. Any other value, such as TYPE_WIFI or
        // TYPE_MOBILE, becomes a connected, available NetworkInfo of that type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Installs a package with a launcher activity and the given source APK. */
    public static void install(String packageName, int versionCode, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = "1." + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(app().getPackageManager()).installPackage(info);
        // Registering MainActivity under a MAIN/LAUNCHER/DEFAULT filter lets a launch intent for
        // the package resolve, and sourceDir makes the installed APK the given file.
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** An APK of the package and version, packed by Debian's aapt from a bare manifest. */
    public static byte[] apk(String packageName, int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\""
                + " android:versionName=\"1." + versionCode + "\"><application/></manifest>").getBytes("UTF-8"));
        File apk = new File(dir, "app.apk");
        // aapt packs the manifest against the framework resources at that fixed path, so both must
        // exist on the test machine; inheritIO sends aapt's messages to the test output.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        // A non-zero exit becomes an IOException, so the calling test fails in setup instead of
        // reading a missing or partial file.
        if (p.waitFor() != 0) {
            throw new IOException("aapt failed");
        }
        return Files.readAllBytes(apk.toPath());
    }

    public static String md5(File file) {
        return CheckUtil.getMD5(file.getPath());
    }

    /**
     * Serves files on 127.0.0.1 with Range support; a delay per 1 KB chunk keeps a download
     * running long enough to stop it.
     */
    public static class FileServer implements AutoCloseable {
        private final HttpServer server;
        private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
        /**
         * Holds the Range header of every request in arrival order, 404s included; a request
         * without one is stored as the text "null".
         */
        public final List<String> ranges = new CopyOnWriteArrayList<String>();
        /**
         * Handler threads read this once per chunk, so a test can change it while a transfer runs;
         * 0 means no delay.
         */
        public volatile int chunkDelayMs;

        public FileServer() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] data = files.get(exchange.getRequestURI().getPath());
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                if (data == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                int from = 0;
                if (range != null) {
                    // Only the start offset is used: "bytes=2048-" gives 2048, and the body always
                    // runs to the end of the file.
                    from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                    exchange.getResponseHeaders().add("Content-Range",
                            "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                }
                // For a 100000-byte file requested from 2048, this sends 206 with length 97952 and
                // Content-Range bytes 2048-99999/100000. Without a Range header it sends 200 and
                // the full length.
                exchange.sendResponseHeaders(range != null ? 206 : 200, data.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Writing 1 KB at a time with a flush after each chunk lets the sleep below
                    // spread a transfer over time; a 100000-byte file is 98 chunks.
                    for (int i = from; i < data.length; i += 1024) {
                        out.write(data, i, Math.min(1024, data.length - i));
                        out.flush();
                        if (chunkDelayMs > 0) {
                            Thread.sleep(chunkDelayMs);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the client stopped reading
                }
                exchange.close();
            });
            // A cached pool gives each request its own thread, so several slow downloads proceed
            // together instead of queuing behind one another.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        /**
         * Keys the file by its request path, "/" + name, which is what the handler looks up; the
         * returned URL carries the port the server actually bound.
         */
        public String put(String name, byte[] data) {
            files.put("/" + name, data);
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
