package com.pelvanor.tempest.client.map;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import org.jspecify.annotations.Nullable;

/**
 * What the map knows about the ground, read straight out of loaded chunks.
 *
 * <p>When a chunk loads it is queued, and its top-down colours and surface
 * heights are later folded into a cache keyed by chunk. The cache is bounded:
 * once it is full, the oldest entries are dropped.
 *
 * <p>Colours are stored un-shaded alongside the heights, so slope shading is
 * worked out when a pixel is drawn without reading the world again.
 */
public final class ChunkColours {

    /** One chunk's worth: 16x16 of packed colour and of Y. */
    public record Chunk(int[] colour, short[] height) {
    }

    /** Most chunks the cache holds. */
    static final int MAX = 12_000;

    /** Queued chunks read per tick; bounds the per-tick cost of the map. */
    static final int PER_TICK = 24;

    /** Half-width of the square round the player that is re-read, one chunk a tick. */
    static final int REFRESH_RADIUS = 2;

    /**
     * The map is in insertion order (access order off), so "eldest" means first inserted. A get
     * does not refresh an entry, and a put on an existing key keeps its old place.
     */
    private static final Map<Long, Chunk> CHUNKS = new LinkedHashMap<>(4096, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Chunk> e) {
            // Checked after each put, so the size never stays above MAX.
            return this.size() > MAX;
        }
    };

    private static final ArrayDeque<Long> QUEUE = new ArrayDeque<>();
    private static @Nullable ClientLevel level;
    private static int refreshIndex;

    /** Bumped whenever any chunk's pixels change — windows re-fill when behind. */
    public static int revision;

    /** Height marker for a water pixel, whose colour is already shaded for depth. */
    public static final short WATER = Short.MIN_VALUE;

    private ChunkColours() {
    }

    /** Queue a freshly loaded chunk. Called from the chunk-load event. */
    static void loaded(ClientLevel lvl, LevelChunk chunk) {
        // A load from a different level wipes everything first, so the cache never mixes levels.
        if (lvl != level) {
            reset(lvl);
        }
        // The queue allows duplicates: a chunk loaded twice is read twice.
        QUEUE.add(chunk.getPos().pack());
    }

    static void reset(@Nullable ClientLevel lvl) {
        level = lvl;
        CHUNKS.clear();
        QUEUE.clear();
        revision++;
    }

    /** Drain a slice of the queue and keep the player's surroundings fresh. */
    static void tick(Minecraft mc) {
        ClientLevel lvl = mc.level;
        if (lvl == null || mc.player == null) {
            return;
        }
        if (lvl != level) {
            reset(lvl);
        }

        for (int n = 0; n < PER_TICK && !QUEUE.isEmpty(); n++) {
            long key = QUEUE.poll();
            read(lvl, ChunkPos.getX(key), ChunkPos.getZ(key));
        }

        // Round-robin over a 5x5 square round the player, so changes near the
        // player are picked up even though no load event fires for them.
        int side = REFRESH_RADIUS * 2 + 1;
        int k = (refreshIndex++) % (side * side);
        ChunkPos at = mc.player.chunkPosition();
        // k % side picks the column and k / side the row. k = 0 reads the chunk two west and two
        // north of the player; k = 24 reads the chunk two east and two south.
        read(lvl, at.x() + k % side - REFRESH_RADIUS, at.z() + k / side - REFRESH_RADIUS);
    }

    /** The cached chunk at these coordinates, or null if it has not been seen. */
    public static @Nullable Chunk get(int cx, int cz) {
        return CHUNKS.get(ChunkPos.pack(cx, cz));
    }

    public static int size() {
        return CHUNKS.size();
    }

    private static void read(ClientLevel lvl, int cx, int cz) {
        // Full chunks only.
        LevelChunk chunk = lvl.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
        if (chunk == null) {
            return;
        }

        int[] colour = new int[16 * 16];
        short[] height = new short[colour.length];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int minY = lvl.getMinY();
        int x0 = cx << 4;
        int z0 = cz << 4;

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // Row-major, z * 16 + x; shaded indexes the same way.
                int i = (lz << 4) | lx;

                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
                p.set(x0 + lx, y, z0 + lz);
                BlockState s = chunk.getBlockState(p);

                // Walk down past blocks without a map colour to the first one
                // that has one, giving up after a dozen blocks.
                MapColor mc = MapColor.NONE;
                // A break skips the y-- step, so y ends at the block that carries the colour.
                for (int down = 0; down < 12 && y >= minY; down++, y--) {
                    s = chunk.getBlockState(p);
                    mc = s.getMapColor(lvl, p);
                    if (mc != MapColor.NONE) {
                        break;
                    }
                    p.move(0, -1, 0);
                }
                if (mc == MapColor.NONE) {
                    // The column stays at colour 0, which shaded reports as unknown.
                    continue;
                }

                if (s.getFluidState().is(FluidTags.WATER)) {
                    // How deep it is: walk down until the water stops.
                    int depth = 0;
                    BlockPos.MutableBlockPos q = p.mutable();
                    // Counts water blocks from the surface down, the surface block included,
                    // capped at 12.
                    while (depth < 12 && q.getY() > minY && chunk.getBlockState(q).getFluidState().is(FluidTags.WATER)) {
                        depth++;
                        q.move(0, -1, 0);
                    }
                    // Depth picks the brightness step; a checkerboard term
                    // dithers neighbouring pixels.
                    double d = depth * 0.10 + ((lx + lz) & 1) * 0.20;
                    // Depth 2 on an even square gives 0.2, so 255. Depth 5 on an odd square gives
                    // 0.7, so 220. Depth 12 gives at least 1.2, so 180.
                    int step = d < 0.5 ? 255 : d > 0.9 ? 180 : 220;

                    colour[i] = MapStyle.bright(0xFF000000 | mc.col, step);
                    // Short.MIN_VALUE lies far below any build height, so it cannot clash with a
                    // real surface Y.
                    height[i] = WATER;
                    continue;
                }

                colour[i] = 0xFF000000 | mc.col;
                height[i] = (short) y;
            }
        }

        long key = ChunkPos.pack(cx, cz);
        Chunk had = CHUNKS.get(key);
        // Identical contents leave the revision alone, so windows are not re-filled for a re-read
        // that found nothing new.
        if (had != null && Arrays.equals(had.colour, colour) && Arrays.equals(had.height, height)) {
            // Nothing changed, so do not bump the revision the windows chase.
            return;
        }
        CHUNKS.put(key, new Chunk(colour, height));
        revision++;
    }

    /**
     * One pixel of terrain, shaded by the height step from the neighbour to
     * the north. Returns 0 when the chunk is unknown.
     */
    public static int shaded(int x, int z) {
        Chunk c = get(x >> 4, z >> 4);
        if (c == null) {
            return 0;
        }
        // >> and & also work for negatives: x = -1 gives chunk -1, local column 15.
        int i = ((z & 15) << 4) | (x & 15);
        int col = c.colour[i];
        if (col == 0) {
            return 0;
        }
        short h = c.height[i];
        if (h == WATER) {
            return col; // water has already been shaded for depth
        }

        int nz = z - 1;
        // The north neighbour can sit in the next chunk: z = 32 is chunk 2, but nz = 31 is chunk
        // 1.
        Chunk n = (nz >> 4) == (z >> 4) ? c : get(x >> 4, nz >> 4);
        if (n == null) {
            // With no neighbour height to compare against, a flat middle brightness is used.
            return MapStyle.bright(col, 220);
        }
        short hn = n.height[((nz & 15) << 4) | (x & 15)];
        if (hn == WATER || n.colour[((nz & 15) << 4) | (x & 15)] == 0) {
            return MapStyle.bright(col, 220);
        }

        // h - hn is positive where the ground rises going south.
        return MapStyle.bright(col, MapStyle.slope(h - hn, 0.5f));
    }
}
