package com.pelvanor.tempest.world.realm.daemon.domain.jaune;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksCold;
import com.pelvanor.tempest.art.DaemonDomainBlocksA;
import com.pelvanor.tempest.art.DaemonRealmBlocks;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Every ruin shape of the Jaune domain as one feature, the shape picked by {@link Kind}.
 */
public record JauneFeature(Kind kind) implements Feature {

    public static final MapCodec<JauneFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Kind.CODEC.fieldOf("kind").forGetter(JauneFeature::kind)
    ).apply(i, JauneFeature::new));

    public enum Kind implements StringRepresentable {
        COLOSSUS, ARCH, PALACE, ISLE, DEBRIS, RUBBLE;

        /**
         * Config names are the lowercase forms from getSerializedName, such as "colossus".
         */
        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    static BlockState pillar(Direction.Axis axis) {
        return DaemonRealmBlocks.LILAC_PILLAR.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis);
    }

    static final BlockState MASONRY = DaemonDomainBlocksA.LILAC_MASONRY.defaultBlockState();
    static final BlockState GILDED = DaemonDomainBlocksA.GILDED_MASONRY.defaultBlockState();
    static final BlockState CRAG = DaemonDomainBlocksA.GILDED_CRAG.defaultBlockState();
    static final BlockState DUST = DaemonRealmBlocks.GILDED_DUST.defaultBlockState();
    static final BlockState SUN = DaemonDomainBlocksA.SUNSTONE.defaultBlockState();

    /** A sunstone orb — a sunstone block and its six neighbours. */
    static void orb(DomainKitA.Writer w, int x, int y, int z) {
        w.set(x, y, z, SUN);
        for (Direction d : Direction.values()) w.set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ(), SUN);
    }

    public MapCodec<JauneFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        DomainKitA.Writer w = new DomainKitA.Writer(level, pos);
        return switch (kind) {
            case COLOSSUS -> colossus(w, random, pos);
            // Arch and rubble are anchored on the surface here; the other kinds find their own
            // height.
            case ARCH -> arch(w, random, ground(w, pos));
            case PALACE -> palace(w, random, pos, false);
            case ISLE -> isle(w, random, pos);
            case DEBRIS -> debris(w, random, pos);
            case RUBBLE -> rubble(w, random, ground(w, pos));
        };
    }

    // ---------- column anchoring ----------

    /** The column's surface from the writer's heightmap; falls back to {@code pos} when it has none. */
    static BlockPos ground(DomainKitA.Writer w, BlockPos pos) {
        int y = w.top(pos.getX(), pos.getZ());
        // With no surface value, pos keeps its own y.
        return y == Integer.MIN_VALUE ? pos : new BlockPos(pos.getX(), y, pos.getZ());
    }

    /** Jaune's open ground: at most y 106, off the peaks, standing on dust or crag, and away from
     *  the gates by {@code gate} blocks. */
    static boolean groundOk(DomainKitA.Writer w, int x, int y, int z, int gate) {
        // Allows at most y 106 and a peaks value of at most 2.0. The block below must be gilded
        // dust or crag.
        if (y > 106 || JauneShape.peaks(x, z) > 2.0) return false;
        BlockState g = w.get(x, y - 1, z);
        if (!g.is(DaemonRealmBlocks.GILDED_DUST) && !g.is(DaemonDomainBlocksA.GILDED_CRAG)) return false;
        return !DomainKitA.nearGate(w.level, x, z, gate);
    }

    // ---------- colossus: a toppled/standing ruin ----------

    static boolean colossus(DomainKitA.Writer w, RandomSource rnd, BlockPos pos) {
        // Snaps to the chunk's 16-block cell, also for negatives, then takes its centre with up to
        // 2 blocks of jitter either way. For example x = -21 gives -32 + 8 = -24, then -26..-22.
        int ox = (pos.getX() & ~15) + 8 + rnd.nextInt(5) - 2;
        int oz = (pos.getZ() & ~15) + 8 + rnd.nextInt(5) - 2;
        int oy = w.top(ox, oz);
        if (!groundOk(w, ox, oy, oz, 44)) return false;
        // Three in ten stand; the rest lie fallen.
        if (rnd.nextInt(10) < 3) standing(w, rnd, ox, oy, oz);
        else fallen(w, rnd, ox, oz);
        return true;
    }

    /** The one still standing: a tilted lilac column, a few masonry blocks shed at its foot, maybe a
     *  sunstone orb on top, and a drum lying beside it. */
    static void standing(DomainKitA.Writer w, RandomSource rnd, int ox, int oy, int oz) {
        double r = 1.8 + rnd.nextDouble() * 1.2;
        int h = 12 + rnd.nextInt(13);
        double a = rnd.nextDouble() * Math.PI * 2;
        double tilt = 0.06 + rnd.nextDouble() * 0.16;
        int ri = (int) Math.ceil(r);
        for (int y = -3; y < h; y++) {
            // Max(0, y) keeps the three buried layers straight under the origin, so the lean
            // starts at ground level. With tilt 0.2 the layer at y = 10 sits 2 blocks over along
            // a.
            int sx = (int) Math.round(Math.cos(a) * tilt * Math.max(0, y));
            int sz = (int) Math.round(Math.sin(a) * tilt * Math.max(0, y));
            for (int i = -ri; i <= ri; i++) {
                for (int j = -ri; j <= ri; j++) {
                    // The 0.2 slack rounds the disc out. For r = 2 it takes (2, 0) but not (2, 1).
                    if (i * i + j * j > r * r + 0.2) continue;
                    // Each column's top is lowered by an amount keyed on its position rather than
                    // drawn from rnd, so the crown is ragged.
                    int end = h - (int) (3 * DomainKitA.hash(ox + i, oz + j, 611)); // rough crown
                    if (y >= end) continue;
                    w.set(ox + i + sx, oy + y, oz + j + sz, pillar(Direction.Axis.Y));
                }
            }
        }
        // the foundation blocks it shed
        for (int k = 0; k < 6; k++) {
            // Draws i and j from -ri - 1 to ri + 1, one ring wider than the shaft.
            int i = rnd.nextInt(2 * ri + 3) - ri - 1, j = rnd.nextInt(2 * ri + 3) - ri - 1;
            w.set(ox + i, oy - 1, oz + j, MASONRY);
        }
        // a sunstone head, and a fallen drum beside it
        if (rnd.nextInt(5) < 2) {
            // Uses the same tilt * h offset as the shaft's top layer, so the orb lands on the
            // leaned top rather than over the origin.
            int sx = (int) Math.round(Math.cos(a) * tilt * h), sz = (int) Math.round(Math.sin(a) * tilt * h);
            orb(w, ox + sx, oy + h + 1, oz + sz);
        }
        int len = 3 + rnd.nextInt(4);
        drum(w, ox + (int) (Math.cos(a) * (h * 0.6 + 2)), oz + (int) (Math.sin(a) * (h * 0.6 + 2)), a + 1.2, len, r * 0.9);
    }

    /** The one that fell: a line of lilac drums lying on the ground, with a masonry mound at its
     *  far end. */
    static void fallen(DomainKitA.Writer w, RandomSource rnd, int ox, int oz) {
        double a = rnd.nextDouble() * Math.PI * 2;
        double r = 2.0 + rnd.nextDouble() * 1.5;
        int len = 18 + rnd.nextInt(17);
        double dx = Math.cos(a), dz = Math.sin(a);
        double s = -len / 2.0;
        // drums in line, each slightly turned and sitting on the ground below it
        for (int drums = 0; s < len / 2.0 - 2; drums++) {
            int dl = 5 + rnd.nextInt(4);
            double mid = s + dl / 2.0;
            drum(w, (int) Math.round(ox + dx * mid), (int) Math.round(oz + dz * mid),
                    a + (rnd.nextDouble() - 0.5) * 0.25, dl, r);
            s += dl + (rnd.nextInt(3) == 0 ? 1 + rnd.nextInt(3) : 0); // sometimes a gap between drums
        }
        // the mound at the far end, only if the ground there is near the same height
        int cx = (int) Math.round(ox + dx * (len / 2.0 + 1)), cz = (int) Math.round(oz + dz * (len / 2.0 + 1));
        int cy = w.top(cx, cz);
        // The mound is built only when the far end's surface is within 7 blocks of the surface at
        // the origin.
        if (cy != Integer.MIN_VALUE && Math.abs(cy - w.top(ox, oz)) < 8) {
            int rc = (int) Math.ceil(r) + 1;
            for (int i = -rc; i <= rc; i++) for (int j = -rc; j <= rc; j++) for (int y = -1; y < 2 * rc - 1; y++) {
                double along = i * dx + j * dz;
                // Keeps only a band about 2.4 blocks thick along the fall line, so the mound
                // stands as a wall across the end of the line.
                if (Math.abs(along) > 1.2) continue;
                double across = -i * dz + j * dx;
                // Height is at most 2 rc - 2, lowered per column by a position hash. For r = 2.0,
                // rc = 3 and the wall rises at most to y = 4 above the sunk first layer.
                if (Math.abs(across) > rc || y > 2 * rc - 2 - (int) (2 * DomainKitA.hash(cx + i, cz + j, 612))) continue;
                w.set(cx + i, cy - 1 + y, cz + j, rnd.nextInt(5) == 0 ? GILDED : MASONRY);
            }
        }
    }

    /** A horizontal lilac drum lying on the ground along direction {@code a}. */
    static void drum(DomainKitA.Writer w, int x, int z, double a, int len, double r) {
        int gy = w.top(x, z);
        // Drums are skipped on columns without a surface and above y 110.
        if (gy == Integer.MIN_VALUE || gy > 110) return; // no drums on high ground
        double dx = Math.cos(a), dz = Math.sin(a);
        // Blocks can only point along an axis, so the drum uses the horizontal axis nearest its
        // real direction.
        Direction.Axis axis = Math.abs(dx) > Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z;
        // Puts the drum's axis only 0.45 r above the surface block, so its lower part is sunk into
        // the ground. For r = 2, the axis is at gy - 0.1 and the lowest ring at gy - 2.
        double cy = gy - 1 + r * 0.45;
        int ri = (int) Math.ceil(r);
        // Half-block steps keep a drum laid on a diagonal free of holes after rounding to blocks.
        for (double t = -len / 2.0; t <= len / 2.0; t += 0.5) {
            for (int u = -ri; u <= ri; u++) {
                for (int v = -ri; v <= ri; v++) {
                    if (u * u + v * v > r * r + 0.2) continue;
                    // Rotates the (t, u) offsets by a. t runs along the drum and u across it,
                    // while v stays vertical.
                    int bx = (int) Math.round(x + dx * t - dz * u), bz = (int) Math.round(z + dz * t + dx * u);
                    w.set(bx, (int) Math.round(cy + v), bz, pillar(axis));
                }
            }
        }
    }

    // ---------- the arch: walls, torii, broken spans ----------

    static boolean arch(DomainKitA.Writer w, RandomSource rnd, BlockPos pos) {
        int ox = pos.getX(), oz = pos.getZ(), oy = pos.getY();
        if (!groundOk(w, ox, oy, oz, 36)) return false;
        boolean alongX = rnd.nextBoolean();
        int kind = rnd.nextInt(3);
        switch (kind) {
            case 0 -> { // a ruined wall, maybe with a window through its middle
                int width = 4 + rnd.nextInt(4);
                int h = 6 + rnd.nextInt(7);
                boolean window = rnd.nextBoolean();
                for (int i = 0; i < width; i++) {
                    // The two end columns are two blocks lower than the middle.
                    int top = h - (int) (4 * DomainKitA.hash(ox + i, oz, 621)) - (i != 0 && i != width - 1 ? 0 : 2);
                    for (int y = -2; y < top; y++) {
                        for (int t = 0; t < 2; t++) { // two courses deep
                            // The window is two blocks wide around width / 2, at y 3 to 5.
                            if (window && y >= 3 && y <= 5 && i >= width / 2 - 1 && i <= width / 2) continue;
                            int bx = alongX ? ox + i : ox + t, bz = alongX ? oz + t : oz + i;
                            w.set(bx, oy + y, bz, y == 2 && rnd.nextInt(3) > 0 ? GILDED : MASONRY);
                        }
                    }
                }
            }
            default -> { // a torii: two columns and a gilt lintel; the third kind breaks one side
                int span = 6 + rnd.nextInt(4);
                int h = 9 + rnd.nextInt(6);
                boolean broken = kind == 2;
                for (int side = 0; side < 2; side++) {
                    // A broken torii's second post is only 2 to 5 blocks high.
                    int ch = broken && side == 1 ? 2 + rnd.nextInt(4) : h;
                    int px = alongX ? ox + side * span : ox, pz = alongX ? oz : oz + side * span;
                    for (int y = -2; y < ch; y++) {
                        // the post, its whole top capped in masonry, a broken top left ragged
                        for (Direction d : new Direction[]{null, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                            int bx = px + (d == null ? 0 : d.getStepX()), bz = pz + (d == null ? 0 : d.getStepZ());
                            // On a full-height post the four side blocks of the top layer become
                            // masonry, which with the corners below forms a 3x3 cap.
                            if (d != null && y >= ch - 1 && ch == h) { w.set(bx, oy + y, bz, MASONRY); continue; }
                            // Only broken posts have ch < h; their top layer keeps a side block
                            // only where the position hash is at most 0.5.
                            if (d != null && y > ch - 2 && ch < h && DomainKitA.hash(bx, bz, 622) > 0.5) continue;
                            w.set(bx, oy + y, bz, pillar(Direction.Axis.Y));
                        }
                    }
                    if (ch == h) {
                        for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                            // For north and south this fills the cap's four corners at x ± 1. For
                            // east and west both writes hit the same side block that was already
                            // capped.
                            w.set(px + d.getStepX() + (d.getStepZ() != 0 ? 1 : 0), oy + h - 1, pz + d.getStepZ(), MASONRY);
                            w.set(px + d.getStepX() - (d.getStepZ() != 0 ? 1 : 0), oy + h - 1, pz + d.getStepZ(), MASONRY);
                        }
                    }
                }
                // the lintel: a gilt course under a lying pillar, a little wider than the posts
                int end = broken ? span / 2 : span;
                // A whole lintel overhangs each post by one block. A broken one stops at half the
                // span with no overhang on that end.
                for (int i = -1; i <= end + (broken ? 0 : 1); i++) {
                    for (int y = 0; y < 2; y++) {
                        int bx = alongX ? ox + i : ox, bz = alongX ? oz : oz + i;
                        w.set(bx, oy + h + y, bz, y == 0 ? GILDED : pillar(alongX ? Direction.Axis.X : Direction.Axis.Z));
                    }
                }
                if (rnd.nextBoolean()) {
                    int m = (broken ? span / 2 : span) / 2;
                    // Orb centre at h + 3 puts its lowest block on the lying pillar at h + 1.
                    orb(w, alongX ? ox + m : ox, oy + h + 3, alongX ? oz : oz + m);
                }
                if (broken) drum(w, alongX ? ox + span + 3 : ox + 2, alongX ? oz + 2 : oz + span + 3,
                        alongX ? 0.3 : 1.8, 4, 1.2);
            }
        }
        return true;
    }

    /** A column with a four-sided shell; a full-height one (12+) gets a masonry cap and maybe a
     *  sunstone on it, a shorter one a ragged top. */
    static void column(DomainKitA.Writer w, int x, int y0, int z, int h) {
        for (int y = 0; y < h; y++) {
            // A cap needs h of 12 or more. The perimeter's whole columns use exactly 12, so every
            // whole column is capped.
            boolean cap = h >= 12 && y == h - 1;
            w.set(x, y0 + y, z, cap ? MASONRY : pillar(Direction.Axis.Y));
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Only short columns (under 12) lose shell blocks, and only in their top two
                // layers. Adding y to the salt varies the gaps by layer.
                if (!cap && y > h - 3 && h < 12 && DomainKitA.hash(x + d.getStepX(), z + d.getStepZ(), 636 + y) < 0.5) continue;
                w.set(x + d.getStepX(), y0 + y, z + d.getStepZ(), cap || y == 0 ? MASONRY : pillar(Direction.Axis.Y));
            }
            if (cap) {
                // the cap also fills the corners into a flat plate
                for (int i = -1; i <= 1; i += 2) for (int j = -1; j <= 1; j += 2) w.set(x + i, y0 + y, z + j, MASONRY);
            }
            if (cap && DomainKitA.hash(x, z, 637) < 0.5) w.set(x, y0 + y + 1, z, SUN);
        }
    }

    // ---------- the Daemon's palace: the biggest ruin in Jaune ----------

    /**
     * A walled ruin around an open-air throne. {@code force} skips the site checks and levels the
     * floor to the middle of the footprint's heights.
     */
    public static boolean palace(DomainKitA.Writer w, RandomSource rnd, BlockPos pos, boolean force) {
        // the chunk's center
        int ox = (pos.getX() & ~15) + 8, oz = (pos.getZ() & ~15) + 8;
        // nine sample points over the footprint: all loaded, off the peaks, spread at most 9, top at most 104
        final int r = 13;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
            int y = w.top(ox + i * r, oz + j * r);
            // Refuses even with force; every sample must have a surface height.
            if (y == Integer.MIN_VALUE) return DomainKitA.refuse("out of reach");
            if (!force && JauneShape.peaks(ox + i * r, oz + j * r) > 0.5) return DomainKitA.refuse("on a peak's foot");
            lo = Math.min(lo, y);
            hi = Math.max(hi, y);
        }
        if (!force) {
            if (hi - lo > 9) return DomainKitA.refuse("ground too rough (" + lo + ".." + hi + ")");
            if (hi > 104) return DomainKitA.refuse("ground too high (" + hi + ")");
            // the ground check is made at the column center
            if (!groundOk(w, ox, w.top(ox, oz), oz, 70)) return DomainKitA.refuse("not Jaune's open ground or near a gate (" + w.get(ox, w.top(ox, oz) - 1, oz).getBlock() + ")");
        }
        // With force the floor sits one above the midpoint of the sampled heights. Without it the
        // floor is the highest sample, so the podium only fills upward, e.g. lo 60, hi 66 gives 64
        // forced and 66 otherwise.
        int base = force ? (lo + hi) / 2 + 1 : hi; // the entry floor

        // the leveling podium: masonry up to the floor, air above
        for (int i = -r - 2; i <= r + 2; i++) for (int j = -r - 2; j <= r + 2; j++) {
            int ring = Math.max(Math.abs(i), Math.abs(j));
            // The two rings outside the footprint step down one and two blocks, so the podium edge
            // ramps down rather than ending in a sheer seam. Their air clearing also starts at
            // that lower top.
            int top = ring <= r ? base : ring == r + 1 ? base - 1 : base - 2; // a ramp mends the seam
            for (int y = top - 1; y > top - 14; y--) {
                BlockState at = w.get(ox + i, y, oz + j);
                // Stops at the first solid block, but only once it is more than two blocks below
                // top. The two layers right under the floor are always masonry, even over solid
                // ground.
                if (!at.isAir() && !at.canBeReplaced() && y < top - 2) break;
                w.set(ox + i, y, oz + j, MASONRY);
            }
            for (int y = top; y < top + 20; y++) w.set(ox + i, y, oz + j, Blocks.AIR.defaultBlockState());
            // The dust threshold rises from 0.18 at the centre to 0.405 at ring 15, thickening
            // toward the edge.
            if (DomainKitA.hash(ox + i, oz + j, 631) < 0.18 + 0.03 * ring / 2) w.set(ox + i, top, oz + j, DUST);
        }

        // the perimeter: columns round the outer ring, some broken with a drum rolled off,
        // then a crenel course along the top with gaps
        for (int cx = -12; cx <= 12; cx += 4) for (int cz = -12; cz <= 12; cz += 4) {
            // Twenty spots every 4 blocks on ring 12, leaving out the four on the x and z axes in
            // line with the hall's doorways.
            if (Math.max(Math.abs(cx), Math.abs(cz)) != 12 || cx == 0 || cz == 0) continue;
            boolean whole = rnd.nextInt(10) < 6;
            int h = whole ? 12 : 2 + rnd.nextInt(7);
            column(w, ox + cx, base, oz + cz, h);
            if (!whole && rnd.nextInt(2) == 0) { // the other end of it
                double a = Math.atan2(cz, cx) + (rnd.nextDouble() - 0.5);
                drum(w, ox + cx + (int) (Math.cos(a) * 6), oz + cz + (int) (Math.sin(a) * 6), a, 4 + rnd.nextInt(4), 1.1);
            }
        }
        for (int cx = -13; cx <= 13; cx++) for (int cz = -13; cz <= 13; cz++) {
            // The + binds before >>, so the key is (ox + cx) >> 2 and each run of four blocks
            // along the ring shares one gap decision. Only ring 12 passes, so the -13 and 13
            // bounds of the loop place nothing.
            if (Math.max(Math.abs(cx), Math.abs(cz)) != 12 || DomainKitA.hash(ox + cx >> 2, oz + cz >> 2, 632) < 0.4) continue;
            w.set(ox + cx, base + 12, oz + cz, GILDED);
            if (DomainKitA.hash(ox + cx, oz + cz, 633) < 0.6) w.set(ox + cx, base + 13, oz + cz, MASONRY);
        }

        // the inner hall: four walls of random height, a doorway through the middle of each
        for (int i = -6; i <= 6; i++) for (int side = 0; side < 4; side++) {
            // Side 0 is the z = -6 wall, 1 is x = 6, 2 is z = 6, and 3 is x = -6. Corner blocks
            // are written by two sides.
            int cx = switch (side) { case 0, 2 -> i; case 1 -> 6; default -> -6; };
            int cz = switch (side) { case 0 -> -6; case 2 -> 6; default -> i; };
            int top = 9 - (int) (6 * DomainKitA.hash(ox + cx, oz + cz, 634));
            if (DomainKitA.hash(ox + cx, oz + cz, 635) < 0.15) top = 1; // a cracked stump
            for (int y = 0; y < top; y++) {
                // The doorway is three wide (i from -1 to 1) and seven high in every wall.
                if (Math.abs(i) <= 1 && y < 7) continue; // the doorway
                w.set(ox + cx, base + y, oz + cz, y == 5 ? GILDED : MASONRY);
            }
        }

        // the centerpiece: a gilt dais and throne under the open sky
        for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) {
            w.set(ox + i, base, oz + j, GILDED); // the dais, one deep of gilt
            if (Math.abs(i) <= 1 && Math.abs(j) <= 1) w.set(ox + i, base + 1, oz + j, GILDED); // the plinth
        }
        w.set(ox, base + 2, oz + 1, MASONRY); // the throne, back to the +Z side
        w.set(ox - 1, base + 2, oz + 1, MASONRY);
        w.set(ox + 1, base + 2, oz + 1, MASONRY);
        w.set(ox, base + 3, oz + 1, GILDED);
        orb(w, ox, base + 3, oz - 1);

        // the skirts: scatter outside the podium — masonry, lying pillars, bone piles
        for (int k = 0; k < 26; k++) {
            int x = ox + rnd.nextInt(41) - 20, z = oz + rnd.nextInt(41) - 20;
            // Skips the podium and its ramp rings (up to r + 2 out), and below it ground more than
            // 10 from the floor.
            if (Math.max(Math.abs(x - ox), Math.abs(z - oz)) <= r + 2) continue;
            int y = w.top(x, z);
            if (y == Integer.MIN_VALUE || Math.abs(y - base) > 10) continue;
            w.set(x, y, z, rnd.nextInt(6) == 0 ? CaveBlocksCold.BONE_PILE.defaultBlockState()
                    : rnd.nextBoolean() ? MASONRY : pillar(Direction.Axis.X));
        }
        return true;
    }

    // ---------- the floating isle ----------

    static boolean isle(DomainKitA.Writer w, RandomSource rnd, BlockPos pos) {
        int ox = (pos.getX() & ~15) + 8, oz = (pos.getZ() & ~15) + 8;
        if (DomainKitA.nearGate(w.level, ox, oz, 40)) return false;
        // The isle centre is at y 100 to 165.
        int oy = 100 + rnd.nextInt(66);
        int ground = w.top(ox, oz);
        // Both the parent and its satellites hang at least 18 blocks above the surface at the
        // chunk centre.
        if (ground != Integer.MIN_VALUE && ground > oy - 18) return false; // off all the mountains
        // the parent, then smaller fragments around its rim
        double r = 4.0 + rnd.nextDouble() * 7.5;
        rock(w, rnd, ox, oy, oz, r, true);
        int sat = 2 + rnd.nextInt(2);
        for (int k = 0; k < sat; k++) {
            double a = rnd.nextDouble() * Math.PI * 2, d = r + 3 + rnd.nextDouble() * 5;
            rock(w, rnd, ox + (int) (Math.cos(a) * d), oy - 4 + rnd.nextInt(9), oz + (int) (Math.sin(a) * d),
                    1.2 + rnd.nextDouble() * 1.8, false);
        }
        return true;
    }

    /** One floating rock: a crag blob tapering to its underside, with hanging spikes, a pillar
     *  standing on its back at biggest. Only {@code topped} parents carry the dust crown. */
    static void rock(DomainKitA.Writer w, RandomSource rnd, int ox, int oy, int oz, double r, boolean topped) {
        int ri = (int) Math.ceil(r * 1.2);
        int salt = rnd.nextInt(1 << 20);
        for (int i = -ri; i <= ri; i++) for (int j = -ri; j <= ri; j++) {
            // a flattened blob with a wavy rim
            double a = Math.atan2(j, i);
            // The rim is the radius swayed by a 3-lobed and a 7-lobed wave, phased by salt so each
            // rock differs.
            double edge = r * (1 + 0.18 * Math.sin(3 * a + salt) + 0.1 * Math.sin(7 * a + salt * 0.3));
            double d = Math.hypot(i, j);
            if (d > edge) continue;
            double t = d / edge;
            // The dome rises at most min(3, 0.35 r) at the centre and falls to 0 at the rim.
            int up = (int) Math.round((1 - t * t) * Math.min(3.0, r * 0.35));
            // The underside is deepest at the centre, r * 1.5 plus a hashed part. For r = 8, the
            // centre hangs about 12 blocks below oy and the dome rises 3 above it.
            int down = (int) Math.round((1 - t) * r * 1.5 + 2.5 * DomainKitA.hash(ox + i, oz + j, salt & 0x3ff));
            if (DomainKitA.hash(ox + i, oz + j, 641) < 0.07 && t < 0.8) down += 3 + (int) (r * 0.6); // a hanging spike
            boolean lit = DomainKitA.hash(ox + i, oz + j, 642) < 0.04;
            for (int y = -down; y <= up; y++) {
                // Inside t < 0.85 the crown is two layers of dust, and toward the rim only one.
                boolean topLayer = topped && y >= up - (t < 0.85 ? 1 : 0);
                w.set(ox + i, oy + y, oz + j, topLayer ? DUST : lit && y == -down ? SUN : CRAG);
            }
        }
        if (topped && r > 6 && rnd.nextInt(3) == 0) {
            // Same up as the blob's centre (t = 0), so the pillar starts just above the crown.
            int up = (int) Math.round(Math.min(3.0, r * 0.35));
            int h = 2 + rnd.nextInt(5);
            for (int y = 1; y <= h; y++) w.set(ox + 1, oy + up + y, oz, pillar(Direction.Axis.Y));
            if (rnd.nextBoolean()) orb(w, ox + 1, oy + up + h + 2, oz);
        }
    }

    // ---------- the small set ----------

    /** A piece floating in the air above the ground: usually a small boulder, sometimes a short
     *  pillar segment. */
    static boolean debris(DomainKitA.Writer w, RandomSource rnd, BlockPos pos) {
        int x = pos.getX(), z = pos.getZ();
        if (DomainKitA.nearGate(w.level, x, z, 20)) return false;
        int y = 85 + rnd.nextInt(90);
        int ground = w.top(x, z);
        // Debris must float at least 6 above the surface.
        if (ground != Integer.MIN_VALUE && ground > y - 6) return false;
        if (rnd.nextInt(3) == 0) { // a short pillar segment along a random axis
            int len = 2 + rnd.nextInt(3);
            Direction.Axis axis = switch (rnd.nextInt(3)) { case 0 -> Direction.Axis.X; case 1 -> Direction.Axis.Y; default -> Direction.Axis.Z; };
            for (int k = 0; k < len; k++) w.soft(x + (axis == Direction.Axis.X ? k : 0), y + (axis == Direction.Axis.Y ? k : 0),
                    z + (axis == Direction.Axis.Z ? k : 0), pillar(axis));
        } else { // a boulder
            double r = 0.7 + rnd.nextDouble() * 1.6;
            boolean lit = rnd.nextInt(8) == 0;
            int ri = (int) Math.ceil(r);
            for (int i = -ri; i <= ri; i++) for (int j = -ri; j <= ri; j++) for (int k = -ri; k <= ri; k++) {
                if (i * i + j * j * 1.6 + k * k > r * r + 0.3) continue;
                // Folding 31 * j into the key gives each layer a different pattern of gaps.
                if (!(DomainKitA.hash(x + i + 31 * j, z + k, 651) > 0.15)) continue;
                // The layer at j = ri - 1 is dust, and small boulders (r < 1.3) are dust on their
                // whole upper half.
                w.soft(x + i, y + j, z + k, j == ri - 1 || (j >= 0 && r < 1.3) ? DUST : lit && j == 0 && i == 0 ? SUN : CRAG);
            }
        }
        return true;
    }

    static boolean rubble(DomainKitA.Writer w, RandomSource rnd, BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (!groundOk(w, x, y, z, 16)) return false;
        if (rnd.nextInt(9) == 0) { // a sunstone marker, maybe with a stone knocked off it
            Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(rnd);
            // One sunstone is set into the ground and one stands on it. The knocked-off stone lies
            // one higher, beside it.
            w.set(x, y - 1, z, SUN);
            w.set(x, y, z, SUN);
            if (rnd.nextBoolean()) w.set(x + d.getStepX(), y + 1, z + d.getStepZ(), SUN);
            return true;
        }
        switch (rnd.nextInt(4)) {
            case 0, 1 -> { // a short broken shaft, its upper half shifted one way
                int h = 2 + rnd.nextInt(4);
                Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(rnd);
                // Starting at k = -1 sinks the shaft's foot one block into the ground.
                for (int k = -1; k < h; k++) {
                    // With h = 4, layers k = 2 and 3 sit one block over toward d.
                    int off = k >= h / 2 ? 1 : 0; // the upper half leans and fails to align
                    w.set(x + d.getStepX() * off, y + k, z + d.getStepZ() * off, pillar(Direction.Axis.Y));
                    // The extra block sits one to the side of d, thickening that layer. The top
                    // layer never gets one.
                    if (rnd.nextBoolean() && k < h - 1) w.set(x + d.getStepX() * off + d.getStepZ(), y + k,
                            z + d.getStepZ() * off + d.getStepX(), pillar(Direction.Axis.Y));
                }
            }
            case 2 -> { // a scatter: fallen flagstones on the surface near the anchor
                for (int k = 0; k < 7; k++) {
                    int i = rnd.nextInt(5) - 2, j = rnd.nextInt(5) - 2;
                    int gy = w.top(x + i, z + j);
                    if (gy == Integer.MIN_VALUE || Math.abs(gy - y) > 2) continue;
                    w.set(x + i, gy, z + j, rnd.nextBoolean() ? MASONRY : CRAG);
                }
            }
            default -> { // bone piles on solid ground
                for (int k = 0; k < 5; k++) {
                    int i = rnd.nextInt(5) - 2, j = rnd.nextInt(5) - 2;
                    int gy = w.top(x + i, z + j);
                    if (gy == Integer.MIN_VALUE || Math.abs(gy - y) > 2) continue;
                    if (!w.get(x + i, gy - 1, z + j).isSolid()) continue;
                    w.soft(x + i, gy, z + j, CaveBlocksCold.BONE_PILE.defaultBlockState());
                }
            }
        }
        return true;
    }
}
