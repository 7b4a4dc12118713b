package com.velnenor.helpapp7;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The backend for the tests: stubs/backend served on the port the app's URL strings name, where
 * a test may answer a path with its own content instead.
 */
public class BackendServer implements AutoCloseable {

    private static final Path ROOT = Paths.get(System.getProperty("backend.dir", "stubs/backend"));

    private final HttpServer mServer;

    private final Map<String, String> mOverrides = Collections.synchronizedMap(new HashMap<>());

    public BackendServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = ROOT.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : ""));
            String body = mOverrides.containsKey(path) ? mOverrides.get(path)
                    : Files.isRegularFile(file) ? Files.readString(file) : null;
            answer(exchange, body);
        });
        mServer.start();
    }

    /** The backend stand-in's own content at the path. */
    public static String content(String path) throws IOException {
        return Files.readString(ROOT.resolve(path));
    }

    /** Answers the path with the body, or with 404 for a null body. */
    public BackendServer override(String path, String body) {
        mOverrides.put(path, body);
        return this;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        boolean found = body != null;
        byte[] bytes = found ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(found ? 200 : 404, head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
