package com.pelvanor.tempest.world.realm.daemon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.DaemonRealmBlocks;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * One generator for all the daemon realm's small surface decor: the lilac pillars, the thorn trees,
 * the spires, the crags, the obelisks, the vert fronds, and the bleu crystal clusters. Each kind is
 * placed only on a block of its matching ground material (a crag on rouge cinderstone, a spire on
 * blanc stone, and so on), and only where the spot itself is air.
 */
public record DaemonDecorFeature(DaemonDecorFeature.Kind kind) implements Feature {

    public static final MapCodec<DaemonDecorFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i
        .group(Kind.CODEC.fieldOf("kind").forGetter(DaemonDecorFeature::kind))
        .apply(i, DaemonDecorFeature::new));

    public enum Kind implements StringRepresentable {
        PILLARS, THORNS, SPIRES, CRAGS, OBELISKS, FRONDS, CRYSTALS;

        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public MapCodec<DaemonDecorFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        BlockState ground = level.getBlockState(pos.below());
        // Both checks come before the ground test, so for every kind a spot under a non-air block
        // or over a non-solid one fails.
        if (!ground.isSolid() || !level.getBlockState(pos).isAir()) return false;
        return switch (kind) {
            // The ground test short-circuits: on the wrong material the shape method is never
            // called and no random values are drawn.
            case PILLARS -> ground.is(DaemonRealmBlocks.GILDED_DUST) && pillar(level, random, pos);
            case THORNS -> ground.is(DaemonRealmBlocks.VIOLET_SOIL) && thorn(level, random, pos);
            // Spire: height 7 to 15, foot radius 1.6 to 2.6, lean 0.35 growing by 0.05 a layer.
            case SPIRES -> ground.is(DaemonRealmBlocks.BLANC_STONE)
                && spike(level, random, pos, 7 + random.nextInt(9), 1.6 + random.nextDouble(), 0.35, 0.05, DaemonRealmBlocks.BLANC_STONE.defaultBlockState());
            // Crag: height 4 to 11, foot radius 1.3 to 2.1, a fixed lean of 0.45.
            case CRAGS -> ground.is(DaemonRealmBlocks.ROUGE_CINDERSTONE)
                && spike(level, random, pos, 4 + random.nextInt(8), 1.3 + random.nextDouble() * 0.8, 0.45, 0.0, DaemonRealmBlocks.ROUGE_CINDERSTONE.defaultBlockState());
            // Obelisk: height 9 to 21, foot radius 1.2 to 1.8, a fixed lean of 0.08.
            case OBELISKS -> ground.is(DaemonRealmBlocks.NOIR_GLASSROCK)
                && spike(level, random, pos, 9 + random.nextInt(13), 1.2 + random.nextDouble() * 0.6, 0.08, 0.0, DaemonRealmBlocks.NOIR_GLASSROCK.defaultBlockState());
            case FRONDS -> ground.is(DaemonRealmBlocks.VERT_MOSS) && fronds(level, random, pos);
            case CRYSTALS -> ground.is(DaemonRealmBlocks.BLEU_SLATE) && crystals(level, random, pos);
        };
    }

    // a tapering column: radius r0 at the foot (which starts two blocks underground) down to a point at the tip,
    // each layer shifted further along a random horizontal direction; the shift per layer starts at lean and
    // grows by curve each layer, so a non-zero curve bends it more the higher it gets
    static boolean spike(WorldGenLevel level, RandomSource random, BlockPos pos, int h, double r0, double lean, double curve, BlockState s) {
        double a = random.nextDouble() * Math.PI * 2;
        double dx = Math.cos(a), dz = Math.sin(a);
        double ox = 0, oz = 0, drift = lean;
        for (int y = -2; y < h; y++) {
            // t is held at 0 below ground, so the two buried layers keep the full foot radius.
            double t = Math.max(0, y / (double) h);
            // The 0.35 keeps the top layer a single block. At y = h - 1, r is r0 / h + 0.35, at
            // most 0.875 for these callers, and only the centre passes the circle test.
            double r = r0 * (1 - t) + 0.35;
            int ri = (int) Math.ceil(r);
            for (int x = -ri; x <= ri; x++) {
                for (int z = -ri; z <= ri; z++) {
                    // Example: r0 = 2 at y = 0 gives r = 2.35, so (2, 1) passes (5 ≤ 5.67) and (2,
                    // 2) does not.
                    if (x * x + z * z > r * r + 0.15) continue;
                    set(level, pos.offset(x, y, z), s, ox, oz);
                }
            }
            // Drift is added after a layer is placed, and only from the ground layer on. The
            // buried layers and the ground layer stay centred, and the first shift shows at y = 1.
            if (y >= 0) { ox += dx * drift; oz += dz * drift; drift += curve; }
        }
        return true;
    }

    private static void set(WorldGenLevel level, BlockPos p, BlockState s, double ox, double oz) {
        // The whole layer shares one rounded offset, so each layer moves as a rigid disc.
        BlockPos q = p.offset((int) Math.round(ox), 0, (int) Math.round(oz));
        BlockState at = level.getBlockState(q);
        // A block that is neither air, replaceable nor solid is left in place, leaving a gap in
        // the spike.
        if (at.isAir() || at.canBeReplaced() || at.isSolid()) level.setBlock(q, s, Block.UPDATE_CLIENTS);
    }

    // a standing column one time in four, otherwise a fallen one lying on its side
    static boolean pillar(WorldGenLevel level, RandomSource random, BlockPos pos) {
        BlockState col = DaemonRealmBlocks.LILAC_PILLAR.defaultBlockState();
        if (random.nextInt(4) == 0) {
            int h = 3 + random.nextInt(5);
            Direction lean = Direction.Plane.HORIZONTAL.getRandomDirection(random);
            // Starting at -1 buries the foot one block, replacing the ground block under the spot.
            for (int y = -1; y < h; y++) {
                BlockPos p = pos.above(y);
                // Only the top two blocks shift, and only when h is 5 to 7. A column 3 or 4 high
                // stays straight.
                if (y >= h - 2 && h > 4) p = p.relative(lean); // a slight bend near the top
                level.setBlock(p, col.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y), Block.UPDATE_CLIENTS);
            }
            return true;
        }
        Direction.Axis axis = random.nextBoolean() ? Direction.Axis.X : Direction.Axis.Z;
        // Fallen columns always run toward positive x or z from the spot.
        Direction along = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        int len = 4 + random.nextInt(6);
        // one time in three the fallen column is broken by a one-block gap
        int gap = random.nextInt(3) == 0 ? 2 + random.nextInt(len - 2) : -1;
        for (int i = 0; i < len; i++) {
            if (i == gap) continue;
            // With len at most 9, this sinks i = 3 and i = 8.
            BlockPos p = pos.relative(along, i).below(i % 5 == 3 ? 1 : 0); // the fourth block of every five sinks one down
            level.setBlock(p, col.setValue(RotatedPillarBlock.AXIS, axis), Block.UPDATE_CLIENTS);
        }
        return true;
    }

    // a thorn tree: a single wavering trunk of thornwood, near-vertical, with root stubs at its foot
    // and short side thorns from the fourth block up
    static boolean thorn(WorldGenLevel level, RandomSource random, BlockPos pos) {
        BlockState wood = DaemonRealmBlocks.THORNWOOD.defaultBlockState();
        int h = 6 + random.nextInt(8);
        double a = random.nextDouble() * Math.PI * 2;
        double x = 0, z = 0;
        double bend = 0.12 + random.nextDouble() * 0.2; // small: near-vertical, a faint early lean
        for (int y = 0; y < h; y++) {
            BlockPos p = pos.offset((int) Math.round(x), y, (int) Math.round(z));
            level.setBlock(p, wood.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y), Block.UPDATE_CLIENTS);
            // Root stubs overwrite whatever is beside the trunk. The side thorns, by contrast,
            // only fill air.
            if (y < 2) for (Direction d : Direction.Plane.HORIZONTAL) if (random.nextInt(3) == 0)
                level.setBlock(p.relative(d), wood.setValue(RotatedPillarBlock.AXIS, d.getAxis()), Block.UPDATE_CLIENTS);
            if (y >= 3 && random.nextInt(3) == 0) { // a short lateral thorn
                Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(random);
                int n = 2 + random.nextInt(3);
                BlockPos q = p;
                for (int k = 0; k < n; k++) {
                    q = q.relative(d);
                    // The thorn climbs one block on its second and fourth steps, so a 4-long thorn
                    // ends 2 above its start.
                    if (k % 2 == 1) q = q.above();
                    if (level.getBlockState(q).isAir()) level.setBlock(q, wood.setValue(RotatedPillarBlock.AXIS, d.getAxis()), Block.UPDATE_CLIENTS);
                }
            }
            // The offset accumulates as a fraction, and rounding decides which column each layer
            // lands in.
            x += Math.cos(a) * bend;
            z += Math.sin(a) * bend;
            a += (random.nextDouble() - 0.5) * 0.6; // wavers as it climbs
            bend += 0.03; // leans a touch more with height
        }
        return true;
    }

    // a patch of vert fronds: up to fourteen tries around the spot, each only on air above vert moss
    static boolean fronds(WorldGenLevel level, RandomSource random, BlockPos pos) {
        BlockState f = DaemonRealmBlocks.VERT_FRONDS.defaultBlockState();
        boolean any = false;
        for (int i = 0; i < 14; i++) {
            // Offsets span -3 to 3 across and -1 to 1 up, so fronds can land a block above or
            // below the spot on uneven moss.
            BlockPos p = pos.offset(random.nextInt(7) - 3, random.nextInt(3) - 1, random.nextInt(7) - 3);
            if (level.getBlockState(p).isAir() && level.getBlockState(p.below()).is(DaemonRealmBlocks.VERT_MOSS)) {
                level.setBlock(p, f, Block.UPDATE_CLIENTS);
                any = true;
            }
        }
        // This is false only when none of the 14 tries placed a frond.
        return any;
    }

    // a bleu crystal cluster: a slate column one to four blocks high capped with an upward crystal,
    // crystals pointing out of its sides here and there, and loose upward shards around its base
    static boolean crystals(WorldGenLevel level, RandomSource random, BlockPos pos) {
        BlockState slate = DaemonRealmBlocks.BLEU_SLATE.defaultBlockState();
        BlockState cry = DaemonRealmBlocks.BLEU_CRYSTAL.defaultBlockState();
        int h = 1 + random.nextInt(4);
        // The column starts at the air spot itself, on top of the slate ground.
        for (int y = 0; y < h; y++) level.setBlock(pos.above(y), slate, Block.UPDATE_CLIENTS);
        level.setBlock(pos.above(h), cry.setValue(BlockStateProperties.FACING, Direction.UP), Block.UPDATE_CLIENTS);
        for (int y = 0; y < h; y++) for (Direction d : Direction.Plane.HORIZONTAL)
            if (random.nextInt(4) == 0 && level.getBlockState(pos.above(y).relative(d)).isAir())
                level.setBlock(pos.above(y).relative(d), cry.setValue(BlockStateProperties.FACING, d), Block.UPDATE_CLIENTS);
        for (int i = 0; i < 5; i++) { // loose shards scattered around the plinth base
            BlockPos p = pos.offset(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
            // Shards stay at the spot's own height. The centre is slate by now, so it never gets
            // one.
            if (level.getBlockState(p).isAir() && level.getBlockState(p.below()).isSolid())
                level.setBlock(p, cry.setValue(BlockStateProperties.FACING, Direction.UP), Block.UPDATE_CLIENTS);
        }
        return true;
    }
}
