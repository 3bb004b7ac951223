package com.pelvanor.tempest.world.gen;

import com.pelvanor.tempest.world.start.StartPoints;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Clears stray lava from freshly generated overworld chunks.
 *
 * <p>A lava block is cleared when it sits in the chunk at or above {@link #DEEP_Y} outside the
 * {@link #LAVA_REGIONS}, or when a log or leaf block lies within reach of it ({@link #byTree}).
 * A cleared source becomes the region's rock (basalt in the lava regions, deepslate below y 0,
 * stone elsewhere); a cleared flow becomes rock if it touches lava that stays, and air otherwise.
 */
public final class LavaGuard {

    private LavaGuard() {
    }

    /** Lava below this y is always allowed. */
    public static final int DEEP_Y = 0;
    /** Regions whose lava is allowed at any height. */
    public static final Set<String> LAVA_REGIONS = Set.of("canaat", "dwargon_hollow", "empire_volcano", "eldorado");

    /** Horizontal reach, in blocks, of the tree search around a lava block. */
    public static final int BURN_XZ = 3;
    /** How far below the lava block the tree search reaches. */
    public static final int BURN_DOWN = 1;
    /** How far above the lava block the tree search reaches. */
    public static final int BURN_UP = 4;

    // ---- instrumentation -------------------------------------------------
    // Counters kept by the repair pass.
    private static final ConcurrentLinkedQueue<ChunkPos> QUEUE = new ConcurrentLinkedQueue<>();
    private static final AtomicLong CHUNKS = new AtomicLong();
    private static final AtomicLong HIGH = new AtomicLong();
    private static final AtomicLong BURN = new AtomicLong();
    private static final ConcurrentHashMap<String, AtomicLong>
            BY_REGION = new ConcurrentHashMap<>();

    /** {chunks scanned, high-kills, tree-kills}. */
    public static long[] stats() {
        return new long[] {CHUNKS.get(), HIGH.get(), BURN.get()};
    }

    /** Kills by the owning region of each cleared block, sorted by region name. */
    public static Map<String, Long> byRegion() {
        Map<String, Long> out = new TreeMap<>();
        BY_REGION.forEach((k, v) -> out.put(k, v.get()));
        return out;
    }

    static void register() {
        // Generated overworld chunks are queued and fixed at the end of the server tick.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> {
            // Only chunks generated in this load are queued; reloaded chunks are never rescanned.
            if (generated && level.dimension() == Level.OVERWORLD) QUEUE.add(chunk.getPos());
        });
        ServerTickEvents.END_SERVER_TICK.register(LavaGuard::flush);
    }

    public static void flush(MinecraftServer server) {
        // Returns before resolving the layout, so idle ticks do no lookup.
        if (QUEUE.isEmpty()) return;
        ServerLevel level = server.overworld();
        ContinentLayout layout = StartPoints.layout(level.getChunkSource().getGenerator());
        ChunkPos c;
        while ((c = QUEUE.poll()) != null) {
            // Without a layout the queue is still drained, and those chunks are dropped, not
            // retried.
            if (layout == null) continue;
            var ch = level.getChunkSource().getChunkNow(c.x(), c.z());
            // A chunk unloaded since it was queued is dropped; getChunkNow never loads it.
            if (ch == null) continue;
            fix(level, layout, c);
        }
    }

    /** The region that owns a cell -- the one with the strongest weight. */
    public static String regionAt(ContinentLayout layout, int x, int z) {
        float[] w = layout.sample(x, z).weights();
        int best = 0;
        // Ties go to the lowest index. Empty weights pick index 0, so regions must not be empty.
        for (int k = 1; k < w.length; k++) if (w[k] > w[best]) best = k;
        return layout.regions().get(best);
    }

    /** True if a lava block at ({@code x,y,z}) may stay at its height: below {@link #DEEP_Y}, or in one
     *  of the {@link #LAVA_REGIONS}. */
    public static boolean allowedHeight(ContinentLayout layout, int x, int y, int z) {
        // With DEEP_Y 0, lava at y -1 may stay anywhere, while lava at y 0 stays only in a lava
        // region.
        return y < DEEP_Y || LAVA_REGIONS.contains(regionAt(layout, x, z));
    }

    /**
     * True when a log or leaf block lies within {@link #BURN_XZ} horizontally, {@link #BURN_DOWN} below or
     * {@link #BURN_UP} above this lava block. Unloaded chunks are skipped.
     */
    public static boolean byTree(ServerLevel level, BlockPos lava) {
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -BURN_XZ; dx <= BURN_XZ; dx++) {
            for (int dz = -BURN_XZ; dz <= BURN_XZ; dz++) {
                // The shift floors, so negative x and z map to the right chunk; unloaded chunks
                // are skipped, not loaded.
                var ch = level.getChunkSource().getChunkNow((lava.getX() + dx) >> 4, (lava.getZ() + dz) >> 4);
                if (ch == null) continue;
                // That is 6 layers over 7 by 7 columns, so up to 294 block reads per lava block.
                for (int dy = -BURN_DOWN; dy <= BURN_UP; dy++) {
                    var s = ch.getBlockState(p.set(lava.getX() + dx, lava.getY() + dy, lava.getZ() + dz));
                    if (s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)) return true;
                }
            }
        }
        return false;
    }

    private static void fix(ServerLevel level, ContinentLayout layout, ChunkPos c) {
        // Counted for every chunk fixed, even when nothing is cleared.
        CHUNKS.incrementAndGet();
        final int x0 = c.getMinBlockX(), z0 = c.getMinBlockZ();
        // Collect first, then edit, so the scan sees the chunk as generated.
        Set<BlockPos> go = new HashSet<>();
        // The chunk itself plus the parts of its loaded neighbours within BURN_XZ of it.
        for (int cx = c.x() - 1; cx <= c.x() + 1; cx++) {
          for (int cz = c.z() - 1; cz <= c.z() + 1; cz++) {
            var ch = level.getChunkSource().getChunkNow(cx, cz);
            if (ch == null) continue;
            // The height rule only applies inside the chunk itself; neighbours are checked for trees only.
            boolean home = cx == c.x() && cz == c.z();
            // Clips this chunk to the home chunk widened by BURN_XZ. With x0 = 32, the west
            // neighbour (16..31) is scanned only over 29..31.
            final int ax = Math.max(cx << 4, x0 - BURN_XZ), bx = Math.min((cx << 4) + 15, x0 + 15 + BURN_XZ);
            final int az = Math.max(cz << 4, z0 - BURN_XZ), bz = Math.min((cz << 4) + 15, z0 + 15 + BURN_XZ);
            var sections = ch.getSections();
            for (int i = 0; i < sections.length; i++) {
                var sec = sections[i];
                // Skip sections whose palette cannot hold lava.
                if (sec == null || sec.hasOnlyAir() || !sec.maybeHas(s -> s.getFluidState().is(FluidTags.LAVA))) continue;
                int sy = level.getSectionYFromSectionIndex(i) << 4;
                for (int y = sy; y < sy + 16; y++)
                    for (int x = ax; x <= bx; x++)
                        for (int z = az; z <= bz; z++) {
                            // The mask gives the in-section coordinate, and it also holds for
                            // negative x and z.
                            if (!sec.getBlockState(x & 15, y & 15, z & 15).getFluidState().is(FluidTags.LAVA)) continue;
                            BlockPos p = new BlockPos(x, y, z);
                            // The height rule only applies in the home chunk; lava in a neighbour
                            // is cleared only by the tree rule.
                            if (home && !allowedHeight(layout, x, y, z))
                                { go.add(p); HIGH.incrementAndGet(); count(layout, x, z); }
                            else if (byTree(level, p))
                                { go.add(p); BURN.incrementAndGet(); count(layout, x, z); }
                        }
            }
          }
        }
        if (go.isEmpty()) return;
        // Sources, and flows touching lava that stays, become rock; other flows become air.
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (BlockPos p : go) {
            BlockState s = level.getBlockState(p);
            // Rechecked because the block may have changed between collecting and editing.
            if (!s.getFluidState().is(FluidTags.LAVA)) continue;
            // The rock follows the column's owning region, with basalt taking precedence over the
            // y split.
            BlockState rock = (LAVA_REGIONS.contains(regionAt(layout, p.getX(), p.getZ())) ? Blocks.BASALT
                    : p.getY() < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
            boolean source = s.getFluidState().isSource();
            // A flow beside or under lava that is not being cleared.
            boolean keptBeside = false;
            // Checks the four sides and above, not below.
            if (!source) for (int[] d : new int[][]{{1,0,0},{-1,0,0},{0,0,1},{0,0,-1},{0,1,0}}) {
                q.set(p.getX() + d[0], p.getY() + d[1], p.getZ() + d[2]);
                // The mutable position matches set entries because BlockPos compares by
                // coordinates. An unloaded neighbour counts as not lava.
                if (!go.contains(q) && level.getChunkSource().getChunkNow(q.getX() >> 4, q.getZ() >> 4) != null
                        && level.getFluidState(q).is(FluidTags.LAVA)) { keptBeside = true; break; }
            }
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(p, (source || keptBeside) ? rock : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static void count(ContinentLayout layout, int x, int z) {
        BY_REGION.computeIfAbsent(regionAt(layout, x, z), k -> new AtomicLong())
                .incrementAndGet();
    }

    /** Why this lava would be cleared, or {@code null} if it is kept -- for the diagnostic. */
    public static @Nullable String why(ServerLevel level, ContinentLayout layout, BlockPos p) {
        // Unlike fix, this applies the height rule in any chunk, so neighbour lava may be reported
        // "too high".
        if (!allowedHeight(layout, p.getX(), p.getY(), p.getZ())) return "too high (y " + p.getY() + ")";
        if (byTree(level, p)) return "by a tree";
        return null;
    }
}
