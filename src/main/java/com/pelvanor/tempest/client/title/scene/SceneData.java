package com.pelvanor.tempest.client.title.scene;

import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The decoded snapshot: a {@link BlockAndTintGetter} serving a flattened region of
 * blocks, light and tints.
 *
 * <p>The scene is a terrain, not a volume: one column of state runs per map position,
 * padded below the surface. Below a column reads as stone, above it as air.
 */
public final class SceneData implements BlockAndTintGetter {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** What it is, refused on anything else. */
    public static final int MAGIC = 0x54545343;
    /** The layout version. */
    public static final int VERSION = 1;

    /** The span of world heights reported by this getter. */
    static final int MIN_Y = -64;
    /**
     * Together with MIN_Y this covers heights -64 up to 511.
     */
    static final int HEIGHT = 576;

    /** Below every real column. */
    private static final BlockState FILLER = Blocks.STONE.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * All six faces get factor 1, so there is no directional shading.
     */
    private static final CardinalLighting FLAT =
            new CardinalLighting(1, 1, 1, 1, 1, 1);

    public final String info;
    /** The X/Z origin of the region. */
    public final int minX;
    public final int minZ;
    public final int sizeX;
    public final int sizeZ;

    private final BlockState[] palette;
    /** First height stored, per column. */
    private final int[] base;
    /** How many cells, per column. */
    private final int[] count;
    /** Where the column starts in the flat arrays. */
    private final int[] offset;
    /** The highest non-air cell, per column. */
    private final int[] top;
    /** The highest cell that is ground (see {@link SceneBake#isGround}), per column. */
    private final int[] ground;

    private final short[] cells;
    /** Packed light: high nibble sky, low nibble block. */
    private final byte[] light;
    /** Four ARGB tints per column: grass, foliage (leaves), dry foliage, water. */
    private final int[] tints;

    private SceneData(String info, int minX, int minZ, int sizeX, int sizeZ, BlockState[] palette,
            int[] base, int[] count, int[] offset, short[] cells, byte[] light, int[] tints) {
        this.info = info;
        this.minX = minX;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.palette = palette;
        this.base = base;
        this.count = count;
        this.offset = offset;
        this.cells = cells;
        this.light = light;
        this.tints = tints;

        int n = sizeX * sizeZ;
        this.top = new int[n];
        this.ground = new int[n];
        for (int c = 0; c < n; c++) {
            // These start values hold when no cell qualifies. An all-air column gets top base - 1,
            // and a column without ground gets ground base.
            int t = base[c] - 1;
            int g = base[c];
            for (int i = 0; i < count[c]; i++) {
                // Top and ground are derived from the cells on load rather than read from the
                // file.
                BlockState s = palette[cells[offset[c] + i]];
                // the top keeps leaves and logs
                if (!s.isAir()) {
                    t = base[c] + i;
                }
                // the ground does not
                if (SceneBake.isGround(s)) {
                    g = base[c] + i;
                }
            }
            top[c] = t;
            ground[c] = g;
        }
    }

    /**
     * Reads the snapshot.
     *
     * @throws IOException with what is wrong with the file
     */
    public static SceneData read(InputStream raw) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(raw, 64 * 1024), 64 * 1024))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("not a title scene");
            }
            int version = in.readInt();
            if (version != VERSION) {
                throw new IOException("title scene version " + version + " (want " + VERSION + ")");
            }
            String info = in.readUTF();
            int minX = in.readInt();
            int minZ = in.readInt();
            int sizeX = in.readInt();
            int sizeZ = in.readInt();
            // bounded against what a corrupt file would otherwise turn into a huge allocation
            if (sizeX <= 0 || sizeZ <= 0 || sizeX > 1024 || sizeZ > 1024) {
                throw new IOException("bad region " + sizeX + "x" + sizeZ);
            }

            // block ids this game doesn't know read as air and are counted for one warning
            int pn = in.readInt();
            BlockState[] palette = new BlockState[pn];
            int unknown = 0;
            for (int i = 0; i < pn; i++) {
                String id = in.readUTF();
                // The property count and its name/value pairs are read even for unknown blocks, so
                // the stream stays aligned on the next entry.
                int props = in.readUnsignedByte();
                // checked with containsKey first, so a missing id is counted instead of looked up
                Identifier key = Identifier.tryParse(id);
                Block block = key != null && BuiltInRegistries.BLOCK.containsKey(key)
                        ? BuiltInRegistries.BLOCK.getValue(key) : null;
                BlockState state = block == null ? Blocks.AIR.defaultBlockState() : block.defaultBlockState();
                if (block == null) {
                    unknown++;
                }
                for (int p = 0; p < props; p++) {
                    String name = in.readUTF();
                    String value = in.readUTF();
                    if (block != null) {
                        // A property name or value the block does not have leaves the state
                        // unchanged.
                        state = with(state, block.getStateDefinition().getProperty(name), value);
                    }
                }
                palette[i] = state;
            }
            if (unknown > 0) {
                LOGGER.warn("Title scene: {} block types this game doesn't know read as air", unknown);
            }

            int n = sizeX * sizeZ;
            int[] base = new int[n];
            int[] count = new int[n];
            int[] offset = new int[n];
            // The first guess is 24 cells per column, with at least 1024; the arrays grow below if
            // columns are taller.
            short[] cells = new short[Math.max(1024, n * 24)];
            byte[] light = new byte[cells.length];
            int[] tints = new int[n * 4];
            int used = 0;
            for (int c = 0; c < n; c++) {
                // The base is read signed because columns can start below zero.
                base[c] = in.readShort();
                int h = in.readUnsignedShort();
                count[c] = h;
                offset[c] = used;
                // grow geometrically instead of one column at a time
                if (used + h > cells.length) {
                    // Grow by half again, or to exactly what this column needs if that is more.
                    int grow = Math.max(used + h, cells.length + cells.length / 2);
                    cells = java.util.Arrays.copyOf(cells, grow);
                    light = java.util.Arrays.copyOf(light, grow);
                }
                int filled = 0;
                while (filled < h) {
                    int idx = in.readUnsignedShort();
                    int run = in.readUnsignedByte();
                    byte l = in.readByte();
                    // A zero-length run would never advance filled, and a run past h would spill
                    // into the next column. An index at or past pn would point outside the
                    // palette.
                    if (idx >= pn || run == 0 || filled + run > h) {
                        throw new IOException("bad run in column " + c);
                    }
                    for (int r = 0; r < run; r++) {
                        // The palette index fits in a short when it is at most 32767.
                        cells[used + filled] = (short) idx;
                        light[used + filled] = l;
                        filled++;
                    }
                }
                used += h;
                for (int k = 0; k < 4; k++) {
                    tints[c * 4 + k] = in.readInt();
                }
            }
            // The arrays are trimmed to the cells actually used, so cellCount reports the real
            // total.
            return new SceneData(info, minX, minZ, sizeX, sizeZ, palette, base, count, offset,
                    java.util.Arrays.copyOf(cells, used), java.util.Arrays.copyOf(light, used), tints);
        }
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, @Nullable Property<T> property, String value) {
        if (property == null) {
            return state;
        }
        return property.getValue(value)
                .map(v -> (BlockState) state.setValue(property, v))
                .orElse(state);
    }

    public int cellCount() {
        return cells.length;
    }

    public int paletteSize() {
        return palette.length;
    }

    private int column(int x, int z) {
        // Coordinates outside the region clamp to the nearest edge column, so the terrain extends
        // outward from the border instead of failing.
        int cx = Math.clamp(x - minX, 0, sizeX - 1);
        int cz = Math.clamp(z - minZ, 0, sizeZ - 1);
        return cx * sizeZ + cz;
    }

    /** Whether a map coordinate is inside the snapshot at all. */
    public boolean inside(int x, int z) {
        return x >= minX && x < minX + sizeX && z >= minZ && z < minZ + sizeZ;
    }

    /**
     * The highest non-air block in a column, including leaves and logs. Outside the region
     * it returns the nearest edge column's value.
     */
    public int topAt(int x, int z) {
        return top[column(x, z)];
    }

    /** The highest ground block in a column. */
    public int groundAt(int x, int z) {
        return ground[column(x, z)];
    }

    /** The first height stored in a column: below it the snapshot reads as stone. */
    public int baseAt(int x, int z) {
        return base[column(x, z)];
    }

    /**
     * Below a column's stored cells this returns solid stone, above them air. Positions
     * outside the region are clamped to the nearest edge column.
     */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        int c = column(pos.getX(), pos.getZ());
        // Below the base the result is stone filler; at or past base + count it is air.
        int i = pos.getY() - base[c];
        if (i < 0) {
            return FILLER;
        }
        if (i >= count[c]) {
            return AIR;
        }
        return palette[cells[offset[c] + i]];
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** No block entities are stored. */
    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return LevelLightEngine.EMPTY;
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        int c = column(pos.getX(), pos.getZ());
        int i = pos.getY() - base[c];
        if (i < 0) {
            return 0;
        }
        if (i >= count[c]) {
            // Above a column is open sky: sky 15 and block 0. Below the base both read 0.
            return layer == LightLayer.SKY ? 15 : 0;
        }
        // The byte is masked because a sky value of 8 or more makes the stored byte negative.
        int l = light[offset[c] + i] & 0xFF;
        return layer == LightLayer.SKY ? l >> 4 : l & 0xF;
    }

    /** Flat face shading: every side lit evenly. */
    @Override
    public CardinalLighting cardinalLighting() {
        return FLAT;
    }

    /**
     * Which tint to return is decided by the resolver instance. Anything unrecognised
     * gets the foliage tint.
     */
    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // Each column has four tint slots, so the column index is scaled by 4.
        int c = column(pos.getX(), pos.getZ()) * 4;
        // Resolvers are matched by identity with the BiomeColors instances, the same four
        // SceneBake sampled.
        if (resolver == BiomeColors.GRASS_COLOR_RESOLVER) {
            return tints[c];
        } else if (resolver == BiomeColors.DRY_FOLIAGE_COLOR_RESOLVER) {
            return tints[c + 2];
        } else if (resolver == BiomeColors.WATER_COLOR_RESOLVER) {
            return tints[c + 3];
        }
        return tints[c + 1];
    }
}
