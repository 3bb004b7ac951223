package com.pelvanor.tempest.world.gen.caverns;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tells a player when they enter or leave a lair in the overworld.
 *
 * <p>Cost: one {@link Caverns#lairAt} per player every 10 ticks, and packets only on an actual
 * enter/leave transition.
 */
public final class LairPresence {
    private LairPresence() {}

    /** {@code kind} = {@code LairKind.ordinal()}, or -1 once outside. */
    public record InLairS2C(int kind) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<InLairS2C> TYPE =
                new CustomPacketPayload.Type<>(PelvanorTempest.id("in_lair"));
        public static final StreamCodec<RegistryFriendlyByteBuf, InLairS2C> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, InLairS2C::kind, InLairS2C::new);

        @Override
        public Type<InLairS2C> type() {
            return TYPE;
        }
    }

    /** Each player's last reported state; a missing entry counts as -1 (not in a lair). */
    private static final Map<UUID, Integer> LAST = new ConcurrentHashMap<>();

    static void register() {
        PayloadTypeRegistry.clientboundPlay().register(InLairS2C.TYPE, InLairS2C.CODEC);
        // After a reconnect the comparison starts again from -1, so a player who joins outside a
        // lair gets no packet.
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> LAST.remove(h.getPlayer().getUUID()));
        // entries must not outlive the world they described
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LAST.clear());
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs only on every 10th tick, so enter and leave are noticed up to 10 ticks late.
            if (server.getTickCount() % 10 != 0) return;
            ServerLevel level = server.overworld();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                int kind = -1;
                // Players outside the overworld count as -1, so leaving the dimension from inside
                // a lair sends a leave packet.
                if (p.level() == level) {
                    // The test uses the block containing the eyes, not the feet.
                    Optional<Lair> l = Caverns.lairAt(level, BlockPos.containing(p.getEyePosition()));
                    if (l.isPresent()) kind = l.get().kind().ordinal();
                }
                // The state is stored even when the packet cannot be sent. A client that could not
                // receive it gets the change only on the next transition.
                Integer was = LAST.put(p.getUUID(), kind);
                if ((was == null ? -1 : was) != kind && ServerPlayNetworking.canSend(p, InLairS2C.TYPE))
                    ServerPlayNetworking.send(p, new InLairS2C(kind));
            }
        });
    }
}
