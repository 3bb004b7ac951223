package com.pelvanor.tempest.client.title.scene;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Flattens generated terrain into a {@link SceneData} snapshot file.
 */
public final class SceneBake {
    private SceneBake() {}

    /** How deep below the surface a column is kept. */
    private static final int MAX_DEPTH = 96;

    /**
     * Ground, not air and not wood: the thing you stand on, and the floor of the snapshot.
     *
     * <ul>
     *   <li>Leaves are excluded.</li>
     *   <li>Logs are excluded.</li>
     *   <li>Any block holding fluid counts as ground, so the floor stops at a lake's surface.</li>
     * </ul>
     */
    static boolean isGround(BlockState s) {
        // Fluid is checked before solidity, so water, and any waterlogged block, counts as ground
        // even when it is not solid.
        if (!s.getFluidState().isEmpty()) {
            return true;
        }
        return s.isSolidRender() && !s.is(BlockTags.LOGS) && !(s.getBlock() instanceof LeavesBlock);
    }

    /**
     * Loads every chunk of the scene region at full status.
     *
     * @return how many chunks were requested
     */
    public static int generate(Level level) {
        int n = 0;
        // The region is chunks -10..12 by -11..9, which is 23 x 21 = 483 chunks, or blocks
        // -160..207 by -176..159. That just covers the capture box x -150..199, z -165..159, so
        // both loops must change along with the bounds in capture.
        for (int cx = -10; cx <= 12; cx++) {
            for (int cz = -11; cz <= 9; cz++) {
                // Passing true makes the call load or generate the chunk up to full status, so
                // this can block while terrain is generated.
                level.getChunk(cx, cz, ChunkStatus.FULL, true);
                n++;
            }
        }
        return n;
    }

    /** How many chunks of the scene region are not loaded at full status yet. */
    public static int missingChunks(Level level) {
        int missing = 0;
        for (int cx = -10; cx <= 12; cx++) {
            for (int cz = -11; cz <= 9; cz++) {
                // Passing false only looks the chunk up and returns null when it is not at full
                // status yet; nothing is generated.
                if (level.getChunk(cx, cz, ChunkStatus.FULL, false) == null) {
                    missing++;
                }
            }
        }
        return missing;
    }

    /** grass, foliage, dry foliage, water: the four tints stored per column */
    private static final ColorResolver[] RESOLVERS = {
        BiomeColors.GRASS_COLOR_RESOLVER,
        BiomeColors.FOLIAGE_COLOR_RESOLVER,
        BiomeColors.DRY_FOLIAGE_COLOR_RESOLVER,
        BiomeColors.WATER_COLOR_RESOLVER
    };

    /** Blend radius for the tints (a 9x9 average) */
    private static final int BLEND = 4;

    /** Four ARGB tints per column, sampled just above the column's ground. */
    private static int[] tints(Level level, int minX, int minZ, int sx, int sz, int[] ground) {
        int n = sx * sz;
        int[] out = new int[n * 4];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        if (level instanceof ClientLevel client) {
            // on the client the game's own tint lookup already blends
            for (int c = 0; c < n; c++) {
                // Columns are numbered x-major (c = x * sz + z), the same layout capture and
                // SceneData use, so c / sz is the x offset and c % sz the z offset.
                p.set(minX + c / sz, ground[c] + 1, minZ + c % sz);
                for (int k = 0; k < 4; k++) {
                    out[c * 4 + k] = client.getBlockTint(p, RESOLVERS[k]);
                }
            }
            return out;
        }
        // otherwise read one biome color per column and box-blur the colors
        int[] raw = new int[n * 4];
        for (int c = 0; c < n; c++) {
            int x = minX + c / sz;
            int z = minZ + c % sz;
            Biome biome = level.getBiome(p.set(x, ground[c] + 1, z)).value();
            for (int k = 0; k < 4; k++) {
                raw[c * 4 + k] = RESOLVERS[k].getColor(biome, x, z);
            }
        }
        for (int x = 0; x < sx; x++) {
            for (int z = 0; z < sz; z++) {
                for (int k = 0; k < 4; k++) {
                    int r = 0;
                    int g = 0;
                    int b = 0;
                    int w = 0;
                    for (int dx = -BLEND; dx <= BLEND; dx++) {
                        for (int dz = -BLEND; dz <= BLEND; dz++) {
                            // At the edges the index is clamped, so edge columns are counted more
                            // than once and w always ends at 81. Dividing each channel by 81
                            // truncates.
                            int xx = Math.clamp(x + dx, 0, sx - 1);
                            int zz = Math.clamp(z + dz, 0, sz - 1);
                            int v = raw[(xx * sz + zz) * 4 + k];
                            r += (v >> 16) & 0xFF;
                            g += (v >> 8) & 0xFF;
                            b += v & 0xFF;
                            w++;
                        }
                    }
                    // Only RGB is averaged; the alpha byte is forced to opaque whatever the
                    // resolver returned.
                    out[(x * sz + z) * 4 + k] = 0xFF000000
                            | ((r / w) << 16) | ((g / w) << 8) | (b / w);
                }
            }
        }
        return out;
    }

    /**
     * Writes the snapshot, creating the directory if needed.
     *
     * @param info free text written into the file's header
     */
    public static String capture(Level level, Path out, String info) throws IOException {
        int minX = -150;
        int minZ = -165;
        // With these bounds sx = 350, sz = 325, so n = 113,750 columns.
        int sx = 200 - minX;
        int sz = 160 - minZ;
        int n = sx * sz;

        // the raw surface first, the floor has to be the neighbours' floor as well
        int[] top = new int[n];
        int[] ground = new int[n];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = 0; x < sx; x++) {
            for (int z = 0; z < sz; z++) {
                int wx = minX + x;
                int wz = minZ + z;
                // WORLD_SURFACE gives one above the highest non-air block, so t is that block. An
                // empty column gives one below the level's minimum height.
                int t = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
                int g = t;
                // The scan looks at most MAX_DEPTH cells down and never reaches getMinY itself. If
                // it finds no ground, the ground stays at the surface t.
                for (int y = t; y > t - MAX_DEPTH && y > level.getMinY(); y--) {
                    if (isGround(level.getBlockState(p.set(wx, y, wz)))) {
                        g = y;
                        break;
                    }
                }
                top[x * sz + z] = t;
                ground[x * sz + z] = g;
            }
        }
        int[] tints = tints(level, minX, minZ, sx, sz, ground);

        // the palette grows as blocks are read: only states present in the snapshot are in it
        Map<BlockState, Integer> index = new HashMap<>();
        List<BlockState> palette = new ArrayList<>();

        Files.createDirectories(out.getParent());
        long cellsTotal = 0;
        try (
                OutputStream file = Files.newOutputStream(out);
                DataOutputStream data = new DataOutputStream(
                        new BufferedOutputStream(new GZIPOutputStream(file, 64 * 1024), 64 * 1024))
        ) {
            // the columns go to a buffer first: the palette they build is written ahead of them
            ByteArrayOutputStream body = new ByteArrayOutputStream(1 << 20);
            DataOutputStream cols = new DataOutputStream(body);
            for (int x = 0; x < sx; x++) {
                for (int z = 0; z < sz; z++) {
                    int c = x * sz + z;
                    int wx = minX + x;
                    int wz = minZ + z;
                    // a column starts no higher than the lowest ground among itself and its four neighbours
                    int g = ground[c];
                    // Taking the lowest neighbouring ground keeps the exposed side of a step. For
                    // example, ground 70 beside ground 60 stores this column from 59, so the
                    // reader's stone filler does not show in the cliff face.
                    if (x > 0) g = Math.min(g, ground[c - sz]);
                    if (x < sx - 1) g = Math.min(g, ground[c + sz]);
                    if (z > 0) g = Math.min(g, ground[c - 1]);
                    if (z < sz - 1) g = Math.min(g, ground[c + 1]);
                    // One cell below that ground is kept, but never more than MAX_DEPTH below the
                    // top. For example, top 100 and g 60 give b = max(59, 4) = 59 and h = 42.
                    // Since g never exceeds top, h is at least 1 here.
                    int b = Math.max(g - 1, top[c] - MAX_DEPTH);
                    int h = Math.max(0, top[c] - b + 1);
                    // The reader takes b as a signed short and h as an unsigned short, so both
                    // must fit those ranges.
                    cols.writeShort(b);
                    cols.writeShort(h);
                    cellsTotal += h;

                    // the column as runs of (block, brightness), at most 255 long
                    int runIdx = -1;
                    int runLen = 0;
                    int runLight = 0;
                    for (int y = b; y < b + h; y++) {
                        p.set(wx, y, wz);
                        BlockState s = level.getBlockState(p);
                        // A state gets its index the first time it is seen, and that index is its
                        // position in the palette. The reader takes the index as an unsigned
                        // short, which limits it to 65,535 states.
                        int idx = index.computeIfAbsent(s, key -> {
                            palette.add(key);
                            return palette.size() - 1;
                        });
                        // Both brightness values are 0..15, so they pack into one byte: sky in the
                        // high nibble, block in the low nibble.
                        int l = (level.getBrightness(LightLayer.SKY, p) << 4)
                                | level.getBrightness(LightLayer.BLOCK, p);
                        // Runs are capped at 255 because the length is written as one byte and
                        // read back unsigned.
                        if (idx == runIdx && l == runLight && runLen < 255) {
                            runLen++;
                        } else {
                            if (runLen > 0) {
                                run(cols, runIdx, runLen, runLight);
                            }
                            runIdx = idx;
                            runLen = 1;
                            runLight = l;
                        }
                    }
                    if (runLen > 0) {
                        run(cols, runIdx, runLen, runLight);
                    }

                    // the column's tints, written as ARGB
                    for (int k = 0; k < 4; k++) {
                        cols.writeInt(tints[c * 4 + k]);
                    }
                }
            }
            cols.flush();

            // The header order here must match SceneData.read field for field.
            data.writeInt(SceneData.MAGIC);
            data.writeInt(SceneData.VERSION);
            data.writeUTF(info);
            data.writeInt(minX);
            data.writeInt(minZ);
            data.writeInt(sx);
            data.writeInt(sz);
            data.writeInt(palette.size());
            for (BlockState s : palette) {
                data.writeUTF(BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString());
                // The property count goes out as one byte and is read back unsigned.
                data.writeByte(s.getProperties().size());
                for (Property<?> prop : s.getProperties()) {
                    data.writeUTF(prop.getName());
                    data.writeUTF(name(s, prop));
                }
            }
            // The columns come last, after the palette they index.
            body.writeTo(data);
        }
        // Files.size runs after the try has closed the streams, so the gzip trailer is already
        // counted.
        return String.format(Locale.ROOT, "%dx%d columns, %d cells, %d block states, %d bytes",
                sx, sz, cellsTotal, palette.size(), Files.size(out));
    }

    /**
     * Each run is 4 bytes: palette index (short), length (byte), packed light (byte).
     */
    private static void run(DataOutputStream out, int idx, int len, int light) throws IOException {
        out.writeShort(idx);
        out.writeByte(len);
        out.writeByte(light);
    }

    /**
     * The type parameter ties the property to its value type so getName accepts the value.
     */
    private static <T extends Comparable<T>> String name(BlockState s, Property<T> prop) {
        return prop.getName(s.getValue(prop));
    }
}
