/*
 * Stand-in for the update server (updates.example) and the heartbeat service
 * (heartbeat-service.example), which do not exist here. One plain HTTP server on 127.0.0.1
 * answers under the base URL that the app's calc991.server setting names:
 *   GET  /calculatorblack991/latest.json             release descriptor; sha256 is the APK's own
 *   GET  /calculatorblack991/calculatorblack991.apk  the APK file
 *   POST /api/v1/heartbeat                           records the JSON ping and prints it
 * Run: java stubs/updateserver/UpdateServer.java PORT APK VERSION_CODE VERSION_NAME [SHA256]
 * (a given SHA256 is announced in place of the computed one).
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer {
    public volatile int versionCode;
    public volatile String versionName;
    /** Announced instead of the APK's digest when set. */
    public volatile String sha256Override;
    /** Bodies of the heartbeat posts, in the order they arrived. */
    public final List<String> heartbeats = new CopyOnWriteArrayList<>();
    private final byte[] apk;
    private final HttpServer http;

    public UpdateServer(int port, Path apkFile, int versionCode, String versionName) throws IOException {
        this.apk = Files.readAllBytes(apkFile);
        this.versionCode = versionCode;
        this.versionName = versionName;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/calculatorblack991/latest.json",
                ex -> reply(ex, 200, descriptor().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/calculatorblack991/calculatorblack991.apk", ex -> reply(ex, 200, apk));
        http.createContext("/api/v1/heartbeat", ex -> {
            if (!ex.getRequestMethod().equals("POST")) { reply(ex, 405, new byte[0]); return; }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            heartbeats.add(body);
            System.out.println("heartbeat " + body);
            reply(ex, 204, null);
        });
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private String descriptor() {
        String sha;
        try {
            sha = sha256Override != null ? sha256Override
                    : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return String.format("{\"versionCode\":%d,\"versionName\":\"%s\",\"size\":\"%d KB\",\"sha256\":\"%s\","
                + "\"apkUrl\":\"%scalculatorblack991/calculatorblack991.apk\",\"changelog\":\"Served by the stand-in.\"}",
                versionCode, versionName, (apk.length + 1023) / 1024, sha, baseUrl());
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Path.of(args[1]),
                Integer.parseInt(args[2]), args[3]);
        if (args.length > 4) server.sha256Override = args[4];
        System.out.println("stand-in update server at " + server.baseUrl()
                + " (start the app with -Dcalc991.server=" + server.baseUrl() + ")");
    }
}
