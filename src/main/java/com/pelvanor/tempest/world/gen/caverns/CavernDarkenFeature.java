/*
 * Runs per chunk to strip lava, light sources and growing blocks from around nearby lair sites. It
 * asks Caverns for the lair in each grid cell within range, clears blocking cells from each lair's
 * tubes and converts lava beside them, then scans a 16-block margin around the chunk and replaces
 * qualifying blocks that lie close enough by the lair's own l.sd value. Static counters record the
 * work done for stats().
 */
package com.pelvanor.tempest.world.gen.caverns;

import com.mojang.serialization.MapCodec;
import com.pelvanor.tempest.art.CaveBlocks;
import com.pelvanor.tempest.art.LairBlocks;
import com.pelvanor.tempest.world.gen.ContinentLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HangingMossBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

public record CavernDarkenFeature() implements Feature {

    public static final CavernDarkenFeature INSTANCE = new CavernDarkenFeature();

    /**
     * The margin reaches past each side of the 16-wide chunk, so every pass covers 48 by 48
     * columns and writes into neighbouring chunks.
     */
    private static final int MARGIN = 16;
    /**
     * Lava is changed when its l.sd value or tube distance is below this; the tube search is also
     * padded by ceil(20.0) = 20 blocks.
     */
    static final double LAVA_RIND = 20.0;
    private static final double LIGHT_REACH = 6.0;
    private static final int ABOVE = 64;
    private static final double GROW_REACH = 10.0;

    /**
     * Static counters, updated atomically and never reset here; stats() returns them in the order
     * runs, lair runs, lights, growers, lava, magma.
     */
    private static final AtomicLong RUNS = new AtomicLong();
    private static final AtomicLong LAIR_RUNS = new AtomicLong();
    private static final AtomicLong LIGHTS = new AtomicLong();
    private static final AtomicLong GROWERS = new AtomicLong();
    private static final AtomicLong LAVA = new AtomicLong();
    private static final AtomicLong MAGMA = new AtomicLong();

    public static long[] stats() {
        return new long[] {RUNS.get(), LAIR_RUNS.get(), LIGHTS.get(),
                GROWERS.get(), LAVA.get(), MAGMA.get()};
    }

    static boolean grower(BlockState s) {
        return s.getBlock() instanceof HangingMossBlock
                || s.is(Blocks.BUDDING_AMETHYST)
                || s.getBlock() instanceof CaveBlocks.Glowcap;
    }

    /**
     * Tests two slices, halfway up the lair and four above its floor; a column counts if bodySd is
     * negative at either slice.
     */
    public static boolean overFootprint(Lair l, int x, int z) {
        return l.bodySd(x, l.floorY() + (l.height() / 2), z) < 0.0
                || l.bodySd(x, l.floorY() + 4, z) < 0.0;
    }

    public static int lavaTop(Lair l) {
        return l.topY() + 64;
    }

    public static final MapCodec<CavernDarkenFeature> CODEC =
            MapCodec.unit(CavernDarkenFeature.INSTANCE);

    @Override
    public MapCodec<CavernDarkenFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator,
                         RandomSource random, BlockPos origin) {
        ContinentLayout layout = Caverns.layout(generator);
        // With no layout, no config is looked up; either one missing ends the run after RUNS is
        // counted, so RUNS includes idle calls.
        CavernFeature cfg = layout == null ? null : Caverns.config(level.registryAccess());
        RUNS.incrementAndGet();
        if (cfg == null) return false;

        // Rounds down to the chunk corner, e.g. x = -5 gives -16 and x = 37 gives 32.
        int x0 = origin.getX() & ~15;
        int z0 = origin.getZ() & ~15;
        int cell = cfg.cell();
        int reach = 170;
        Caverns.Ctx ctx = new Caverns.Ctx(level.getSeed(), layout, generator,
                level.getLevel().getChunkSource().randomState(), level);

        boolean any = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Cell range covering 170 blocks on each side; with cell 64 and x0 = 32 this is
        // floorDiv(-138, 64) = -3 to floorDiv(218, 64) = 3, so seven cells per axis.
        for (int i = Math.floorDiv(x0 - reach, cell); i <= Math.floorDiv(x0 + 16 + reach, cell); i++) {
            for (int j = Math.floorDiv(z0 - reach, cell); j <= Math.floorDiv(z0 + 16 + reach, cell); j++) {
                Lair l = Caverns.site(cfg, ctx, i, j);
                if (l == null) continue;
                // Lairs whose kind reach plus margin misses the chunk on any side are skipped
                // before any work is done.
                int rw = l.kind().reach() + MARGIN;
                if (l.x() + rw < x0 || l.x() - rw >= x0 + 16
                        || l.z() + rw < z0 || l.z() - rw >= z0 + 16) continue;
                any |= clearWay(level, l, x0, z0, p);
                // A tighter box based on body size decides whether the block scan runs; the tube
                // clearing above only needed the wider box.
                int r = l.kind().body() + 2 + MARGIN;
                if (l.x() + r < x0 || l.x() - r >= x0 + 16
                        || l.z() + r < z0 || l.z() - r >= z0 + 16) continue;
                // Cavern lairs skip columns whose l.radial exceeds 1 + 22 / min(l.a(), l.b()); for
                // example, a minimum of 11 gives 3. Other shapes never skip a column.
                final double skip = l.kind().shape() == LairKind.Shape.CAVERN
                        ? 1.0 + 22.0 / Math.min(l.a(), l.b()) : Double.MAX_VALUE;
                // The scan runs from 10 below the floor, but never the world's bottom row, to 4
                // above the top.
                int yLo = Math.max(level.getMinY() + 1, l.floorY() - 10);
                int yHi = l.topY() + 4;
                LAIR_RUNS.incrementAndGet();
                for (int x = x0 - MARGIN; x < x0 + 16 + MARGIN; x++) {
                    for (int z = z0 - MARGIN; z < z0 + 16 + MARGIN; z++) {
                        if (l.kind().shape() == LairKind.Shape.CAVERN
                                && l.radial(x, z) > skip) continue;
                        for (int y = yLo; y <= yHi; y++) {
                            BlockState s = level.getBlockState(p.set(x, y, z));
                            boolean lava = s.getFluidState().is(FluidTags.LAVA);
                            boolean grow = !lava && grower(s);
                            // Light sources on the keep list are left alone, and lava is handled
                            // only as lava even when it emits light.
                            boolean light = !lava && s.getLightEmission() > 0 && !keep(s);
                            if (!lava && !grow && !light) continue;
                            double d = l.sd(x, y, z);
                            // Each class of block has its own cutoff: lava below 20, growers below
                            // 10, lights below 6.
                            if (d >= (lava ? LAVA_RIND : grow ? GROW_REACH : LIGHT_REACH)) continue;
                            BlockState rock = (y < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
                            if (lava) {
                                // Lava where l.sd is negative becomes air; elsewhere it becomes
                                // rock, deepslate below y 0.
                                level.setBlock(p, d < 0.0 ? Blocks.AIR.defaultBlockState() : rock, Block.UPDATE_CLIENTS);
                                LAVA.incrementAndGet();
                            } else if (s.is(Blocks.BUDDING_AMETHYST)) {
                                level.setBlock(p, Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                                GROWERS.incrementAndGet();
                            } else if (s.isSolidRender()) {
                                level.setBlock(p, rock, Block.UPDATE_CLIENTS);
                                (s.is(Blocks.MAGMA_BLOCK) ? MAGMA : LIGHTS).incrementAndGet();
                            } else {
                                // Non-solid blocks are cleared as a whole vertical run of the same
                                // block, scanning up to 8 above yHi and down to yLo, so a hanging
                                // column is removed in one step.
                                Block b = s.getBlock();
                                int up = y;
                                int down = y;
                                while (up + 1 <= yHi + 8 && level.getBlockState(p.set(x, up + 1, z)).is(b)) up++;
                                while (down - 1 >= yLo && level.getBlockState(p.set(x, down - 1, z)).is(b)) down--;
                                for (int k = down; k <= up; k++) {
                                    level.setBlock(p.set(x, k, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                                }
                                p.set(x, y, z);
                                (grow ? GROWERS : LIGHTS).incrementAndGet();
                            }
                            any = true;
                        }
                        // Separately, over the footprint, every lava block from one below the
                        // floor up to lavaTop (capped at the world's top) is replaced, whatever
                        // its distance.
                        if (overFootprint(l, x, z)) {
                            int top = Math.min(level.getMaxY(), lavaTop(l));
                            for (int y = l.floorY() - 1; y <= top; y++) {
                                if (!level.getFluidState(p.set(x, y, z)).is(FluidTags.LAVA)) continue;
                                level.setBlock(p, l.sd(x, y, z) < 0.0
                                        ? Blocks.AIR.defaultBlockState()
                                        : (y < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState(), 2);
                                LAVA.incrementAndGet();
                                any = true;
                            }
                        }
                    }
                }
            }
        }
        return any;
    }

    /**
     * Works on the lair's tubes near the chunk in two passes: first it clears every blocking cell
     * inside a tube, then it converts lava lying within 20 of any nearby tube inside their shared
     * bounding box. It returns whether any block changed.
     */
    private static boolean clearWay(WorldGenLevel level, Lair l, int x0, int z0, BlockPos.MutableBlockPos p) {
        boolean any = false;
        int g = (int) Math.ceil(LAVA_RIND);
        List<double[]> near = new ArrayList<>();
        int ux0 = Integer.MAX_VALUE;
        int ux1 = Integer.MIN_VALUE;
        int uy0 = Integer.MAX_VALUE;
        int uy1 = Integer.MIN_VALUE;
        int uz0 = Integer.MAX_VALUE;
        int uz1 = Integer.MIN_VALUE;
        for (double[] t : l.way()) {
            // Only tubes that Lair.touches reports near the chunk, with padding 16 + 20, are used.
            if (!Lair.touches(t, 0, x0, z0, 16 + g)) continue;
            near.add(t);
            // Per-tube box: t[0]/t[3] span x, t[1]/t[4] span y and t[2]/t[5] span z, padded by
            // t[6] sideways and t[7] vertically; the union box is widened a further 20 for the
            // lava pass.
            int ax = (int) Math.floor(Math.min(t[0], t[3]) - t[6]);
            int bx = (int) Math.ceil(Math.max(t[0], t[3]) + t[6]);
            int ay = (int) Math.floor(Math.min(t[1], t[4]) - t[7]);
            int by = (int) Math.ceil(Math.max(t[1], t[4]) + t[7]);
            int az = (int) Math.floor(Math.min(t[2], t[5]) - t[6]);
            int bz = (int) Math.ceil(Math.max(t[2], t[5]) + t[6]);
            ux0 = Math.min(ux0, ax - g);
            ux1 = Math.max(ux1, bx + g);
            uy0 = Math.min(uy0, ay - g);
            uy1 = Math.max(uy1, by + g);
            uz0 = Math.min(uz0, az - g);
            uz1 = Math.max(uz1, bz + g);
            for (int x = Math.max(ax, x0 - MARGIN); x <= Math.min(bx, x0 + 15 + MARGIN); x++) {
                for (int z = Math.max(az, z0 - MARGIN); z <= Math.min(bz, z0 + 15 + MARGIN); z++) {
                    for (int y = Math.max(ay, level.getMinY() + 1); y <= Math.min(by, level.getMaxY()); y++) {
                        if (Lair.tubeDistance(t, x, y, z) >= 0.0) continue;
                        BlockState s = level.getBlockState(p.set(x, y, z));
                        // Air, collision-free blocks, blocks with block entities and lair blocks
                        // stay in place; only the remaining blocking cells become air.
                        if (s.isAir() || s.getCollisionShape(level, p).isEmpty()
                                || s.hasBlockEntity() || LairBlocks.ALL.contains(s.getBlock())) continue;
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        any = true;
                    }
                }
            }
        }
        // With no nearby tubes the union box still holds its MAX/MIN starting values, so the lava
        // pass is skipped.
        if (near.isEmpty()) return any;
        for (int x = Math.max(ux0, x0 - MARGIN); x <= Math.min(ux1, x0 + 15 + MARGIN); x++) {
            for (int z = Math.max(uz0, z0 - MARGIN); z <= Math.min(uz1, z0 + 15 + MARGIN); z++) {
                for (int y = Math.max(uy0, level.getMinY() + 1); y <= Math.min(uy1, level.getMaxY()); y++) {
                    if (!level.getFluidState(p.set(x, y, z)).is(FluidTags.LAVA)) continue;
                    boolean close = false;
                    for (double[] t : near) {
                        if (Lair.tubeDistance(t, x, y, z) < LAVA_RIND) {
                            close = true;
                            break;
                        }
                    }
                    if (!close) continue;
                    level.setBlock(p, l.sd(x, y, z) < 0.0
                            ? Blocks.AIR.defaultBlockState()
                            : (y < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState(), 2);
                    LAVA.incrementAndGet();
                    any = true;
                }
            }
        }
        return any;
    }

    public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("c", "ores"));

    /**
     * Light-emitting blocks that place() leaves untouched: three lair blocks, fire, and anything
     * in the c:ores tag.
     */
    public static boolean keep(BlockState s) {
        if (s.is(LairBlocks.PALE_LAIR_FUNGUS)
                || s.is(LairBlocks.GLOWING_EGG_CLUSTER)
                || s.is(LairBlocks.DRAGON_HOARD_BED)) {
            return true;
        }
        return s.is(Blocks.FIRE) || s.is(ORES);
    }
}
