package com.pelvanor.tempest.client.control;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The control link's HTTP plumbing: a loopback-only listener that gates every request
 * on the session token, parses the arguments (query + JSON body) and hands them to
 * {@link ControlDriver}.
 *
 * <p>Threading: requests are handled on a small pool of daemon threads, so a slow call
 * does not block the next one.
 */
final class ControlServer {

    /** Largest body accepted (a JSON argument blob, never an upload). */
    private static final int MAX_BODY = 1 << 20;

    private final HttpServer http;
    private final ExecutorService pool;
    private final byte[] token;

    ControlServer(int port, String token) throws IOException {
        // The token is kept as UTF-8 bytes for the byte comparison in handle().
        this.token = token.getBytes(StandardCharsets.UTF_8);
        // Loopback only: the link is never reachable from the network.
        this.http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        // At most four requests run at once. Daemon threads do not keep the JVM alive on exit.
        this.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "pelvanor-control");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Stops listening and shuts the worker pool down. */
    void stop() {
        // With a zero delay, exchanges in progress are not waited for. shutdownNow then interrupts
        // the workers.
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) {
        try {
            // This checks the peer address a second time, on top of the loopback bind.
            if (!ex.getRemoteAddress().getAddress().isLoopbackAddress()) {
                send(ex, 403, ControlDriver.error("local only"));
                return;
            }
            String given = ex.getRequestHeaders().getFirst(ControlLink.HEADER);
            // MessageDigest.isEqual takes the same time wherever the bytes differ. Whitespace
            // around the header value is trimmed first.
            if (given == null || !MessageDigest.isEqual(given.trim().getBytes(StandardCharsets.UTF_8), token)) {
                send(ex, 401, ControlDriver.error("missing or wrong " + ControlLink.HEADER
                        + " (see config/" + ControlLink.TOKEN_FILE + ")"));
                return;
            }

            // Arguments: query string + JSON object body, body keys winning.
            JsonObject args = new JsonObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                // Pairs without '=' or with an empty name are skipped, and a repeated name keeps
                // its last value. Query values always become JSON strings.
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        args.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
                String body = readBody(ex.getRequestBody());
                if (body == null) {
                    send(ex, 413, ControlDriver.error("body too large"));
                    return;
                }
                if (!body.isBlank()) {
                    JsonElement parsed;
                    try {
                        parsed = JsonParser.parseString(body);
                    } catch (RuntimeException bad) {
                        send(ex, 400, ControlDriver.error("the body is not JSON: " + bad.getMessage()));
                        return;
                    }
                    if (!parsed.isJsonObject()) {
                        send(ex, 400, ControlDriver.error("the body must be a JSON object"));
                        return;
                    }
                    // Body entries overwrite query entries of the same name and keep their JSON
                    // types.
                    for (Map.Entry<String, JsonElement> e : parsed.getAsJsonObject().entrySet()) {
                        args.add(e.getKey(), e.getValue());
                    }
                }
            }

            String path = ex.getRequestURI().getPath();
            // The command is the path without its leading slash, so "/look" gives "look". Only the
            // bare "/" falls back to the "cmd" argument, and an empty command is passed on as "".
            String cmd = path.length() > 1 ? path.substring(1)
                    : args.has("cmd") ? args.get("cmd").getAsString() : "";

            // /image serves a screenshot file, not JSON.
            if (cmd.equals("image")) {
                image(ex, args);
                return;
            }

            JsonObject reply = ControlDriver.call(cmd, args);
            // Any reply without "ok": true is sent as 400.
            send(ex, reply.has("ok") && reply.get("ok").getAsBoolean() ? 200 : 400, reply);
        } catch (Throwable t) {
            // A verb must never take the endpoint down over one bad call.
            try {
                // If the headers were already sent, this send fails and the IOException is
                // dropped. The finally block still closes the exchange.
                send(ex, 500, ControlDriver.error(t.toString()));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** Serves a screenshot PNG. Only names inside the shots directory: no traversal. */
    private static void image(HttpExchange ex, JsonObject args) throws IOException {
        String name = args.has("name") ? args.get("name").getAsString() : "";
        Path dir = ControlDriver.shotDir().toAbsolutePath().normalize();
        // After resolve() and normalize(), "../x" or an absolute name yields a path outside dir,
        // which startsWith rejects.
        Path file = dir.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(dir) || !Files.isRegularFile(file)) {
            send(ex, 404, ControlDriver.error("no such screenshot: " + name));
            return;
        }
        byte[] png = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(png);
        }
    }

    /** Reads the body up to {@link #MAX_BODY}; {@code null} when it is larger. */
    private static String readBody(InputStream in) throws IOException {
        // Reading one byte past the limit tells an exactly 1 MiB body (accepted) apart from a
        // larger one (rejected) without reading the rest.
        byte[] data = in.readNBytes(MAX_BODY + 1);
        if (data.length > MAX_BODY) {
            return null;
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, JsonObject reply) throws IOException {
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }
}
