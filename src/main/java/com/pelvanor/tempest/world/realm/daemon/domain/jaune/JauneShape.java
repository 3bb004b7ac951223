/*
 * Builds the density field for a dune desert with scattered peaks. column() runs once per column
 * and stores two values: the base density in c[3], from dunes plus peaks, and a roughness weight
 * in c[4]. sample() then adds 3D JAG noise per block in proportion to c[4]. Peaks come from a
 * deterministic hash on a 112-block grid, and each peak has 2 or 3 smaller spur cones. The calm
 * factor scales both the peaks and the dunes.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.jaune;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.world.realm.daemon.DaemonLayout;

import java.util.List;

import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * JAUNE (yellow): a desert of dunes with scattered peaks, each one a cone with a few smaller spurs.
 */
public final class JauneShape extends DomainKitA.Shape {

    /**
     * The calm list is optional and defaults to an empty list.
     */
    public static final MapCodec<JauneShape> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DaemonLayout.CODEC.fieldOf("layout").forGetter(DomainKitA.Shape::layout),
            Codec.FLOAT.listOf().optionalFieldOf("calm", List.of()).forGetter(DomainKitA.Shape::calm)
    ).apply(i, JauneShape::new));

    /**
     * The seeds are fixed constants, so these three noise fields are the same for every instance.
     */
    static final SimplexNoise WARP = new SimplexNoise(new XoroshiroRandomSource(318923689541L));
    static final SimplexNoise AMP = new SimplexNoise(new XoroshiroRandomSource(318923689542L));
    static final SimplexNoise JAG = new SimplexNoise(new XoroshiroRandomSource(318923689543L));

    public JauneShape(DaemonLayout layout, List<Float> calm) {
        super(layout, calm, "jaune", 2);
    }

    /**
     * Centre in block coordinates, plus base radius and summit height.
     */
    public record Peak(double x, double z, double radius, double height) {}

    public static final int PEAK_CELL = 112;

    /**
     * A cell gets no peak when its hash is above 0.55. For hashes in [0,1], the centre lies
     * between 0.2 and 0.8 of the cell, r is 14–32 and h is 26–72. For example, cx = 3 with a hash
     * of 0.5 gives x = 3.5 × 112 = 392.
     */
    public static Peak peak(int cx, int cz) {
        if (DomainKitA.hash(cx, cz, 501) > 0.55) return null;
        double x = (cx + 0.2 + 0.6 * DomainKitA.hash(cx, cz, 502)) * PEAK_CELL;
        double z = (cz + 0.2 + 0.6 * DomainKitA.hash(cx, cz, 503)) * PEAK_CELL;
        double r = 14 + 18 * DomainKitA.hash(cx, cz, 504);
        double h = 26 + 46 * DomainKitA.hash(cx, cz, 505);
        return new Peak(x, z, r, h);
    }

    public static double peaks(double x, double z) {
        // floor keeps negative coordinates in the right cell. The 3×3 search is enough because a
        // spur reaches at most 0.9r + 0.55r × 1.35 ≈ 52.6 blocks from its centre, and that centre
        // sits at least 22.4 blocks inside its own cell.
        int gx = (int) Math.floor(x / PEAK_CELL), gz = (int) Math.floor(z / PEAK_CELL);
        // Starting at 0 keeps the result non-negative. Taking the max, not the sum, means
        // overlapping cones never stack.
        double best = 0;
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
            Peak p = peak(gx + i, gz + j);
            if (p == null) continue;
            best = Math.max(best, cone(p.x, p.z, p.radius, p.height, x, z));
            // a flank ridge/satellite so peak chains form rather than isolated cones
            int spurs = 2 + (int) (2 * DomainKitA.hash(gx + i, gz + j, 506));
            for (int s = 0; s < spurs; s++) {
                // Spur centres lie 0.55–0.9 radii out at a hashed angle, with 35–65% of the main
                // peak's height.
                double a = 2 * Math.PI * DomainKitA.hash(gx + i, gz + j, 510 + s);
                double d = p.radius * (0.55 + 0.35 * DomainKitA.hash(gx + i, gz + j, 520 + s));
                double sh = p.height * (0.35 + 0.3 * DomainKitA.hash(gx + i, gz + j, 530 + s));
                best = Math.max(best, cone(p.x + Math.cos(a) * d, p.z + Math.sin(a) * d, p.radius * 0.55, sh, x, z));
            }
        }
        return best;
    }

    /** cone profile that tapers to flat at its wobbled edge. */
    static double cone(double px, double pz, double r, double h, double x, double z) {
        double dx = x - px, dz = z - pz;
        double d = Math.hypot(dx, dz);
        // The 1.35 bound is above the largest wobble, 1 + 0.22 + 0.12 = 1.34, so this early-out
        // never drops a point the wobbled test would keep.
        if (d > r * 1.35) return 0; // early out - most (peak,column) pairs are far apart
        // the radius wobbles with the angle around the peak
        double a = Math.atan2(dz, dx);
        double wob = 1 + 0.22 * Math.sin(5 * a + px * 0.01) + 0.12 * Math.sin(11 * a + pz * 0.02);
        double t = d / (r * wob);
        if (t >= 1) return 0; // outside the wobbled radius
        // The exponent 1.8 gives concave flanks: at t = 0.5 the height is about 0.29h.
        return h * Math.pow(1 - t, 1.8);
    }

    static double dunes(double x, double z) {
        double a = Math.toRadians(28);
        // Main crests run across a 28° direction with a 46-block spacing, and WARP bends them. s
        // is the phase within one dune.
        double u = (x * Math.cos(a) + z * Math.sin(a)) / 46 + 1.3 * WARP.get(x / 190, z / 190);
        double s = u - Math.floor(u);
        // The profile is asymmetric: it rises over 72% of the period and drops over the last 28%,
        // like a slip face.
        double prof = s < 0.72 ? DomainKitA.smooth(s / 0.72) : DomainKitA.smooth((1 - s) / 0.28);
        double amp = 0.55 + 0.45 * AMP.get(x / 260, z / 260);
        double b = Math.toRadians(-52);
        // A second set of ripples at −52° with half the spacing, added at a smaller amplitude.
        double v = (x * Math.cos(b) + z * Math.sin(b)) / 23 + 0.8 * WARP.get(x / 80 + 9, z / 80);
        double s2 = v - Math.floor(v);
        double prof2 = s2 < 0.7 ? DomainKitA.smooth(s2 / 0.7) : DomainKitA.smooth((1 - s2) / 0.3);
        return (prof - 0.45) * 9.0 * amp + (prof2 - 0.5) * 2.5;
    }

    @Override
    protected void column(int x, int z, double w, double[] c) {
        double k = DomainKitA.calm(calm, x, z);
        double pk = peaks(x, z) * k; // calm regions flatten the peaks
        double dune = dunes(x, z) * (0.35 + 0.65 * k); // calm regions soften the dunes too
        // Dividing by 24 turns block heights into density units. For example, a peak of 48 plus a
        // dune of 0 gives 2w.
        c[3] = w * (dune + pk) / 24.0;
        // Peaks 10 or more blocks high get full roughness. Dunes alone give 0, so sample() skips
        // the 3D noise there.
        c[4] = w * DomainKitA.clamp01(pk / 10.0); // roughness weight, strongest on the peaks
    }

    @Override
    protected double sample(double[] c, int x, int y, int z) {
        double v = c[3];
        if (c[4] > 0) v += c[4] * 0.5 * JAG.get(x / 9.0, y / 7.0, z / 9.0);
        return v;
    }

    @Override
    protected double min() {
        return -1;
    }

    @Override
    protected double max() {
        return 4;
    }

    public MapCodec<JauneShape> codec() {
        return CODEC;
    }
}
