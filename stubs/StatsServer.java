/*
 * Stand-in for the stats server behind http://stats.example/bilog, which these machines lack.
 * Start it with `java stubs/StatsServer.java [port]` (port 80 by default, as the SDK's URL has it);
 * runs reach it through the hosts file stubs/hosts. It answers each POST to /bilog with 200 and
 * prints one line per event: its action and its data, URL-decoded, Base64-decoded and read as JSON.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StatsServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bilog", exchange -> {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            String action = "";
            String data = "";
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (key.equals("action")) {
                    action = value;
                } else if (key.equals("data")) {
                    data = new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
                }
            }
            System.out.println(action + " " + data);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("stats server on 127.0.0.1:" + port + "/bilog");
    }
}
