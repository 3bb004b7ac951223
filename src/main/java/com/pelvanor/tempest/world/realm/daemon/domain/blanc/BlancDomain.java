/*
 * Defines the white daemon domain's terrain and decoration for the shared domain framework. offset
 * turns fractal noise into stepped terraces, then pulls them down wherever chasm reports gorge.
 * The same chasm value also drives river and the rubble floor in detail. build places the castle,
 * colonnades, fallen columns and spike clusters at noise-chosen sites. detail then dresses one 16
 * by 16 slice with rubble, veins, pale skin and floating shards, plus random scatter on slices
 * where this domain dominates.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.blanc;

import com.pelvanor.tempest.art.CaveBlocksCold;
import com.pelvanor.tempest.art.DaemonDomainBlocksB;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.world.realm.daemon.domain.b.ColumnB;
import com.pelvanor.tempest.world.realm.daemon.domain.b.DomainB;
import com.pelvanor.tempest.world.realm.daemon.domain.b.DomainsB;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Floaters;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Glow;
import com.pelvanor.tempest.world.realm.daemon.domain.b.NoiseB;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Pieces;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Sites;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Slice;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * White domain: wide stepped terraces cut by a winding gorge.
 */
public final class BlancDomain extends DomainB {

    /**
     * A single shared instance answers every floaters query, so all calls see the same floating
     * field.
     */
    static final Floaters FLOAT =
            new Floaters(84, 0.42, 118, 46, 7, 13, Floaters.Kind.CONE, 211);

    /**
     * Builds a new Pieces.Stone on each call, with its fourth slot left null; colonnades and
     * fallen columns both use it.
     */
    private static Pieces.Stone stone() {
        return new Pieces.Stone(DaemonDomainBlocksB.BLANC_MASONRY.defaultBlockState(),
                DaemonRealmBlocks.BLANC_STONE.defaultBlockState(),
                DaemonDomainBlocksB.BLANC_GILT_STONE.defaultBlockState(),
                null,
                DaemonDomainBlocksB.BLANC_LAMP.defaultBlockState());
    }

    @Override public String colour() { return "blanc"; }

    @Override
    public double offset(double x, double z, double base) {
        // Broad land shape, the gorge is cut in below.
        double p = NoiseB.fbm(x / 260, z / 260, 201)
                + 0.25 * NoiseB.fbm(x / 90, z / 90, 204);
        // Steps rather than a slope: palace terraces.
        double tiers = NoiseB.terrace(Math.max(0, 50 * (p + 0.30)), 15, 0.13);
        // deep runs from 0 on the rim to 1 at the gorge core, and the return blends linearly
        // between those ends.
        double deep = chasm(x, z);
        // At deep 1 this gives 58 minus base, so base plus the result is exactly 58; for example
        // base 64 and tiers 30 give 30 - 36 = -6. At deep 0 the terraces are untouched.
        return tiers - deep * (base + tiers - 58);
    }

    /** 0 on the rim, 1 at the core of the gorge. */
    static double chasm(double x, double z) {
        // Gorge only exists where the noise is within 0.04 of zero, which makes it a thin winding
        // band along the zero contour.
        double c = Math.abs(NoiseB.fbm(x / 380, z / 380, 207));
        // The square root makes depth rise fast just inside the rim: c 0.03 gives 0.5, and c 0
        // gives 1.
        return c >= 0.04 ? 0 : Math.sqrt(1 - c / 0.04);
    }

    @Override
    public double floaters(double x, double y, double z) {
        // FLOAT returns the floater density at this point.
        return FLOAT.at(x, y, z);
    }

    @Override
    public double river(double x, double z) {
        // Reports the gorge strength as this domain's river value.
        return chasm(x, z);
    }

    /** Centre and radius of the Claw castle at a site. */
    public static double[] castleCentre(Sites.Site s) {
        // ClawCastle.centre returns {x, y, z, radius}, with y capped at 186.
        return ClawCastle.centre(s);
    }

    @Override
    public Sites.Site landmark(DomainsB.Model m, int k, double x, double z) {
        // Shares the 340, 221, 0.75 and 0.9 arguments with the castle pass in build; the filter
        // rejects every candidate site.
        return Sites.find(m, k, 340, 221, 0.75, 0.9, x, z, site -> false);
    }

    @Override
    public void build(DomainsB.Model m, int k, Slice s) {
        // The Claw's castle.
        Sites.each(s, m, k, 340, 221, 0.75, 62, 0.9,
                site -> ClawCastle.build(s, site));

        // Gilded colonnades.
        Sites.each(s, m, k, 150, 223, 0.5, 34, 0.85, site -> {
            // Each site pass looks up the ground height at the site before placing its piece.
            int g = s.ground(site.ix(), site.iz(), site.col().ground);
            Pieces.colonnade(s, site, g, stone(),
                    DaemonDomainBlocksB.BLANC_MASONRY.defaultBlockState());
        });
        // Fallen columns.
        Sites.each(s, m, k, 112, 225, 0.5, 46, 0.85, site -> {
            int g = s.ground(site.ix(), site.iz(), site.col().ground);
            // The random draws set the fall angle (a full turn), the thickness (2.6 to 4.2) and
            // the length (26 to 48), assuming site.r returns values in [0,1).
            Pieces.fallenColumn(s, site, site.x(), site.z(), g,
                    site.r(10) * Math.PI * 2, 2.6 + site.r(11) * 1.6,
                    26 + site.r(12) * 22, stone());
        });
        // Clusters of stone spikes around a tall central one.
        Sites.each(s, m, k, 88, 227, 0.45, 26, 0.8, site -> {
            int g = s.ground(site.ix(), site.iz(), site.col().ground);
            BlockState st = DaemonRealmBlocks.BLANC_STONE.defaultBlockState();
            // If site.r lies in [0,1), this gives 2 to 4 spikes.
            int n = 2 + (int) (site.r(10) * 3);
            for (int i = 0; i < n; i++) {
                double a = site.r(20 + i) * Math.PI * 2;
                // Spike 0 stands at the site centre, and the others sit 3 to 8 blocks out along
                // their own angle.
                double ox = i == 0 ? 0 : Math.cos(a) * (3 + site.r(30 + i) * 5);
                double oz = i == 0 ? 0 : Math.sin(a) * (3 + site.r(30 + i) * 5);
                // The central spike is 26 to 44 tall and the others 12 to 30; the salts 20+i
                // through 50+i keep each spike's draws separate.
                double h = (i == 0 ? 26 : 12) + site.r(40 + i) * 18;
                Pieces.spike(s, site.x() + ox, g, site.z() + oz, h,
                        2.2 + site.r(50 + i) * 1.6, a, 0.12, 0.018, st);
            }
        });
    }

    @Override
    public void detail(DomainsB.Model m, int k, Slice s, RandomSource random) {
        BlockState stone = DaemonRealmBlocks.BLANC_STONE.defaultBlockState();
        BlockState rubble = DaemonDomainBlocksB.BLANC_RUBBLE.defaultBlockState();
        // The deeper parts of the gorge are floored with rubble.
        for (int x = s.x0; x < s.x0 + 16; x++)
            for (int z = s.z0; z < s.z0 + 16; z++) {
                ColumnB c = m.column(x, z);
                // chasm at or above 0.55 means the noise magnitude is at most about 0.028, which
                // is the inner part of the gorge.
                if (c.main != k || chasm(x, z) < 0.55) continue;
                int y = s.top(x, z, c.ground);
                // Only the top block is swapped, and only when it is plain stone.
                if (s.get(x, y, z).is(DaemonRealmBlocks.BLANC_STONE)) {
                    s.set(x, y, z, rubble);
                }
            }
        // Veins are laid first; because skin only matches plain stone, the vein stone is not
        // turned pale.
        Glow.veins(s, m, k, b -> b.is(DaemonRealmBlocks.BLANC_STONE),
                DaemonDomainBlocksB.BLANC_VEIN_STONE.defaultBlockState(), 231, 0.09);
        // Pale skin over the exposed stone.
        BlockState pale = DaemonDomainBlocksB.BLANC_PALE_STONE.defaultBlockState();
        Glow.skin(s, m, k, b -> b.is(DaemonRealmBlocks.BLANC_STONE), pale,
                b -> b.is(DaemonRealmBlocks.BLANC_STONE), pale, 24);

        // Floating vein-stone shards with lamps.
        Glow.floaters(s, m, k, random, 22,
                DaemonDomainBlocksB.BLANC_VEIN_STONE.defaultBlockState(), 0.8,
                Glow.shard(DaemonDomainBlocksB.BLANC_VEIN_STONE.defaultBlockState(),
                        DaemonDomainBlocksB.BLANC_LAMP.defaultBlockState()));

        // Slices whose centre weighs this domain below 0.5 stop here and get none of the random
        // scatter that follows.
        ColumnB mid = m.column(s.x0 + 8, s.z0 + 8);
        if (mid.w[k] < 0.5) return;

        // Scattered boulders.
        int boulders = random.nextInt(3);
        // Places 0 to 2 boulders.
        for (int i = 0; i < boulders; i++) {
            // Offsets of 2 to 13 keep boulders away from the slice edges.
            int x = s.x0 + 2 + random.nextInt(12), z = s.z0 + 2 + random.nextInt(12);
            int y = s.top(x, z, m.column(x, z).ground);
            Pieces.boulder(s, x + 0.5, y, z + 0.5, 1.2 + random.nextDouble() * 1.4,
                    random.nextInt(), random.nextBoolean() ? stone : rubble);
        }
        // A rubble boulder topped with a lamp.
        if (random.nextInt(3) < 2) {
            // Runs two times in three, and places a lamp on the boulder's top block.
            int x = s.x0 + 3 + random.nextInt(10), z = s.z0 + 3 + random.nextInt(10);
            int y = s.top(x, z, m.column(x, z).ground);
            Pieces.boulder(s, x + 0.5, y, z + 0.5, 1.4, random.nextInt(), rubble);
            s.set(x, y + 1, z, DaemonDomainBlocksB.BLANC_LAMP.defaultBlockState());
        }
        // Rubble patches on the surface stone.
        for (int i = 0; i < 6; i++) {
            // Each of the six tries only changes plain surface stone, and one in three also gets a
            // rubble block above it.
            int x = s.x0 + random.nextInt(16), z = s.z0 + random.nextInt(16);
            int y = s.top(x, z, m.column(x, z).ground);
            if (s.get(x, y, z).is(DaemonRealmBlocks.BLANC_STONE)) {
                s.set(x, y, z, rubble);
                if (random.nextInt(3) == 0) {
                    s.soft(x, y + 1, z, rubble);
                }
            }
        }
        // A small pile of bones.
        if (random.nextInt(5) == 0) {
            // Runs one time in five and scatters four bone piles within a 3 by 3 area one block
            // above the ground.
            int x = s.x0 + random.nextInt(16), z = s.z0 + random.nextInt(16);
            int y = s.top(x, z, m.column(x, z).ground);
            for (int i = 0; i < 4; i++) {
                s.soft(x + random.nextInt(3) - 1, y + 1, z + random.nextInt(3) - 1,
                        CaveBlocksCold.BONE_PILE.defaultBlockState());
            }
        }
        // Stones hanging in the air above the ground.
        if (random.nextInt(4) == 0) {
            // Runs one time in four and places 3 to 6 balls, each up to 4 blocks away sideways and
            // 6 to 21 blocks above the ground.
            int x = s.x0 + 3 + random.nextInt(10), z = s.z0 + 3 + random.nextInt(10);
            int y = s.top(x, z, m.column(x, z).ground);
            int stones = 3 + random.nextInt(4);
            for (int i = 0; i < stones; i++) {
                s.ball(x + random.nextInt(9) - 4 + 0.5, y + 6 + random.nextInt(16),
                        z + random.nextInt(9) - 4 + 0.5, 0.6 + random.nextDouble() * 1.1,
                        random.nextBoolean() ? stone : rubble);
            }
        }
    }
}
