/*
 * Carves a winding tube through canaat rock by sweeping a sphere along a shallow, randomly aimed
 * axis centred on the origin. Each swept block becomes crystal-veined rock, or a crystal core near
 * the thick middle. Every written position goes into a list that a second pass walks to bud
 * clusters into neighbouring air. The feature reports success only when at least one block was
 * replaced.
 */
package com.pelvanor.tempest.world.gen.caves.canaat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksCanaat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * A winding crystal vein through canaat rock: crystal-veined rock with a
 * crystal-block core where the vein is thickest, and crystal clusters
 * budding into the air beside it.
 */
public record CrystalVeinFeature(int minLength, int maxLength, float clusters)
        implements Feature {

    public static final MapCodec<CrystalVeinFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(2, 20).optionalFieldOf("min_length", 8).forGetter(CrystalVeinFeature::minLength),
            Codec.intRange(2, 20).optionalFieldOf("max_length", 18).forGetter(CrystalVeinFeature::maxLength),
            Codec.floatRange(0, 1).optionalFieldOf("clusters", 0.45f).forGetter(CrystalVeinFeature::clusters)
    ).apply(i, CrystalVeinFeature::new));

    public MapCodec<CrystalVeinFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // With the defaults 8 and 18, nextInt(11) gives lengths 8 to 18. If maxLength is below
        // minLength, the bound clamps to 1 and the length is just minLength.
        int len = minLength + random.nextInt(Math.max(1, maxLength - minLength + 1));
        float yaw = random.nextFloat() * ((float) Math.PI * 2);
        // Pitch lies in [-0.6, 0.6) radians, so the vein never climbs or drops more than about 34
        // degrees.
        float pitch = (random.nextFloat() - 0.5f) * 1.2f; // shallow pitch
        // A unit direction vector built from yaw and pitch.
        double dx = Mth.cos(yaw) * Mth.cos(pitch);
        double dy = Mth.sin(pitch);
        double dz = Mth.sin(yaw) * Mth.cos(pitch);
        // center the vein on the origin
        double sx = pos.getX() + 0.5 - dx * len / 2.0;
        double sy = pos.getY() + 0.5 - dy * len / 2.0;
        double sz = pos.getZ() + 0.5 - dz * len / 2.0;
        // the wobble: a sideways sine perpendicular to the axis plus a
        // smaller vertical one
        double wob = random.nextDouble() * Math.PI * 2.0;
        double wobAmp = 0.8 + random.nextDouble();

        BlockState vein = CaveBlocksCanaat.CRYSTAL_VEINED_CANAAT_ROCK.defaultBlockState();
        BlockState core = CaveBlocksCanaat.CANAAT_CRYSTAL_BLOCK.defaultBlockState();
        List<BlockPos> placed = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Half-block steps make consecutive spheres overlap, so the tube has no gaps; t runs from
        // 0 to len inclusive.
        for (double t = 0; t <= len; t += 0.5) {
            // thickest in the middle
            double f = t / len;
            // The sideways wobble is applied along (-dz, dx), which is horizontal and
            // perpendicular to the axis. x and z share one sine term.
            double cx = sx + dx * t + Math.sin(wob + f * 5.0) * wobAmp * -dz;
            double cy = sy + dy * t + Math.sin(wob * 1.7 + f * 4.0) * 0.6;
            double cz = sz + dz * t + Math.sin(wob + f * 5.0) * wobAmp * dx;
            // The radius is 0.7 at both ends and 1.6 at the middle (f = 0.5). So ri is 1 near the
            // ends and 2 where r exceeds 1.
            double r = 0.7 + 0.9 * Math.sin(Math.PI * f);
            int ri = (int) Math.ceil(r);
            for (int ox = -ri; ox <= ri; ox++) {
                for (int oy = -ri; oy <= ri; oy++) {
                    for (int oz = -ri; oz <= ri; oz++) {
                        int bx = Mth.floor(cx) + ox;
                        int by = Mth.floor(cy) + oy;
                        int bz = Mth.floor(cz) + oz;
                        double ex = bx + 0.5 - cx;
                        double ey = by + 0.5 - cy;
                        double ez = bz + 0.5 - cz;
                        double d2 = ex * ex + ey * ey + ez * ez;
                        // A block counts as inside when its centre lies within r of the current
                        // sphere centre.
                        if (d2 > r * r) {
                            continue;
                        }
                        p.set(bx, by, bz);
                        if (!level.ensureCanWrite(p)) {
                            continue;
                        }
                        BlockState at = level.getBlockState(p);
                        // Blocks this vein already wrote are skipped, so overlapping spheres
                        // neither re-roll core versus vein nor add duplicates to the list.
                        // Non-rock, rubble and mine timber are left alone.
                        if (at.is(CaveBlocksCanaat.CANAAT_CRYSTAL_BLOCK)
                                || at.is(CaveBlocksCanaat.CRYSTAL_VEINED_CANAAT_ROCK)
                                || !CanaatCaves.rock(at)
                                || at.is(CaveBlocksCanaat.CANAAT_RUBBLE)
                                || at.is(CaveBlocksCanaat.OLD_MINE_TIMBER)) {
                            continue;
                        }
                        // a crystal core near the center of the thick
                        // sections, veined rock everywhere else
                        boolean heart = r > 1.2 && d2 < 0.36 * r * r && random.nextFloat() < 0.6;
                        level.setBlock(p, heart ? core : vein, Block.UPDATE_CLIENTS);
                        // p is reused for every block, so an immutable copy is stored.
                        placed.add(p.immutable());
                    }
                }
            }
        }
        // crystal clusters budding into the air next to the vein, facing away from it
        for (BlockPos v : placed) {
            for (Direction d : Direction.values()) {
                BlockPos out = v.relative(d);
                // Each of the six faces rolls on its own against clusters. A value of 0 disables
                // buds, and 1 buds every face that passes the later checks.
                if (random.nextFloat() >= clusters || !level.ensureCanWrite(out)) {
                    continue;
                }
                BlockState at = level.getBlockState(out);
                // Only air is replaced, so vein blocks and other clusters are never overwritten.
                // Facing d points away from the vein block.
                if (at.isAir()) {
                    level.setBlock(out, CaveBlocksCanaat.CANAAT_CRYSTAL_CLUSTER.defaultBlockState()
                            .setValue(AmethystClusterBlock.FACING, d), 2);
                }
            }
        }
        return !placed.isEmpty();
    }
}
