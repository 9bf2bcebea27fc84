/*
 * Serves files under stubs/server over HTTP on a free loopback port for the tests, with per-path
 * overrides in answers. Each request takes one of three paths: an override answers its body, or
 * 500 when empty; otherwise the matching file is sent, or 404 when there is none. .pak files first
 * have the sample base URL rewritten to this server's own base, so links inside the configs lead
 * back here. The constructor starts the server and sets APPHttp.URL_CONFIGS, so the app is pointed
 * here as soon as an instance exists.
 */
package com.obrevel;

import com.obrevel.runtime.APPHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The config server stand-in for tests: serves stubs/server on a free loopback port, with the
 * sample configs' base URL turned into its own, and points APPHttp.URL_CONFIGS at it. A path in
 * answers is served with that body instead (an empty one: a 500 answer).
 */
public class ConfigServer implements Closeable {
    /**
     * The base URL written inside the sample .pak files; served copies carry base() in its place.
     */
    static final String SAMPLE_BASE = "http://127.0.0.1:8765";

    /**
     * Keyed by request path, e.g. "/configs/bazi.cfg.pak"; a concurrent map because tests write it
     * on their thread while server threads read it.
     */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ConfigServer() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            int code = 200;
            if (answers.containsKey(path)) {
                String answer = answers.get(path);
                if (answer.isEmpty()) {
                    code = 500;
                } else {
                    body = answer.getBytes(StandardCharsets.UTF_8);
                }
            } else {
                // Resolved against the working directory: a request for /configs/x.pak reads
                // stubs/server/configs/x.pak.
                File file = new File("stubs/server" + path);
                if (!file.isFile()) {
                    code = 404;
                } else {
                    body = Files.readAllBytes(file.toPath());
                    // Only .pak bodies are rewritten; every other file is sent byte for byte.
                    if (path.endsWith(".pak")) {
                        body = new String(body, StandardCharsets.UTF_8).replace(SAMPLE_BASE, base()).getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
            // A length of -1 sends no body, used for the 404 and 500 answers.
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Set after start so the URL carries the port the server actually bound.
        APPHttp.URL_CONFIGS = base() + "/configs";
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
