/*
 * Shapes the violet domain's terrain. column fills per-column data into the array c, and sample
 * reads that data back for each y. The column data holds a ravine offset in c[3] and up to MAX
 * leaning pinnacles taken from the 44-block grid cells around the column, so column must fill an
 * array before sample uses it. pinnacle derives every value from DomainKitA.hash of the cell
 * coordinates and from the layout.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.violet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.world.realm.daemon.DaemonLayout;
import com.pelvanor.tempest.world.realm.daemon.domain.jaune.DomainKitA;

import java.util.List;

import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Violet: leaning pinnacles over a cut ravine floor.
 */
public final class VioletShape extends DomainKitA.Shape {

    public static final MapCodec<VioletShape> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        DaemonLayout.CODEC.fieldOf("layout").forGetter(DomainKitA.Shape::layout),
        Codec.FLOAT.listOf().optionalFieldOf("calm", List.of()).forGetter(DomainKitA.Shape::calm)
    ).apply(i, VioletShape::new));

    public static final int FLOOR = 55;
    public static final int CELL = 44;
    static final int MAX = 9;
    /**
     * Fixed seeds give the ravine and warp noise the same values in every world.
     */
    static final SimplexNoise RAVINE = new SimplexNoise(new XoroshiroRandomSource(370597121093L));
    static final SimplexNoise WARP = new SimplexNoise(new XoroshiroRandomSource(370597121094L));

    public VioletShape(DaemonLayout layout, List<Float> calm) {
        super(layout, calm, "violet", 65);
    }

    /**
     * One pinnacle.
     */
    public record Pinnacle(double x, double z, double radius, double height,
                           double leanX, double leanZ, double base) {

        public double topX() {
            return x + leanX * height;
        }

        public double topZ() {
            return z + leanZ * height;
        }

        public int topY() {
            return (int) Math.floor(base + height);
        }
    }

    public static Pinnacle pinnacle(DaemonLayout layout, int cx, int cz) {
        // A cell holds no pinnacle when its hash 701 is above 0.5.
        if (DomainKitA.hash(cx, cz, 701) > 0.5) return null;
        // The foot lies 0.15 to 0.85 of the way across its cell, which keeps it off the cell
        // edges. For example, cx = 2 with hash 0.5 gives (2 + 0.5) * 44 = 110.
        double x = (cx + 0.15 + 0.7 * DomainKitA.hash(cx, cz, 702)) * CELL;
        double z = (cz + 0.15 + 0.7 * DomainKitA.hash(cx, cz, 703)) * CELL;
        // One hash sets both radius and height, so taller pinnacles are also thicker. h = 0 gives
        // radius 4.5 and height 22, and h = 1 gives 8.5 and 60.
        double h = DomainKitA.hash(cx, cz, 704);
        double r = 4.5 + 4.0 * h;
        double height = 22.0 + 38.0 * h;
        // Lean direction and amount, per block of height.
        double a = 2.0 * Math.PI * DomainKitA.hash(cx, cz, 705);
        // Lean is at most 0.30 blocks of sideways shift per block of height, so the top of a
        // 60-high pinnacle can sit 18 blocks off its foot.
        double lean = 0.30 * DomainKitA.hash(cx, cz, 706);

        int idx = layout.indexOf("violet");
        // The base sits 8 above the violet domain's height, or at 80 when the layout has no violet
        // domain.
        double mean = idx < 0 ? 72.0 : layout.domains().get(idx).height();
        return new Pinnacle(x, z, r, height, Math.cos(a) * lean, Math.sin(a) * lean, mean + 8.0);
    }

    /**
     * Ravine strength at a position, 1 in the cut and 0 outside it.
     */
    public static double ravine(double x, double z) {
        // Coordinates are warped by a second noise before sampling. The two warp samples use
        // offset inputs, so x and z are pushed differently.
        double wx = x / 240.0 + 0.25 * WARP.get(x / 90.0, z / 90.0);
        double wz = z / 240.0 + 0.25 * WARP.get(x / 90.0 - 4.1, z / 90.0 + 8.8);

        // The cut follows the line where the warped noise is near zero. |noise| is handed to step
        // with edges 0.06 and 0.13, and 1 minus that result gives the cut strength.
        return 1.0 - DomainKitA.step(0.06, 0.13, Math.abs(RAVINE.get(wx, wz)));
    }

    @Override
    protected void column(int x, int z, double w, double[] c) {
        double calm = DomainKitA.calm(calm(), x, z);
        double h = layout().height(x, z);
        // Multiplying by calm removes the ravine wherever calm is 0.
        double cut = ravine(x, z) * calm;
        // Outside the cut the column is lifted by 8 * calm, and inside it the height is pulled
        // toward FLOOR. With h = 80 and cut = 1, dh = -25 and c[3] = w * -25 / 24.
        double dh = 8.0 * calm * (1.0 - cut) + (FLOOR - h) * cut;
        c[3] = w * dh / 24.0;

        // Slots of 7 doubles start at c[4]. MAX = 9 fills up to c[66], and the count goes in
        // c[67], so c needs at least 68 entries.
        int n = 0;
        int gx = Math.floorDiv(x, CELL);
        int gz = Math.floorDiv(z, CELL);

        // Neighbouring cells are scanned because a leaning pinnacle can reach across a cell
        // border. MAX covers all nine cells, so the wide plinth reach crowds none out.
        for (int i = -1; i <= 1 && n < MAX; i++) {
            for (int j = -1; j <= 1 && n < MAX; j++) {
                Pinnacle p = pinnacle(layout(), gx + i, gz + j);
                if (p == null) continue;

                // Reach takes the plinth radius 30 blocks below the base, widens it by 1.6 and 3,
                // and adds the top's full lean. For r = 4.5 and height = 22, radiusAt gives 31.4,
                // so reach is about 53 blocks plus lean.
                double reach = radiusAt(p.radius(), -30.0 / p.height()) * 1.6 + 3.0 + Math.hypot(p.leanX(), p.leanZ()) * p.height();
                // A pinnacle is kept when the column is near either its foot or its leaning top.
                if (Math.hypot(x - p.x(), z - p.z()) > reach
                    && Math.hypot(x - p.topX(), z - p.topZ()) > reach) {
                    continue;
                }

                double pc = DomainKitA.calm(calm(), p.x(), p.z());
                // Pinnacles stand only where calm at their foot is at least 0.99.
                if (pc < 0.99) continue;

                // n is incremented here, so the slots are packed with no gaps.
                int b = 4 + 7 * n++;
                c[b] = p.x();
                c[b + 1] = p.z();
                c[b + 2] = p.radius();
                c[b + 3] = p.height();
                c[b + 4] = p.leanX();
                c[b + 5] = p.leanZ();
                c[b + 6] = p.base();
            }
        }

        // Slots past n keep whatever they held before, and sample reads only the first n of them.
        c[4 + 7 * MAX] = n;
    }

    /**
     * Shaft radius at height fraction `t`.
     */
    static double radiusAt(double r0, double t) {
        // The plinth flares wider near the base.
        double flare = t < 0.14 ? 2.5 * (0.14 - t) / 0.14 : 0.0;
        // The taper shrinks the shaft to 0.22 of r0 at t = 1. The flare adds 2.5 at t = 0 and
        // keeps growing as t goes negative below the base, for example 5 at t = -0.14.
        return r0 * (1.0 - 0.78 * Math.pow(Math.max(0.0, t), 1.2)) + flare;
    }

    @Override
    protected double sample(double[] c, int x, int y, int z) {
        double v = c[3];
        int n = (int) c[4 + 7 * MAX];
        double best = 0.0;

        for (int k = 0; k < n; k++) {
            int b = 4 + 7 * k;
            double base = c[b + 6];
            // Heights above the top are skipped, and so are heights more than 30 below the base,
            // the same plinth depth that column uses for reach.
            if (y > base + c[b + 3] || y < base - 30.0) continue;

            // Below the base, up is 0, so the plinth stays centred on the foot. Above the base,
            // the centre drifts by the lean for each block. t is left unclamped, so negative t
            // produces the flare.
            double up = Math.max(0.0, y - base);
            double t = (y - base) / c[b + 3];
            double px = c[b] + c[b + 4] * up;
            double pz = c[b + 1] + c[b + 5] * up;
            double dx = x - px;
            double dz = z - pz;
            double a = Math.atan2(dz, dx);

            // Four- and nine-lobed ripples, phased by the foot position, roughen the outline by up
            // to 30%.
            double r = radiusAt(c[b + 2], t)
                * (1.0 + 0.20 * Math.sin(4.0 * a + c[b]) + 0.10 * Math.sin(9.0 * a + c[b + 1]));
            // This gives a soft edge 2 blocks wide: distance r gives 0.5, r - 1 gives 1, and r + 1
            // gives 0.
            double inside = DomainKitA.clamp01((r - Math.hypot(dx, dz)) / 2.0 + 0.5);
            // Where pinnacles overlap, the strongest value is kept rather than summed.
            best = Math.max(best, inside);
        }

        // c[2], which column does not write, scales the pinnacle term.
        return v + c[2] * 3.5 * best;
    }

    @Override
    protected double min() {
        return -2.0;
    }

    @Override
    protected double max() {
        return 5.0;
    }

    public MapCodec<VioletShape> codec() {
        return CODEC;
    }
}
