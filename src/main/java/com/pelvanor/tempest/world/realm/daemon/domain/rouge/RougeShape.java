package com.pelvanor.tempest.world.realm.daemon.domain.rouge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.world.realm.daemon.DaemonLayout;
import com.pelvanor.tempest.world.realm.daemon.domain.jaune.DomainKitA;

import java.util.List;

import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Daemon Rouge terrain: terraced mesas cut by warped canyons that drop to the
 * floor height.
 */
public final class RougeShape extends DomainKitA.Shape {
    public static final MapCodec<RougeShape> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DaemonLayout.CODEC.fieldOf("layout").forGetter(DomainKitA.Shape::layout),
            Codec.FLOAT.listOf().optionalFieldOf("calm", List.of())
                    .forGetter(DomainKitA.Shape::calm)
    ).apply(i, RougeShape::new));

    /** The height canyon channels cut down to. */
    public static final int FLOOR = 53;

    /**
     * The noises use fixed seeds, so the rouge terrain comes out the same in every world.
     */
    static final SimplexNoise MESA = new SimplexNoise(new XoroshiroRandomSource(353518307141L));
    static final SimplexNoise MESA2 = new SimplexNoise(new XoroshiroRandomSource(353518307142L));
    static final SimplexNoise RIVER = new SimplexNoise(new XoroshiroRandomSource(353518307143L));
    static final SimplexNoise WARP = new SimplexNoise(new XoroshiroRandomSource(353518307144L));

    public RougeShape(DaemonLayout layout, List<Float> calm) {
        super(layout, calm, "rouge", 2);
    }

    /** Mesa lift in blocks: terraced above a noise threshold. */
    public static double mesa(double x, double z) {
        double m = 0.7 * MESA.get(x / 190.0, z / 190.0)
                 + 0.3 * MESA2.get(x / 70.0, z / 70.0);
        double t = 32.0 * DomainKitA.step(0.0, 0.22, m);
        // terraced: quantize to 6-block strata with flat tops and a short vertical face
        double f = t / 6.0;
        double k = Math.floor(f);
        return 6.0 * (k + DomainKitA.smooth((f - k - 0.72) / 0.28));
    }

    /** Canyon channel weight (0..1) from a domain-warped river noise; the core
     *  mask is the narrower channel bed. */
    public static double canyon(double x, double z, boolean core) {
        double wx = x / 380.0 + 0.22 * WARP.get(x / 120.0, z / 120.0);
        double wz = z / 380.0 + 0.22 * WARP.get(x / 120.0 + 7.3, z / 120.0 - 2.1);
        double rv = Math.abs(RIVER.get(wx, wz));
        return core ? 1.0 - DomainKitA.step(0.035, 0.07, rv)
                    : 1.0 - DomainKitA.step(0.06, 0.13, rv);
    }

    @Override
    protected void column(int x, int z, double w, double[] c) {
        double calm = DomainKitA.calm(this.calm, x, z);
        double h = layout.height(x, z);
        // mesa lift, blended toward the floor height where a canyon cuts.
        double lift = mesa(x, z) * calm;
        double cut = canyon(x, z, false) * calm;
        // With cut = 1 the offset is FLOOR - h, pulling the surface to FLOOR. With cut = 0 only
        // the mesa lift is left.
        double dh = lift * (1 - cut) + (FLOOR - h) * cut;
        // /24 converts the block offset into density units.
        c[3] = w * dh / 24.0;
        c[4] = w * canyon(x, z, true) * calm; // canyon core weight
    }

    @Override
    protected double sample(double[] c, int x, int y, int z) {
        double cols = c[3];
        double core = c[4];
        // Only in the canyon core: pushes solid below FLOOR and air above it. y = 52 adds 1.875 *
        // core, and y = 53 adds -0.367 * core.
        if (core > 0) {
            double down = 2.5 * DomainKitA.clamp01((FLOOR + 0.5 - y) / 2.0);   // solid below the floor
            double up = -1.1 * DomainKitA.clamp01((y - FLOOR + 1) / 3.0);      // open air above it
            cols += core * (y < FLOOR ? down : up);
        }
        return cols;
    }

    @Override protected double min() { return -3.0; }
    @Override protected double max() { return 4.0; }

    public MapCodec<RougeShape> codec() {
        return CODEC;
    }
}
