package com.pelvanor.tempest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds action-bar overlays back while a per-player window is open. While a window is open,
 * {@link #send} parks the message (last wins) instead of firing; {@link #tick(MinecraftServer)}
 * re-publishes the held message once the window closes, so a change is delayed, never lost.
 */
public final class OverlayDefer {

    private OverlayDefer() {
    }

    private record Held(long until, Component message) {
    }

    private static final Map<UUID, Long> UNTIL = new HashMap<>();
    private static final Map<UUID, Held> HELD = new HashMap<>();

    /**
     * Open a fixed-tick overlay window. Never shortens a window already held longer.
     */
    public static void defer(ServerPlayer player, int ticks) {
        long until = player.level().getGameTime() + ticks;
        // The later end always wins. For example, with a window open until 120, defer(player, 20)
        // at time 90 gives 110, so 120 stays.
        UNTIL.merge(player.getUUID(), until, Math::max);
    }

    /**
     * Fire an overlay now, or park it until the player's {@link #defer defer}red overlay window
     * closes (last text wins). Calling {@code sendOverlayMessage} directly bypasses the deferral.
     */
    public static void send(ServerPlayer player, Component message) {
        Long until = UNTIL.get(player.getUUID());
        long now = player.level().getGameTime();
        // At now == until the window already counts as closed and the message fires at once. A
        // parked message replaces any earlier one.
        if (until != null && now < until) {
            HELD.put(player.getUUID(), new Held(until, message));
        } else {
            HELD.remove(player.getUUID());
            player.sendOverlayMessage(message);
        }
    }

    /**
     * The expiry check — call once per server tick. Closes expired windows and fires any text
     * held for a player who is still online.
     */
    public static void tick(MinecraftServer server) {
        // HELD gains entries only while a window is in UNTIL, so with no windows there is nothing
        // to flush.
        if (UNTIL.isEmpty()) {
            return;
        }
        long now = server.overworld().getGameTime();
        UNTIL.entrySet().removeIf(e -> {
            if (now < e.getValue()) {
                return false;
            }
            Held held = HELD.remove(e.getKey());
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // Text held for a player who has logged out is dropped. Nothing is kept for their
            // return.
            if (held != null && player != null) {
                player.sendOverlayMessage(held.message());
            }
            return true;
        });
    }

    /** Drop all windows + parked text. */
    public static void clear() {
        UNTIL.clear();
        HELD.clear();
    }
}
