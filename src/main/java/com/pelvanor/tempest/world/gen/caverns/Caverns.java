package com.pelvanor.tempest.world.gen.caverns;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.gen.CanonContinent;
import com.pelvanor.tempest.world.gen.ContinentLayout;
import com.pelvanor.tempest.world.start.StartPoints;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/**
 * Monster lairs carved into caverns.
 *
 * <p>Each lair is a deterministic function of the seed and its cell, built by the registered
 * {@link CavernFeature}. Because everything is deterministic, {@link #lairsNear} can recompute any
 * lair on demand; results are cached per cell.
 */
public final class Caverns {

    private Caverns() {
    }

    public static final Identifier FEATURE = PelvanorTempest.id("caverns");

    public static void register() {
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("caverns"), CavernFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("cavern_darken"), CavernDarkenFeature.CODEC);
        com.pelvanor.tempest.world.gen.caverns.LairPresence.register();
        LairFixups.register();
    }

    /**
     * Everything a lair build needs that isn't per-lair: the seed, the resolved {@code layout}, the
     * chunk generator with its random state, and the height accessor.
     */
    record Ctx(long seed, ContinentLayout layout, ChunkGenerator generator,
               RandomState random, LevelHeightAccessor height) {
    }

    /** Cache key: the seed salted with the cell size, the generator's identity, and the cell coordinates. */
    private record Key(long seed, int source, int i, int j) {
    }

    /** Built (or failed) lairs per cell; repeated probes must not rebuild a footprint. Clearing an
     * over-full map is safe because every cache miss is recomputed deterministically. */
    private static final ConcurrentHashMap<Key, Optional<Lair>> SITES =
            new ConcurrentHashMap<>();

    @Nullable
    static Lair site(CavernFeature config, Ctx ctx, int i, int j) {
        // The seed is salted with the cell size, and the key carries the generator's identity
        // hash. This keeps a lair built under one cell size or generator from being reused under
        // another.
        Key key = new Key(ctx.seed() ^ (((long) config.cell()) * 31L),
                System.identityHashCode(ctx.generator()), i, j);
        Optional<Lair> got = SITES.get(key);
        if (got == null) {
            // Clearing the whole map bounds it at about 4096 entries. Two threads that miss the
            // same key may both build it; the later put wins with an equal, deterministic result.
            if (SITES.size() > 4096) SITES.clear();
            // A cell with no lair is cached as an empty Optional, so a null build is not retried
            // on every probe.
            got = Optional.ofNullable(config.build(ctx, i, j));
            SITES.put(key, got);
        }
        return got.orElse(null);
    }

    @Nullable
    static ContinentLayout layout(ChunkGenerator gen) {
        return StartPoints.layout(gen);
    }

    /** The key of the region with the highest weight in the layout at {@code (x,z)}. */
    static String regionAt(ContinentLayout layout, int x, int z) {
        float[] w = layout.sample(x, z).weights();
        int best = 0;
        for (int i = 1; i < w.length; i++) if (w[i] > w[best]) best = i;
        return layout.regions().get(best);
    }

    /** World blocks per real kilometre for {@code layout}'s scale, with a fixed fallback for other layouts. */
    static double blocksPerKm(ContinentLayout layout) {
        return layout instanceof CanonContinent c ? c.blocksPerKm()
                : 6.666666666666667;
    }

    /** The registered feature instance for {@code level.registryAccess()}, or null if it isn't available. */
    @Nullable
    private static CavernFeature config(ServerLevel level) {
        return config(level.registryAccess());
    }

    /** The registered {@link #FEATURE} as a {@link CavernFeature} from any registry access, or null if it
     * is missing or of another type. */
    @Nullable
    static CavernFeature config(RegistryAccess access) {
        return access.lookup(Registries.FEATURE).flatMap(r -> r.get(FEATURE))
                .map(h -> h.value() instanceof CavernFeature ? (CavernFeature) h.value() : null).orElse(null);
    }

    @Nullable
    private static Ctx ctx(ServerLevel level) {
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        ContinentLayout layout = layout(gen);
        return layout == null ? null : new Ctx(level.getSeed(), layout, gen, level.getChunkSource().randomState(),
                level);
    }

    /**
     * Every lair whose centre is within {@code radius} of {@code pos}, nearest first, recomputed
     * deterministically. Cheap: only a few cells overlap a realistic radius.
     */
    public static List<Lair> lairsNear(ServerLevel level, BlockPos pos, int radius) {
        CavernFeature cfg = config(level);
        Ctx ctx = cfg == null ? null : ctx(level);
        List<Lair> out = new ArrayList<>();
        if (ctx == null) return out;
        int c = cfg.cell();
        // floorDiv rounds toward negative infinity, so negative coordinates land in the right
        // cell. With a cell of 64, x = -10 and radius 20, it scans cells -1..0, where plain
        // division would give 0..0.
        for (int i = Math.floorDiv(pos.getX() - radius, c); i <= Math.floorDiv(pos.getX() + radius, c); i++) {
            for (int j = Math.floorDiv(pos.getZ() - radius, c); j <= Math.floorDiv(pos.getZ() + radius, c); j++) {
                Lair l = site(cfg, ctx, i, j);
                // The scanned cells cover a square, so lairs are kept only if their centre lies
                // within the circle of this radius.
                if (l != null && Math.hypot(l.x() - pos.getX(), l.z() - pos.getZ()) <= radius) out.add(l);
            }
        }
        out.sort(Comparator.comparingDouble(l -> Math.hypot(l.x() - pos.getX(), l.z() - pos.getZ())));
        return out;
    }

    /** The lair whose carved shape (body or approach) covers {@code pos}, or empty; a cheap bounds test
     * first, then the shape test. */
    public static Optional<Lair> lairAt(ServerLevel level, BlockPos pos) {
        // Only lairs centred within 178 horizontal blocks are tested. Any part of a shape that
        // reaches farther than that from its centre is never reported here.
        for (Lair l : lairsNear(level, pos, 178)) {
            // Lairs come nearest first, so where shapes overlap the nearest matching lair wins.
            if (l.bounds().contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) && l.contains(pos)) {
                return Optional.of(l);
            }
        }
        return Optional.empty();
    }

    /**
     * Darkness weight at {@code pos}: 0 outside any lair, rising smoothly towards 0.3 at the lair's
     * centre.
     */
    public static double lairBoost(ServerLevel level, BlockPos pos) {
        Optional<Lair> l = lairAt(level, pos);
        if (l.isEmpty()) return 0.0;
        Lair lair = l.get();
        // 0 at the rim, 1 at the centre, Hermite-eased so it doesn't pop at the edge.
        double r = Math.hypot(pos.getX() - lair.x(), pos.getZ() - lair.z()) / Math.max(lair.a(), lair.b());
        double t = Math.max(0.0, Math.min(1.0, 1.0 - r));
        return 0.3 * t * t * (3.0 - 2.0 * t);
    }
}
