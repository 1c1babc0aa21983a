/*
 * Serves canned HTTP answers from a map on loopback port 8765 with the JDK's HttpServer. It counts
 * every request by path and answers 404 to paths that have no entry. The constructor seeds the
 * answers and binds the fixed port, so only one instance can run at a time, and each must be
 * closed before the next starts.
 */
package com.melrilia.anittaapps.apv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server on this machine that the shipped track lists name (127.0.0.1:8765): an M3U
 * playlist, a remote track, a live stream and its SHOUTcast status page. Tests may change what
 * a path answers.
 */
final class LocalServer implements AutoCloseable {
    static final int PORT = 8765;
    static final String BASE = "http://127.0.0.1:" + PORT;

    static final class Answer {
        final int code;
        final String type;
        final byte[] body;

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Concurrent maps, because the server's threads read answers and count hits while a test may
     * replace answers.
     */
    final Map<String, Answer> answers = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final HttpServer server;

    private LocalServer() throws IOException {
        byte[] track = readResource("/chime.ogg");
        answer("/playlists/radio.m3u", "audio/x-mpegurl",
            "#EXTM3U\n#EXTINF:-1,Local Radio\n" + BASE + "/stream\n#EXTINF:2,Evening Tune\n/audio/evening.ogg\n");
        // Both audio paths send the bytes of the chime.ogg asset.
        answers.put("/audio/evening.ogg", new Answer(200, "audio/ogg", track));
        answers.put("/stream", new Answer(200, "audio/ogg", track));
        answer("/7.html", "text/html", "<html><body>3,1,5,100,2,128,Evening News</body></html>");

        // A backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths that end up with a 404 are counted too.
            hits.merge(path, 1, Integer::sum);
            Answer answer = answers.get(path);
            if (answer == null) {
                answer = new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            // The length sent is the exact body size, which the bytes written below match.
            exchange.sendResponseHeaders(answer.code, answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        });
        server.start();
    }

    static LocalServer start() throws IOException {
        return new LocalServer();
    }

    void answer(String path, String type, String body) {
        answers.put(path, new Answer(200, type, body.getBytes(StandardCharsets.UTF_8)));
    }

    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    static byte[] readResource(String name) throws IOException {
        // The path is relative to the working directory, so these tests must run from the module
        // root.
        return Files.readAllBytes(Paths.get("src/main/assets" + name));
    }
}
