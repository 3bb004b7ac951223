/*
 * Tracks each online player's species, tier, gender, look, type, hair and slime state and pushes
 * it to clients as a custom payload. A joining client gets one full list built from the online
 * players. After that, every PERIOD ticks, tick rebuilds each player's Entry, compares it with the
 * copy in SENT and broadcasts only the entries that differ. SENT is cleared on server start and
 * loses a player's key on disconnect, so that player's next entry counts as changed.
 */
package com.pelvanor.tempest.species;

import com.pelvanor.tempest.SlimeForm;
import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps every client holding each online player's species, tier and look, so the tab list can
 * show them.
 */
public final class TabLooks {

    /** Ticks between checks for players whose look changed. */
    private static final int PERIOD = 10;

    private TabLooks() {
    }

    /** One player's look and form, keyed by UUID. */
    public record Entry(UUID id, String species, int tier, String gender, int look, int type, int hair,
                        boolean slime) {
        /**
         * Writes and reads the fields in the same order; a field added on one side must be added
         * at the same position on the other, or every later field is misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.of(
                (buf, e) -> {
                    buf.writeUUID(e.id);
                    buf.writeUtf(e.species);
                    buf.writeVarInt(e.tier);
                    buf.writeUtf(e.gender);
                    buf.writeVarInt(e.look);
                    buf.writeVarInt(e.type);
                    buf.writeVarInt(e.hair);
                    buf.writeBoolean(e.slime);
                },
                buf -> new Entry(buf.readUUID(), buf.readUtf(), buf.readVarInt(), buf.readUtf(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
    }

    /** One batch of entries. {@code full} marks the complete list sent on join; otherwise only changes. */
    public record SyncS2C(List<Entry> entries, boolean full) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncS2C> TYPE =
                new CustomPacketPayload.Type<>(PelvanorTempest.id("tab_looks"));
        /**
         * Encodes the length-prefixed entry list, then the full flag.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncS2C> CODEC =
                StreamCodec.composite(Entry.CODEC.apply(ByteBufCodecs.list()), SyncS2C::entries,
                        ByteBufCodecs.BOOL, SyncS2C::full, SyncS2C::new);

        @Override
        public CustomPacketPayload.Type<SyncS2C> type() {
            return TYPE;
        }
    }

    /** The last entry sent for each player, so only changes go out. */
    private static final Map<UUID, Entry> SENT = new HashMap<>();

    /** Registers the payload, the join sync and the periodic change broadcast. */
    public static void register() {
        // Registers the clientbound codec so SyncS2C can be encoded when sent.
        PayloadTypeRegistry.clientboundPlay().register(SyncS2C.TYPE, SyncS2C.CODEC);

        // SENT is static, so without this clear a later server in the same process would start
        // with the previous server's entries and skip their first broadcast.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> SENT.clear());

        // Send the joining player everyone's entry. Everyone else gets this player's entry
        // through the periodic broadcast.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Clients that did not announce this payload channel get nothing.
            if (!ServerPlayNetworking.canSend(handler.player, SyncS2C.TYPE)) {
                return;
            }
            List<Entry> all = new ArrayList<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                all.add(entryOf(player));
            }
            ServerPlayNetworking.send(handler.player, new SyncS2C(all, true));
        });

        // Dropping the key makes the player's entry count as new if they reconnect, so everyone is
        // told again.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SENT.remove(handler.player.getUUID()));

        ServerTickEvents.END_SERVER_TICK.register(TabLooks::tick);
    }

    /**
     * Missing species or gender attachments become empty strings, so the codec never gets a null
     * string.
     */
    public static Entry entryOf(ServerPlayer player) {
        String species = player.getAttached(Reincarnation.ATTACHMENT);
        String gender = player.getAttached(Reincarnation.GENDER);
        return new Entry(player.getUUID(),
                species == null ? "" : species,
                Evolution.tier(player),
                gender == null ? "" : gender,
                Reincarnation.look(player),
                Reincarnation.type(player),
                Reincarnation.hair(player),
                SlimeForm.isSlime(player));
    }

    private static void tick(MinecraftServer server) {
        // Runs every PERIOD ticks; at 20 ticks a second and PERIOD 10, that is twice a second.
        if (server.getTickCount() % PERIOD != 0) {
            return;
        }
        List<Entry> changed = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Entry now = entryOf(player);
            // Record equality compares every component. SENT.get returns null for a player not yet
            // sent, so the comparison fails and that player is included.
            if (!now.equals(SENT.get(now.id()))) {
                SENT.put(now.id(), now);
                changed.add(now);
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        // One payload holding all changes goes to each client that can receive it, including the
        // players whose entries changed.
        SyncS2C update = new SyncS2C(changed, false);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(player, SyncS2C.TYPE)) {
                ServerPlayNetworking.send(player, update);
            }
        }
    }
}
