/*
 * Checks that an Aria state broadcast with state 2 makes the SDK send a begindownload report over
 * HTTP. A local server collects the bodies posted to /bilog, and the test decodes them until one
 * names the test package. It then checks the action and the formatted package size.
 */
package com.bridetra.sdk.download.utils;

import static com.bridetra.sdk.download.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatsReportTest {

    @Test
    public void beginDownloadEventReachesStatsServer() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
        // Port 80 is fixed rather than 0, so the test depends on binding that port and only sees
        // reports sent to it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/bilog", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), "US-ASCII"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Aria.download(app());
            DownloadEntity entity = new DownloadEntity();
            entity.setPackageName("com.game.stats");
            // setFileSize is looked up with getDeclaredMethod and made accessible so the entity
            // can carry a size of 1536 bytes.
            Method setSize = DownloadEntity.class.getDeclaredMethod("setFileSize", long.class);
            setSize.setAccessible(true);
            setSize.invoke(entity, 1536L);
            // setPackage limits delivery to this application's own receivers.
            Intent intent = new Intent("com.arialyy.aria.core.download.STATE").setPackage(app().getPackageName());
            intent.putExtra("state", 2).putExtra("entity", entity);
            app().sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
            String body;
            JSONObject data;
            // Other reports may reach the server first, so bodies are polled until one names
            // com.game.stats; a 10-second gap with no body fails the test.
            do {
                body = bodies.poll(10, TimeUnit.SECONDS);
                assertNotNull("no report", body);
                // The text after "&data=" (6 characters) is URL-decoded, then MIME Base64-decoded,
                // which tolerates line breaks, and then parsed as UTF-8 JSON.
                data = new JSONObject(new String(Base64.getMimeDecoder().decode(URLDecoder.decode(
                        body.substring(body.indexOf("&data=") + 6), "UTF-8")), "UTF-8"));
            } while (!data.getString("packagename").equals("com.game.stats"));
            assertTrue(body, body.startsWith("action=begindownload&"));
            assertEquals("begindownload", data.getString("action"));
            // 1536 bytes / 1024 = 1.5, formatted as "1.5KB".
            assertEquals("1.5KB", data.getString("packagesize"));
        } finally {
            // The server is stopped in finally, so port 80 is released even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
