package com.pelvanor.tempest.client.control;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enables the control link: a small HTTP endpoint inside the running client that lets
 * an external agent drive the player.
 *
 * <h3>Use</h3>
 * <pre>
 *   java -Dpelvanor.control=25930 -jar fabric-loader.jar   # client opens the socket
 * </pre>
 * (or the {@code PELVANOR_CONTROL} environment variable; {@code true}/{@code on} use port
 * 25930). The port is loopback-only and every request needs the per-session token from
 * {@code config/pelvanor_tempest-control.token}.
 *
 * <p>When {@code pelvanor.control} is not set the link stays off and nothing is started.
 */
public final class ControlLink {

    static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/control");

    /** Default port (25565-25700 are refused). */
    public static final int DEFAULT_PORT = 25930;

    /** Header a request must carry with the session token. */
    public static final String HEADER = "X-Pelvanor-Token";

    /** Where the per-session token file is written, under the game's config directory. */
    public static final String TOKEN_FILE = "pelvanor_tempest-control.token";

    private static ControlServer server;
    private static String token;
    private static int port;
    private static boolean hooked;

    private ControlLink() {
    }

    /** Called once from client init: opens the link if {@code pelvanor.control} asks for it. */
    public static void register() {
        // The system property wins. The environment variable is read only when the property is
        // absent or blank.
        String value = System.getProperty("pelvanor.control");
        if (value == null || value.isBlank()) {
            value = System.getenv("PELVANOR_CONTROL");
        }
        if (value == null || value.isBlank()) {
            return;
        }
        value = value.trim();
        // "false", "off" and "0" turn the link off. "true" and "on" mean the default port.
        // Anything else must parse as an integer port.
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("off") || value.equals("0")) {
            return;
        }
        int portNum = DEFAULT_PORT;
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("on")) {
            try {
                portNum = Integer.parseInt(value);
            } catch (NumberFormatException bad) {
                LOG.warn("[control] pelvanor.control='{}' is not a port: the control link stays off", value);
                return;
            }
        }
        try {
            // Range checks happen in start(), so a value like "80" or "25600" ends up as a logged
            // warning here instead of failing client init.
            start(portNum);
        } catch (IOException | RuntimeException e) {
            // Client boot must not die over a debug endpoint.
            LOG.warn("[control] the control link could not start on port {}: {}", portNum, e.getMessage());
        }
    }

    /**
     * Starts the link on {@code port} and returns the session token. While it is already
     * open on the same port, the running token is returned instead.
     *
     * @throws IOException          if the port cannot be bound
     * @throws IllegalArgumentException for a port outside the allowed ranges
     * @throws IllegalStateException if it is already open on a different port
     */
    public static synchronized String start(int port) throws IOException {
        // Starting twice on the same port returns the same token. Moving to a different port needs
        // stop() first.
        if (server != null) {
            if (port == ControlLink.port) {
                return token;
            }
            throw new IllegalStateException("the control link is already open on port " + ControlLink.port);
        }
        // Allowed ports are 1024-65535 minus 25565-25700, all bounds inclusive.
        if (port < 1024 || port > 65535 || (port >= 25565 && port <= 25700)) {
            throw new IllegalArgumentException("port " + port + " is not allowed (use 1024-65535, never 25565-25700)");
        }
        // 24 random bytes give a 48-character lowercase hex token, new for every start.
        byte[] raw = new byte[24];
        new SecureRandom().nextBytes(raw);
        String t = HexFormat.of().formatHex(raw);

        Path file = FabricLoader.getInstance().getConfigDir().resolve(TOKEN_FILE);
        Files.createDirectories(file.getParent());
        // This replaces any earlier token file, so a reader after start sees the current session's
        // token.
        Files.writeString(file, t + "\n", StandardCharsets.UTF_8);

        // Events are wired before the server accepts requests, so the first call already has its
        // tick and frame hooks.
        hook();
        server = new ControlServer(port, t);
        token = t;
        ControlLink.port = port;
        LOG.info("[control] control link open on 127.0.0.1:{} (token in config/{})", port, TOKEN_FILE);
        return t;
    }

    /** Closes the socket and stops the driver on the client thread. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        // The port field is kept, so port() still reports the last port after stop().
        server.stop();
        server = null;
        token = null;
        // stopAll is queued onto the client thread, not run on the caller's thread.
        Minecraft.getInstance().execute(ControlDriver::stopAll);
    }

    public static synchronized boolean running() {
        return server != null;
    }

    public static synchronized int port() {
        return port;
    }

    public static synchronized String token() {
        return token;
    }

    /** Wires the client events the driver needs. Once, on the first start. */
    private static void hook() {
        // hooked is never reset, so a stop/start cycle does not register the handlers a second
        // time.
        if (hooked) {
            return;
        }
        hooked = true;
        // The client tick drives the control loop; the frame hook runs after the world render.
        ClientTickEvents.START_CLIENT_TICK.register(ControlDriver::startTick);
        LevelRenderEvents.END_MAIN.register((LevelRenderContext ctx) -> ControlDriver.frame());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ControlDriver.stopAll());
        // Keep the game running when the window loses focus.
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().options.pauseOnLostFocus = false);
    }
}
