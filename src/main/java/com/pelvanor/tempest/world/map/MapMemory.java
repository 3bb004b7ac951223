package com.pelvanor.tempest.world.map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.PelvanorTempest;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The small memory behind the map screen's marks: waypoints the player has set, and the spot
 * where they last died. Both are one small record per player, saved with the world.
 *
 * <p>The death mark is overwritten by the next death and never cleared.
 */
public final class MapMemory extends SavedData {

    /** The most waypoints one player may keep. */
    public static final int MAX_WAYPOINTS = 32;

    /**
     * One marked spot: a waypoint or a death.
     *
     * @param name the label the player gave it, or blank for one they never named
     */
    public record Mark(
            String name,
            String dimension,
            int x,
            int y,
            int z) {

        /**
         * The saved form. Every field is required, and an unnamed mark is stored with an empty
         * name rather than left out.
         */
        static final Codec<Mark> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(Mark::name),
                Codec.STRING.fieldOf("dimension").forGetter(Mark::dimension),
                Codec.INT.fieldOf("x").forGetter(Mark::x),
                Codec.INT.fieldOf("y").forGetter(Mark::y),
                Codec.INT.fieldOf("z").forGetter(Mark::z)
        ).apply(i, Mark::new));

        /**
         * The wire form for the screen. VAR_INT keeps small coordinates short, but a negative one
         * always takes five bytes.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Mark> STREAM = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Mark::name,
                ByteBufCodecs.STRING_UTF8, Mark::dimension,
                ByteBufCodecs.VAR_INT, Mark::x,
                ByteBufCodecs.VAR_INT, Mark::y,
                ByteBufCodecs.VAR_INT, Mark::z,
                Mark::new
        );
    }

    /** One player's marks. */
    static final class PlayerMap {
        /**
         * A mutable list because the receiver adds and removes in place. The index in a drop
         * request is a position in this list.
         */
        final java.util.List<Mark> waypoints = new java.util.ArrayList<>();
        java.util.Optional<Mark> death = java.util.Optional.empty();

        /**
         * A missing "waypoints" field loads as no waypoints, and "death" is written only when it
         * is present.
         */
        static final Codec<PlayerMap> CODEC = RecordCodecBuilder.create(i -> i.group(
                Mark.CODEC.listOf().optionalFieldOf("waypoints", java.util.List.of())
                        .forGetter(p -> p.waypoints),
                Mark.CODEC.optionalFieldOf("death").forGetter(p -> p.death)
        ).apply(i, (wp, d) -> {
            // The decoded list is copied into the entry's own list, so the entry can be edited
            // afterwards whatever kind of list the codec returned.
            PlayerMap p = new PlayerMap();
            p.waypoints.addAll(wp);
            p.death = d;
            return p;
        }));
    }

    /**
     * Keys are written as UUID strings because the saved map takes string keys. They are parsed
     * back to UUIDs on load.
     */
    static final Codec<MapMemory> CODEC = Codec.unboundedMap(Codec.STRING, PlayerMap.CODEC)
            .xmap(m -> {
                java.util.Map<UUID, PlayerMap> out = new java.util.HashMap<>();
                m.forEach((k, v) -> {
                    try {
                        out.put(UUID.fromString(k), v);
                    } catch (IllegalArgumentException e) {
                        // An entry whose key isn't a UUID is skipped; the others still load.
                    }
                });
                // A skipped entry is gone for good once the memory is next saved.
                return new MapMemory(out);
            }, mem -> {
                java.util.Map<String, PlayerMap> out = new java.util.HashMap<>();
                mem.players.forEach((k, v) -> out.put(k.toString(), v));
                return out;
            });

    /**
     * When the save holds none yet, an empty memory is made with the no-argument constructor.
     */
    static final SavedDataType<MapMemory> TYPE = new SavedDataType<>(
            PelvanorTempest.id("map_memory"),
            MapMemory::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Map<UUID, PlayerMap> players;

    public MapMemory() {
        this(new HashMap<>());
    }

    private MapMemory(Map<UUID, PlayerMap> players) {
        this.players = players;
    }

    /** The one memory of this save, attached to the overworld. */
    public static MapMemory of(MinecraftServer server) {
        // This is always the overworld's storage, so a player's marks are the same whichever
        // dimension they are in.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** One player's entry, made on the spot. Mutate it and call {@link #setDirty()}. */
    PlayerMap player(UUID id) {
        // Even a plain read adds an empty entry here, and it does not mark the memory dirty.
        return this.players.computeIfAbsent(id, k -> new PlayerMap());
    }

    /* ----- networking --------------------------------------------------------------- */

    /** The server's answer: every waypoint, and where they died if they did. */
    public record MarksS2C(java.util.List<Mark> waypoints, java.util.Optional<Mark> death)
            implements CustomPacketPayload {
        public static final Type<MarksS2C> TYPE = new Type<>(PelvanorTempest.id("map_marks"));
        /**
         * The waypoint list is capped at MAX_WAYPOINTS on the wire. This is the same limit the
         * receiver keeps when adding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MarksS2C> CODEC = StreamCodec.composite(
                Mark.STREAM.apply(ByteBufCodecs.list(MAX_WAYPOINTS)), MarksS2C::waypoints,
                ByteBufCodecs.optional(Mark.STREAM), MarksS2C::death,
                MarksS2C::new
        );

        @Override
        public Type<MarksS2C> type() {
            return TYPE;
        }
    }

    /**
     * A request to change the waypoints: a negative {@code index} sets one at the given
     * coordinates, any other drops the one at {@code index}.
     */
    public record WaypointC2S(int index, String name, int x, int y, int z) implements CustomPacketPayload {
        public static final Type<WaypointC2S> TYPE = new Type<>(PelvanorTempest.id("map_waypoint"));
        /**
         * A name longer than 48 characters fails to decode. No dimension is sent; the server uses
         * the player's current one.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WaypointC2S> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, WaypointC2S::index,
                ByteBufCodecs.stringUtf8(48), WaypointC2S::name,
                ByteBufCodecs.VAR_INT, WaypointC2S::x,
                ByteBufCodecs.VAR_INT, WaypointC2S::y,
                ByteBufCodecs.VAR_INT, WaypointC2S::z,
                WaypointC2S::new
        );

        @Override
        public Type<WaypointC2S> type() {
            return TYPE;
        }
    }

    /**
     * Register the payloads on the sides that carry them and the waypoint receiver, and send a
     * player's marks on join, dimension change, respawn and death.
     */
    public static void register() {
        // Each payload is registered only for the direction it travels in.
        PayloadTypeRegistry.clientboundPlay().register(MarksS2C.TYPE, MarksS2C.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(WaypointC2S.TYPE, WaypointC2S.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(WaypointC2S.TYPE,
                (msg, ctx) -> waypoint(ctx.player(), msg));

        // Sent on join...
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sendMarks(handler.player));
        // ... and again when the player changes dimension or respawns; a death sends them below.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, from, to) -> sendMarks(player));
        ServerPlayerEvents.AFTER_RESPAWN.register((old, now, alive) -> sendMarks(now));

        // Only players get a death mark; any other death returns at once.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity instanceof ServerPlayer p)) {
                return;
            }
            MapMemory memory = MapMemory.of(p.level().getServer());
            PlayerMap mine = memory.player(p.getUUID());
            // Overwritten, not kept: only the latest death is marked.
            mine.death = Optional.of(new Mark(
                    "",
                    dim(p),
                    p.getBlockX(), p.getBlockY(), p.getBlockZ()
            ));
            memory.setDirty();
            // Sent now so the mark shows before the respawn, which sends the marks again.
            sendMarks(p);
        });
    }

    static String dim(ServerPlayer p) {
        return p.level().dimension().identifier().toString();
    }

    static void sendMarks(ServerPlayer p) {
        PlayerMap pm = MapMemory.of(p.level().getServer()).player(p.getUUID());
        // A snapshot, so later edits to the live list can't change a payload that is still waiting
        // to be sent.
        ServerPlayNetworking.send(p, new MarksS2C(java.util.List.copyOf(pm.waypoints), pm.death));
    }

    private static void waypoint(ServerPlayer p, WaypointC2S msg) {
        MapMemory memory = MapMemory.of(p.level().getServer());
        PlayerMap mine = memory.player(p.getUUID());
        if (msg.index() < 0) {
            // Set one at the sent coordinates, unless the list is already full.
            if (mine.waypoints.size() >= MAX_WAYPOINTS) {
                return;
            }
            // Surrounding whitespace is stripped, so "  Home " becomes "Home". An all-blank name
            // is stored as "".
            String name = msg.name().isBlank()
                    ? ""
                    : msg.name().strip();
            mine.waypoints.add(new Mark(name, dim(p), msg.x(), msg.y(), msg.z()));
        } else {
            // An index out of range is ignored.
            if (msg.index() >= mine.waypoints.size()) {
                return;
            }
            // Removing shifts every later waypoint down by one. The client must index against the
            // list it gets back after each change.
            mine.waypoints.remove(msg.index());
        }
        // Reached only when something changed. A rejected request neither marks the memory dirty
        // nor gets a reply.
        memory.setDirty();
        sendMarks(p);
    }

    /* ----- reading their marks ------------------------------------------------------ */

    /** Their waypoints, as an immutable copy. */
    public static java.util.List<Mark> waypoints(ServerPlayer p) {
        return java.util.List.copyOf(MapMemory.of(p.level().getServer()).player(p.getUUID()).waypoints);
    }

    /** Where they last died, if they ever did. */
    public static java.util.Optional<Mark> death(ServerPlayer p) {
        // This is the Optional the memory holds. A later death replaces it instead of changing it.
        return MapMemory.of(p.level().getServer()).player(p.getUUID()).death;
    }
}
