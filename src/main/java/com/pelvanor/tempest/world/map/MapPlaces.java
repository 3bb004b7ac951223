package com.pelvanor.tempest.world.map;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.gen.CanonContinent;
import com.pelvanor.tempest.world.gen.caverns.Caverns;
import com.pelvanor.tempest.world.gen.caverns.Lair;
import com.pelvanor.tempest.world.realm.daemon.HellGates;
import com.pelvanor.tempest.world.start.StartPoints;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * The things on the map that have a name and a place — the fixed places, the Hell Gates, the lairs
 * near the player and the nearest goblin village — sent to the screen on request.
 *
 * <p>Only a kind, a name and a position travel; everything else about a place stays on the server.
 */
public final class MapPlaces {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How close to the player, in blocks, a lair must be to be sent. */
    public static final int LAIR_RADIUS = 3_000;

    /** The goblin village structure. */
    private static final ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> GOBLIN_VILLAGE =
            ResourceKey.create(Registries.STRUCTURE, PelvanorTempest.id("goblin_village"));

    /** How far the goblin village search reaches; what it finds is remembered per region. */
    static final int VILLAGE_SEARCH = 64;

    /** One request per player per this many milliseconds. */
    private static final long MIN_GAP_MS = 2_000;

    /**
     * When each player was last answered. Entries stay until the server stops.
     */
    private static final java.util.Map<java.util.UUID, Long> LAST = new java.util.concurrent.ConcurrentHashMap<>();

    /** The village, by the 1024-block region it was asked from — absent means "not searched yet". */
    private static final java.util.Map<Long, java.util.Optional<BlockPos>> VILLAGES =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The fixed places, parsed once from {@code data/pelvanor_tempest/map/places.json}.
     *
     * <p>Volatile rather than final because it is filled lazily and two players may ask at once; the
     * value is replaced whole and is immutable, so a reader sees either nothing or all of it.
     */
    private static volatile List<Place> fixed;

    private MapPlaces() {
    }

    /**
     * One place on the map. {@code name} is a translation key, resolved on the client, and
     * {@code arg} is a second key or empty.
     */
    public record Place(String kind, String name, String arg, int x, int z) {

        /**
         * arg is always written, as an empty string when there is none.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Place> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Place::kind,
                ByteBufCodecs.STRING_UTF8, Place::name,
                ByteBufCodecs.STRING_UTF8, Place::arg,
                ByteBufCodecs.VAR_INT, Place::x,
                ByteBufCodecs.VAR_INT, Place::z,
                Place::new
        );
    }

    /** The request carries nothing. */
    public record RequestC2S() implements CustomPacketPayload {

        public static final RequestC2S INSTANCE = new RequestC2S();

        public static final Type<RequestC2S> TYPE =
                new Type<>(PelvanorTempest.id("map_places_request"));

        /**
         * The request has no body, so every decode yields the one shared instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestC2S> CODEC =
                StreamCodec.unit(INSTANCE);

        @Override
        public Type<RequestC2S> type() {
            return TYPE;
        }
    }

    public record PlacesS2C(List<Place> places) implements CustomPacketPayload {

        public static final Type<PlacesS2C> TYPE =
                new Type<>(PelvanorTempest.id("map_places"));

        /**
         * An answer holds at most 512 places. The count is checked both when the list is written
         * and when it is read.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PlacesS2C> CODEC = StreamCodec.composite(
                Place.CODEC.apply(ByteBufCodecs.<RegistryFriendlyByteBuf, Place>list(512)),
                PlacesS2C::places,
                PlacesS2C::new
        );

        @Override
        public Type<PlacesS2C> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(RequestC2S.TYPE, RequestC2S.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PlacesS2C.TYPE, PlacesS2C.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(RequestC2S.TYPE,
                (payload, ctx) -> answer(ctx.player()));

        // The remembered villages and request times belong to this world; forget them when the
        // server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // This also drops remembered empty results, so a region that found nothing is searched
            // again on the next start.
            VILLAGES.clear();
            LAST.clear();
        });
    }

    private static void answer(ServerPlayer player) {
        // Wall-clock time. A request less than MIN_GAP_MS after the last answered one is dropped
        // with no reply. For example, after an answer at 10,000 ms, a request at 11,500 is dropped
        // and one at 12,000 is answered.
        long now = System.currentTimeMillis();
        Long last = LAST.get(player.getUUID());
        if (last != null && now - last < MIN_GAP_MS) {
            return;
        }
        // Stamped before the places are built, so a slow or failing build still starts the gap.
        LAST.put(player.getUUID(), now);

        ServerPlayNetworking.send(player, new PlacesS2C(places(player)));
    }

    /**
     * The places to send to this player, as one list. Empty outside the overworld, and on any
     * layout other than the canon continent.
     */
    public static List<Place> places(ServerPlayer player) {
        List<Place> out = new ArrayList<>();
        ServerLevel level = player.level();

        // Resource keys are interned, so comparing by identity is enough here.
        if (level.dimension() != Level.OVERWORLD) {
            return out;
        }
        if (!(StartPoints.layout(level.getChunkSource().getGenerator()) instanceof CanonContinent)) {
            return out;
        }

        // The fixed places, read once from a resource.
        out.addAll(fixed());

        // Each source has its own guard so that one failure doesn't lose the others. The village
        // search catches its own errors.
        try {
            // Every Hell Gate, at its overworld position.
            for (HellGates.Site gate : HellGates.sites(level.getServer())) {
                out.add(new Place("hell_gate", "map.pelvanor_tempest.place.hell_gate", "",
                        gate.overworld().getX(), gate.overworld().getZ()));
            }
        } catch (RuntimeException e) {
            LOGGER.warn("[Pelvanor] map: the Hell Gates couldn't be listed: {}", e.toString());
        }

        BlockPos at = player.blockPosition();
        try {
            for (Lair lair : Caverns.lairsNear(level, at, LAIR_RADIUS)) {
                out.add(new Place("lair", "map.pelvanor_tempest.place.lair",
                        "map.pelvanor_tempest.lair." + lair.kind().getSerializedName(),
                        lair.x(), lair.z()));
            }
        } catch (RuntimeException e) {
            // The list already holds the fixed places and the gates; a scan's failure should still
            // leave the player with the map.
            LOGGER.warn("[Pelvanor] map: the lairs couldn't be listed: {}", e.toString());
        }

        // At most one village is added, and none when the search found nothing.
        goblinVillage(level, at).ifPresent(p -> out.add(
                new Place("goblin_village", "map.pelvanor_tempest.place.goblin_village", "",
                        p.getX(), p.getZ())));

        return out;
    }

    /**
     * The goblin village nearest to where the player stands — searched once per 1024-block region
     * and remembered.
     */
    private static java.util.Optional<BlockPos> goblinVillage(ServerLevel level, BlockPos at) {
        // The 1024-block region the player stands in: X in the high half, Z in the low half.
        long key = ((long) (at.getX() >> 10)) << 32 ^ (long) ((at.getZ() >> 10) & 0xFFFFFFFFL);
        // The key packs the region X into the high half and the region Z into the low half. For
        // example, x = 2500 and z = -100 give regions 2 and -1, and masking Z keeps its sign out
        // of the X half. A region's answer is whatever the first search from inside it found, from
        // that caller's position. Every later request in the region gets that same answer, found
        // or not, until the server stops.
        return VILLAGES.computeIfAbsent(key, k -> {
            try {
                var holder = level.registryAccess()
                        .lookupOrThrow(Registries.STRUCTURE)
                        .get(GOBLIN_VILLAGE);
                // The structure can be absent from the registry. That counts as no village and is
                // remembered like one.
                if (holder.isEmpty()) {
                    return java.util.Optional.empty();
                }
                Pair<BlockPos, Holder<net.minecraft.world.level.levelgen.structure.Structure>> found =
                        level.getChunkSource().getGenerator().findNearestMapStructure(
                                level,
                                HolderSet.direct(holder.get()),
                                at,
                                VILLAGE_SEARCH,
                                false
                        );
                // Only the position is kept; the structure holder is dropped.
                return found == null ? java.util.Optional.empty() : java.util.Optional.of(found.getFirst());
            } catch (RuntimeException e) {
                LOGGER.warn("[Pelvanor] map: the goblin village search failed: {}", e.toString());
                // A failed search is remembered as no village too, so it isn't repeated for that
                // region.
                return java.util.Optional.empty();
            }
        });
    }

    /** The fixed places, parsed once from the bundled file and kept. */
    static List<Place> fixed() {
        // Read once into a local so the check and the return see the same value.
        List<Place> have = fixed;
        if (have != null) {
            return have;
        }

        List<Place> out = new ArrayList<>();
        // A missing resource leaves the list empty, and that empty list is kept; the file isn't
        // looked for again.
        try (java.io.InputStream in = MapPlaces.class.getResourceAsStream("/data/pelvanor_tempest/map/places.json")) {
            if (in != null) {
                com.google.gson.JsonObject o = com.google.gson.JsonParser
                        .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (com.google.gson.JsonElement e : o.getAsJsonArray("places")) {
                    com.google.gson.JsonObject p = e.getAsJsonObject();
                    // Fixed places never carry a second key. A missing field throws and ends the
                    // loop, and the places read before it are kept.
                    out.add(new Place(
                            p.get("kind").getAsString(),
                            p.get("name").getAsString(),
                            "",
                            p.get("x").getAsInt(),
                            p.get("z").getAsInt()
                    ));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[Pelvanor] map: places.json couldn't be read: {}", e.toString());
        }

        // Two first callers may both parse the file. Each stores an immutable copy of the same
        // places, so either result serves.
        return fixed = List.copyOf(out);
    }
}
