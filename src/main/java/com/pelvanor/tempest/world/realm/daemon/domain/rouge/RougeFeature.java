/*
 * Places one of four landmarks in the rouge realm, chosen by the serialized kind: fang spires, the
 * Red Citadel, floating islands or small vents. Each placement wraps the level in a
 * DomainKitA.Writer, and every block read and write goes through it. Spires and vents first snap
 * to the surface with ground and must pass groundOk. The citadel and islands centre themselves on
 * the middle of the chunk. Sizes, angles and counts come from the supplied RandomSource, while
 * rock mix, ruin patches and drips come from DomainKitA.hash of the coordinates.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.rouge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksCold;
import com.pelvanor.tempest.art.DaemonDomainBlocksA;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.world.realm.daemon.domain.jaune.DomainKitA;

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

/** Daemon Rouge landmarks: fang spires (sometimes doubled), the Red Citadel,
 *  flying islands, and vents. */
public record RougeFeature(Kind kind) implements Feature {
    /**
     * Feature variants; the codec reads and writes them by their lower-case names, such as "spire"
     * or "vents".
     */
    public enum Kind implements StringRepresentable {
        SPIRE, CITADEL, ISLE, VENTS;
        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * The config carries a single "kind" field that selects the branch in place.
     */
    public static final MapCodec<RougeFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Kind.CODEC.fieldOf("kind").forGetter(RougeFeature::kind)).apply(i, RougeFeature::new));

    /**
     * The basalt is set upright on the Y axis so that fang columns read as vertical pillars.
     */
    static final BlockState BASALT = DaemonDomainBlocksA.ROUGE_BASALT.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
    static final BlockState CINDER = DaemonRealmBlocks.ROUGE_CINDERSTONE.defaultBlockState();
    static final BlockState MASONRY = DaemonDomainBlocksA.ROUGE_MASONRY.defaultBlockState();
    static final BlockState EMBER = DaemonDomainBlocksA.ROUGE_EMBERFLOW.defaultBlockState();
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    public MapCodec<RougeFeature> codec() { return CODEC; }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // One writer per call, and it is shared by all drawing helpers for this placement.
        DomainKitA.Writer w = new DomainKitA.Writer(level, pos);
        // SPIRE and VENTS start from the surface column at pos. CITADEL and ISLE work from the
        // chunk centre themselves, and CITADEL is always called here without force.
        return switch (kind) {
            case SPIRE -> spire(w, random, ground(w, pos));
            case CITADEL -> citadel(w, random, pos, false);
            case ISLE -> isle(w, random, pos);
            case VENTS -> vents(w, random, ground(w, pos));
        };
    }

    // ------------------------------------------------- fang spires

    static BlockPos ground(DomainKitA.Writer w, BlockPos pos) {
        // A result of Integer.MIN_VALUE means no surface was found, and the unchanged pos is used
        // instead.
        int y = w.top(pos.getX(), pos.getZ());
        return y == Integer.MIN_VALUE ? pos : new BlockPos(pos.getX(), y, pos.getZ());
    }

    static boolean groundOk(DomainKitA.Writer w, int x, int y, int z, int gate) {
        // The surface must lie above FLOOR + 1 (so above 54) and no higher than 112, which keeps
        // landmarks off canyon beds and the highest ground.
        if (y > 112 || y <= RougeShape.FLOOR + 1) return false;
        BlockState g = w.get(x, y - 1, z);
        // Only cinderstone or basalt underfoot is accepted.
        if (!g.is(DaemonRealmBlocks.ROUGE_CINDERSTONE) && !g.is(DaemonDomainBlocksA.ROUGE_BASALT)) return false;
        return !DomainKitA.nearGate(w.level, x, z, gate);
    }

    static BlockState fangRock(int x, int y, int z) {
        // The hash mixes y into both axes, so the rock type changes from layer to layer as well as
        // across the column.
        double h = DomainKitA.hash(x + y * 3, z - y * 2, 801);
        // A hash below 0.025 gives ember, 0.025 up to 0.22 gives cinder, and anything higher gives
        // basalt.
        return h < 0.025 ? EMBER : h < 0.22 ? CINDER : BASALT;
    }

    /**
     * A tapering fang from (x,y,z) rising h blocks, leaning by (ax,az) per step.
     */
    static void fang(DomainKitA.Writer w, int x, int y, int z, int h, double r0, double ax, double az) {
        // Steps k = -3..-1 sink three layers below y. For those steps t is clamped to 0 and the
        // lean offset to 0, so the buried base has the full radius r0 + 0.3 and sits upright.
        for (int k = -3; k < h; k++) {          // a little drill into the ground
            double t = Math.max(0.0, (double) k / h);
            // The radius tapers from r0 + 0.3 toward 0.3 at the tip. For example, r0 = 2.2, h =
            // 20, k = 10 gives t = 0.5 and r ≈ 2.2 · 0.536 + 0.3 ≈ 1.48, so ri = 2.
            double r = r0 * Math.pow(1 - t, 0.9) + 0.3;
            int ri = (int) Math.ceil(r);
            double cx = x + ax * Math.max(0, k);
            double cz = z + az * Math.max(0, k);
            for (int i = -ri; i <= ri; i++)
                for (int j = -ri; j <= ri; j++) {
                    // Cells are rounded from the leaning centre, so the whole slice shifts
                    // sideways as k grows.
                    int bx = (int) Math.round(cx + i), bz = (int) Math.round(cz + j);
                    double d = Math.hypot(bx - cx, bz - cz);
                    double ang = Math.atan2(bz - cz, bx - cx);
                    // facets: the radius wanders around the circumference so the
                    // taper reads angular, never round.
                    double wob = 1.0 + 0.25 * Math.sin(ang * 3.0 + k * 0.4);
                    // The wobble factor runs from 0.75 to 1.25. Its phase turns with k, so the
                    // facets twist up the fang.
                    if (d > r * wob) continue;
                    w.set(bx, y + k, bz, fangRock(bx, y + k, bz));
                }
        }
        // The tip block uses the same lean offset as the k = h - 1 slice, which puts the ember on
        // the axis of the fang.
        if (DomainKitA.hash(x, z, 802) < 0.35)
            w.set((int) Math.round(x + ax * (h - 1)), y + h - 1, (int) Math.round(z + az * (h - 1)),
                    EMBER);                     // an ember at the tip
    }

    static boolean spire(DomainKitA.Writer w, RandomSource rnd, BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // Spires stay at least 40 blocks from a gate.
        if (!groundOk(w, x, y, z, 40)) return false;
        if (rnd.nextInt(5) == 0) {
            // a doubled spire: two fangs leaning their heads together.
            double a = rnd.nextDouble() * Math.PI * 2;
            // The partner stands 8 to 13 blocks away, and each fang gets h + 3 blocks with h
            // between 12 and 19.
            int span = 8 + rnd.nextInt(6), h = 12 + rnd.nextInt(8);
            int bx = x + (int) Math.round(Math.cos(a) * span);
            int bz = z + (int) Math.round(Math.sin(a) * span);
            int by = w.top(bx, bz);
            // If the partner's ground is missing or more than 6 blocks off, the whole spire is
            // skipped and nothing is placed.
            if (by == Integer.MIN_VALUE || Math.abs(by - y) > 6) return false;
            // Each fang drifts span/2 over h steps, so the heads meet near the midpoint. For
            // example, span 10 and h 15 give a lean of 0.333.
            double lean = (span / 2.0) / h;
            fang(w, x, y, z, h + 3, 2.6, Math.cos(a) * lean, Math.sin(a) * lean);
            // The partner's height adds y - by, so both tips end at the same absolute height y + h
            // + 3.
            fang(w, bx, by, bz, h + 3 + (y - by), 2.6, -Math.cos(a) * lean, -Math.sin(a) * lean);
            return true;
        }
        // A single fang is 14 to 35 tall, leans up to 0.22 per step and has a base radius of 2.2
        // to 4.2.
        int h = 14 + rnd.nextInt(22);
        double a = rnd.nextDouble() * Math.PI * 2;
        double lean = rnd.nextDouble() * 0.22;
        fang(w, x, y, z, h, 2.2 + rnd.nextDouble() * 2.0, Math.cos(a) * lean, Math.sin(a) * lean);
        // satellite teeth around a single fang
        int small = rnd.nextInt(3);
        for (int k = 0; k < small; k++) {
            double b = rnd.nextDouble() * Math.PI * 2;
            // Up to two satellites stand 4 blocks out. A satellite is drawn only if its ground is
            // within 5 blocks of the main fang's ground, and it is a third of the main height plus
            // 0 to 4.
            int sx = x + (int) Math.round(Math.cos(b) * 4), sz = z + (int) Math.round(Math.sin(b) * 4);
            int sy = w.top(sx, sz);
            if (sy == Integer.MIN_VALUE || Math.abs(sy - y) > 5) continue;
            fang(w, sx, sy, sz, h / 3 + rnd.nextInt(5), 1.3, Math.cos(b) * 0.2, Math.sin(b) * 0.2);
        }
        return true;
    }

    // ------------------------------------------------- the Red Citadel

    public static boolean citadel(DomainKitA.Writer w, RandomSource rnd, BlockPos pos, boolean force) {
        // Rounding down to a multiple of 16 and adding 8 gives the chunk centre. For example, x =
        // -37 gives -48 + 8 = -40.
        int ox = (pos.getX() & ~15) + 8, oz = (pos.getZ() & ~15) + 8;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        // The ground is probed on a 3×3 grid spaced 12 apart, covering the courtyard span, to find
        // the lowest and highest surface.
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
            int y = w.top(ox + i * 12, oz + j * 12);
            if (y == Integer.MIN_VALUE) return DomainKitA.refuse("out of reach");
            // A canyon weight above 0.2 at any probe rejects the site unless force is set.
            if (!force && RougeShape.canyon(ox + i * 12, oz + j * 12, false) > 0.2)
                return DomainKitA.refuse("in a canyon");
            lo = Math.min(lo, y); hi = Math.max(hi, y);
        }
        if (!force) {
            if (hi - lo > 12) return DomainKitA.refuse("ground too rough (" + lo + ".." + hi + ")");
            if (hi > 110) return DomainKitA.refuse("ground too high (" + hi + ")");
            if (DomainKitA.nearGate(w.level, ox, oz, 72)) return DomainKitA.refuse("near a gate");
        }
        // The floor sits one above the midpoint of the probed heights. For example, lo 70 and hi
        // 80 give base 76.
        int base = (lo + hi) / 2 + 1;          // the courtyard floor
        final int R = 12;                      // courtyard radius

        // 1. the courtyard: fill a foundation under the octagon, clear the air above.
        for (int i = -R - 1; i <= R + 1; i++) for (int j = -R - 1; j <= R + 1; j++) {
            // See oct. The corner cell (9,9) scores about 12.73 and is kept, while (10,10) scores
            // 14.14 and is cut.
            if (oct(i, j) > R + 1.5) continue; // octagon, not square
            // Down to 15 layers are filled. The top two are always set, and deeper layers only
            // replace air or replaceable blocks, stopping at the first solid one.
            for (int y = base - 1; y > base - 16; y--) {
                BlockState at = w.get(ox + i, y, oz + j);
                if (at.isAir() || at.canBeReplaced() || y >= base - 2) {
                    w.set(ox + i, y, oz + j, DomainKitA.hash(ox + i, oz + j, 811) < 0.2
                            ? CINDER : MASONRY);
                } else break;                  // solid terrain reached; stop filling
            }
            // Clears 24 layers from the floor up, so the rest of the build starts in open air.
            for (int y = base; y < base + 24; y++) w.set(ox + i, y, oz + j, AIR);
        }

        // 2. the ring wall, ruined in patches, with a gap for the gate and
        //    crenels along its intact stretches.
        for (int i = -R - 1; i <= R + 1; i++) for (int j = -R - 1; j <= R + 1; j++) {
            double o = oct(i, j);
            // The wall is the band of cells whose octagonal distance lies between 11.5 and 13.2.
            if (o < R - 0.5 || o > R + 1.2) continue;
            // Both coordinates are shifted right by 2, so ruin decisions come in 4×4 patches
            // rather than single blocks.
            double d = DomainKitA.hash(ox + i >> 2, oz + j >> 2, 812);  // ruin in patches
            int top = d < 0.3 ? 1 + rnd.nextInt(3) : 8;                  // wall height, low where ruined
            // The gate gap is three cells wide on the negative-z side, which lines up with the
            // keep door below.
            boolean gate = Math.abs(i) <= 1 && j < 0;
            if (gate) top = 0;
            for (int y = 0; y < top; y++) w.set(ox + i, base + y, oz + j, MASONRY);
            // A checkerboard on i + j puts crenels only on full-height stretches.
            if (top == 8 && (i + j & 1) == 0)
                w.set(ox + i, base + 8, oz + j, DomainKitA.hash(ox + i, oz + j, 814) < 0.12
                        ? EMBER : MASONRY);      // the odd ember along the parapet
        }

        // 3. corner towers, one fallen to a broken stub.
        int fallen = rnd.nextInt(4);
        for (int k = 0; k < 4; k++) {
            // The towers stand at ±9 from the centre, which is inside the wall ring.
            int tx = ox + (k % 2 == 0 ? -1 : 1) * (R - 3), tz = oz + (k < 2 ? -1 : 1) * (R - 3);
            // One random tower of the four is only 3 high. That stub gets no crenels and no ember.
            int h = k == fallen ? 3 : 13 + rnd.nextInt(4);
            for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++)
                if (!(Math.abs(i) == 2 && Math.abs(j) == 2)) {
                    for (int y = 0; y < h; y++) {
                        // The inner 3×3 is air between the bottom and top layers, leaving a solid
                        // floor and roof.
                        boolean hollow = Math.abs(i) < 2 && Math.abs(j) < 2 && y > 0 && y < h - 1;
                        w.set(tx + i, base + y, tz + j, hollow ? AIR : MASONRY);
                    }
                    if (h > 3 && (Math.abs(i) == 2 || Math.abs(j) == 2) && (i + j & 1) == 0)
                        w.set(tx + i, base + h, tz + j, MASONRY);      // crenels
                }
            // The ember replaces the centre of the roof layer.
            if (h > 3) w.set(tx, base + h - 1, tz, EMBER);             // the ember atop
        }

        // 4. the keep: a hollow tower with floors every seven blocks, a door,
        //    windows and a broken top.
        int kh = 20 + rnd.nextInt(8);
        // The keep is a 9×9 tower, 20 to 27 high, drawn after the courtyard clearing. It sets
        // every cell it covers to either masonry or air.
        for (int i = -4; i <= 4; i++) for (int j = -4; j <= 4; j++) {
            for (int y = 0; y < kh; y++) {
                boolean shell = Math.abs(i) == 4 || Math.abs(j) == 4;
                // Only the shell's top five layers can crumble, and about one in three hashed
                // cells there go missing.
                boolean broken = shell && y > kh - 6 && DomainKitA.hash(ox + i, oz + j + y, 813) < 0.35;
                boolean door = j == -4 && Math.abs(i) <= 1 && y < 7;
                // Windows fall on rows 9, 15, 21 and so on, one block either side of each wall's
                // centre line.
                boolean window = shell && y % 6 == 3 && (Math.abs(i) == 1 || Math.abs(j) == 1) && y > 5;
                // Floors at every seventh layer leave the central 3×3 open.
                boolean floor = !shell && y % 7 == 0 && y > 0 && Math.max(Math.abs(i), Math.abs(j)) <= 3
                        && (Math.abs(i) > 1 || Math.abs(j) > 1);
                w.set(ox + i, base + y, oz + j, shell && !broken && !door && !window || floor ? MASONRY : AIR);
            }
        }
        for (int k = 0; k < 4; k++) {          // fangs at the corners, leaning outward
            int sx = k % 2 == 0 ? -4 : 4, sz = k < 2 ? -4 : 4;
            fang(w, ox + sx, base + kh, oz + sz, 6 + rnd.nextInt(5), 1.1,
                    Math.signum(sx) * 0.18, Math.signum(sz) * 0.18);
        }
        // The embers sit on the diagonal floor cells, one layer above each floor.
        for (int y = 7; y < kh - 2; y += 7) {  // embers above each floor
            w.set(ox + 2, base + y + 1, oz + 2, EMBER);
            w.set(ox - 2, base + y + 1, oz - 2, EMBER);
        }
        // These embers sit one layer below each window row, offset to one side of each wall's
        // middle.
        for (int y = 9; y < kh; y += 6)        // embers set in the walls
            for (int[] q : new int[][]{{1, -4}, {-1, 4}, {4, 1}, {-4, -1}})
                w.set(ox + q[0], base + y - 1, oz + q[1], EMBER);

        // 5. the throne: a basalt block with an ember on it before a seat of
        //    masonry and basalt.
        int tx = ox, tz = oz + 1;
        // The throne is drawn after the keep, because the keep writes air across its interior and
        // would otherwise erase it.
        w.set(tx, base, tz, BASALT);
        w.set(tx, base + 1, tz, EMBER);
        for (int i = -1; i <= 1; i++) {                    // throne base and arms
            w.set(ox + i, base, oz + 3, BASALT);
            w.set(ox + i, base + 1, oz + 3, i == 0 ? AIR : BASALT);
            w.set(ox + i, base + 2, oz + 3, i == 0 ? BASALT : AIR);
        }
        // This overwrites the air that the loop placed at the centre of base + 1.
        w.set(tx, base + 1, oz + 3, MASONRY);              // the throne's seat
        w.set(tx, base + 3, oz + 3, BASALT);               // and its back rising

        // 6. scattered bones and rubble around the citadel.
        for (int k = 0; k < 30; k++) {
            // There are 30 tries in a 41×41 square, and a try is dropped where the surface is more
            // than 10 from the floor.
            int x = ox + rnd.nextInt(41) - 20, z = oz + rnd.nextInt(41) - 20;
            int y = w.top(x, z);
            if (y == Integer.MIN_VALUE || Math.abs(y - base) > 10) continue;
            // Roughly a quarter are bone piles, and the rest split between masonry and basalt.
            w.soft(x, y, z, rnd.nextInt(4) == 0 ? CaveBlocksCold.BONE_PILE.defaultBlockState()
                    : rnd.nextBoolean() ? MASONRY : BASALT);
        }
        return true;
    }

    static double oct(int i, int j) {
        // Octagonal distance: the larger of the Chebyshev distance and the Manhattan distance
        // divided by √2. For example, (12,0) gives 12.
        return Math.max(Math.max(Math.abs(i), Math.abs(j)), (Math.abs(i) + Math.abs(j)) / 1.414);
    }

    // ------------------------------------------------- flying islands

    /** A floating island of cinder and basalt, thickest in the middle. */
    static boolean isle(DomainKitA.Writer w, RandomSource rnd, BlockPos pos) {
        int ox = (pos.getX() & ~15) + 8, oz = (pos.getZ() & ~15) + 8;
        if (DomainKitA.nearGate(w.level, ox, oz, 40)) return false;
        // The island floats between 112 and 161, and the site is rejected if the ground below
        // rises within 20 blocks of it.
        int oy = 112 + rnd.nextInt(50);
        int ground = w.top(ox, oz);
        if (ground != Integer.MIN_VALUE && ground > oy - 20) return false; // too low to hang
        double r = 3.5 + rnd.nextDouble() * 6.0;
        int ri = (int) Math.ceil(r * 1.2);
        // The salt shifts the phase of the lobes and seeds the depth hash, so neighbouring islands
        // get different outlines.
        int salt = rnd.nextInt(1 << 20);
        for (int i = -ri; i <= ri; i++) for (int j = -ri; j <= ri; j++) {
            double a = Math.atan2(j, i);
            // Two sine terms give 3 and 8 lobes, so the rim ranges from 0.68r to 1.32r.
            double edge = r * (1 + 0.2 * Math.sin(3 * a + salt) + 0.12 * Math.sin(8 * a + salt * 0.7));
            double d = Math.hypot(i, j);
            if (d > edge) continue;
            double t = d / edge;
            // the body hangs: cap flat on top, getting thicker toward the middle,
            // ragged below.
            int down = (int) Math.round((1 - t) * r * 1.8 + 2 * DomainKitA.hash(ox + i, oz + j, salt & 1023));
            // About 8% of inner columns, those with t below 0.75, hang a longer drip tipped with
            // ember.
            boolean drip = DomainKitA.hash(ox + i, oz + j, 821) < 0.08 && t < 0.75;
            if (drip) down += 2 + (int) (r * 0.5);
            for (int y = -down; y <= 1; y++) {
                // The layer at 1 is ember near the centre and cinder elsewhere. Layers 0 and -1
                // are cinder, deeper layers are basalt, and a drip's lowest block is ember.
                BlockState s = y == 1 ? (t < 0.3 ? EMBER : CINDER)
                        : y == -down && drip ? EMBER : y > -2 ? CINDER : BASALT;
                if (y == 1 && t > 0.8) continue; // no top layer at the rim
                w.set(ox + i, oy + y, oz + j, s);
            }
        }
        return true;
    }

    // ------------------------------------------------- vents

    static boolean vents(DomainKitA.Writer w, RandomSource rnd, BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // Vents only need 16 blocks of clearance from a gate.
        if (!groundOk(w, x, y, z, 16)) return false;
        // Cases 0–1 (2 in 5) make a chimney, cases 2–3 make rubble, and 4 makes bones.
        switch (rnd.nextInt(5)) {
            case 0, 1 -> {          // a small chimney: a cone of cinder, mouth of embers
                int h = 1 + rnd.nextInt(3);
                for (int k = 0; k < h; k++) {
                    // Each layer's radius shrinks by one, from h at the bottom to 1 at the top,
                    // and hashed gaps break up the cone.
                    int r = h - k;
                    for (int i = -r; i <= r; i++) for (int j = -r; j <= r; j++)
                        if (i * i + j * j <= r * r + 0.5 && DomainKitA.hash(x + i, z + j, 831 + k) > 0.15)
                            w.set(x + i, y + k, z + j, CINDER);
                }
                w.set(x, y + h - 1, z, EMBER);
                w.set(x, y + h - 2, z, EMBER);
            }
            case 2, 3 -> {          // scattered cinder and basalt rubble
                for (int k = 0; k < 6; k++) {
                    // Six tries in a 5×5 patch, and a try only lands where the surface is within 2
                    // of the vent ground.
                    int i = rnd.nextInt(5) - 2, j = rnd.nextInt(5) - 2;
                    int gy = w.top(x + i, z + j);
                    if (gy == Integer.MIN_VALUE || Math.abs(gy - y) > 2) continue;
                    w.soft(x + i, gy, z + j, rnd.nextInt(3) == 0 ? CINDER : BASALT);
                }
            }
            default -> {            // bone piles on solid ground
                for (int k = 0; k < 5; k++) {
                    int i = rnd.nextInt(5) - 2, j = rnd.nextInt(5) - 2;
                    int gy = w.top(x + i, z + j);
                    // Bone piles also require a solid block beneath them.
                    if (gy == Integer.MIN_VALUE || Math.abs(gy - y) > 2 || !w.get(x + i, gy - 1, z + j).isSolid())
                        continue;
                    w.soft(x + i, gy, z + j, CaveBlocksCold.BONE_PILE.defaultBlockState());
                }
            }
        }
        return true;
    }
}
