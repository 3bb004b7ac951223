/*
 * Defines a terrain domain of pale carved stone and moss. offset shapes the ground from terraced
 * fbm raised by buttes, then blends it toward a fixed level by the weight from river; floaters
 * delegates to a shared bowl-rock field. build places fallen columns, colonnades and arches at
 * seeded sites clear of rivers, and landmark finds the same arch sites. detail then dresses the
 * slice with lumenflow in river beds, glowmoss and pale skins, and trim on floating rocks.
 * Glowbulbs, boulders and hanging moss are added only where this domain weighs at least half at
 * the slice centre.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.vert;

import com.pelvanor.tempest.art.DaemonDomainBlocksB;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.art.HangingMossBlock;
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
 * <b>Vert</b> — pale carved stone and moss, lumenflow channels in the low
 * river beds, glowmoss veins, glowbulbs, fallen columns, colonnades, arches
 * and hanging moss.
 */
public final class VertDomain extends DomainB {

    /** Floating bowl-shaped rocks. */
    static final Floaters FLOAT = new Floaters(92, 0.38, 112, 40, 8, 12, Floaters.Kind.BOWL, 411);

    /**
     * Returns a fresh palette of five block states for the Pieces builders, with carved stone in
     * both the first and third places.
     */
    static Pieces.Stone stone() {
        return new Pieces.Stone(DaemonDomainBlocksB.VERT_PALE_CARVED.defaultBlockState(),
                DaemonDomainBlocksB.VERT_PALE_STONE.defaultBlockState(),
                DaemonDomainBlocksB.VERT_PALE_CARVED.defaultBlockState(),
                DaemonDomainBlocksB.VERT_PALE_MOSS.defaultBlockState(),
                DaemonDomainBlocksB.VERT_LIGHTSTONE.defaultBlockState());
    }

    @Override
    public String colour() {
        return "vert";
    }

    @Override
    public double offset(final double x, final double z, final double base) {
        // Base height mixes a broad fbm, lifted by 0.3 and scaled by 50, with a finer fbm scaled
        // by 12; negatives are clamped to 0 before terracing.
        double h = 50 * (NoiseB.fbm(x / 230, z / 230, 401) + 0.3) + 12 * NoiseB.fbm(x / 80, z / 80, 403);
        h = NoiseB.terrace(Math.max(0, h), 6, 0.32);
        h = Math.max(h, butte(x, z));
        // The river weight blends between the land height h and mid - base, where mid is a level
        // near 56 shifted by fine noise scaled by 1.5.
        final double river = river(x, z);
        final double mid = 56 + 1.5 * NoiseB.noise(x / 30.0, z / 30.0, 405);
        return NoiseB.lerp(river, h, mid - base);
    }

    /**
     * Flat-topped buttes: roughly 45% of 140-block cells hold one, and the
     * highest value among the 3x3 neighbouring cells wins. Each is a noisy
     * disc with a low skirt around its base.
     */
    static double butte(final double x, final double z) {
        // Only the point's cell and its eight neighbours are searched, because each centre lies
        // 20% to 80% across its cell and a butte reaches at most r + 8 = 26 in distorted distance.
        final int ci = (int) Math.floor(x / 140), cj = (int) Math.floor(z / 140);
        double best = 0;
        for (int i = ci - 1; i <= ci + 1; i++) {
            for (int j = cj - 1; j <= cj + 1; j++) {
                if (NoiseB.hash01(i, j, 407, 0) >= 0.45) {
                    continue;
                }
                final double bx = i * 140 + 140 * (0.2 + 0.6 * NoiseB.hash01(i, j, 407, 1));
                final double bz = j * 140 + 140 * (0.2 + 0.6 * NoiseB.hash01(i, j, 407, 2));
                final double r = 9 + 9 * NoiseB.hash01(i, j, 407, 3);
                final double h = 34 + 28 * NoiseB.hash01(i, j, 407, 4);
                final double dx = x - bx, dz = z - bz;
                // The distance is stretched or shrunk by 15% of noise taken along the bearing,
                // which gives the disc a ragged edge.
                final double d = Math.sqrt(dx * dx + dz * dz)
                        * (1.0 + 0.15 * NoiseB.noise(Math.atan2(dz, dx) * 1.6, i + j * 0.37, 408));
                if (d > r + 8) {
                    continue;
                }
                // The first term is the plateau, at full height within r - 3 and gone past r + 1;
                // the second is an 8-block skirt out to r + 8, weighted by one minus the plateau
                // term; the last adds up to 2 toward the centre.
                final double v = h * NoiseB.step(r + 1, r - 3, d)
                        + 8 * NoiseB.step(r + 8, r, d) * (1 - NoiseB.step(r + 1, r - 3, d))
                        + 2 * NoiseB.step(r, 0, d);
                best = Math.max(best, v);
            }
        }
        return best;
    }

    @Override
    public double river(final double x, final double z) {
        // The weight is 1 where a broad fbm is near zero and falls off as its magnitude grows from
        // 0.014 to 0.055, so rivers trace its zero lines.
        return 1.0 - NoiseB.step(0.014, 0.055, Math.abs(NoiseB.fbm(x / 460, z / 460, 409)));
    }

    @Override
    public double floaters(final double x, final double y, final double z) {
        return FLOAT.at(x, y, z);
    }

    /**
     * The landmark search uses the same spacing, salt, thresholds and river test as the arch
     * pass in build. Change both together, or landmarks will no longer match the arches.
     */
    @Override
    public Sites.Site landmark(final DomainsB.Model m, final int k, final double x, final double z) {
        // The landmarks are the arch sites.
        return Sites.find(m, k, 210, 425, 0.45, 0.85, x, z, site -> river(site.x(), site.z()) > 0.1);
    }

    @Override
    public void build(final DomainsB.Model m, final int k, final Slice s) {
        // Fallen columns.
        Sites.each(s, m, k, 120, 421, 0.55, 50, 0.85, site -> {
            // Every site pass skips sites whose river weight exceeds 0.1, which keeps structures
            // off channels and their banks.
            if (river(site.x(), site.z()) > 0.1) {
                return;
            }
            final int g = s.ground(site.ix(), site.iz(), site.col().ground);
            Pieces.fallenColumn(s, site, site.x(), site.z(), g, site.r(10) * Math.PI * 2,
                    2.6 + site.r(11) * 1.8, 26 + site.r(12) * 26, stone());
        });
        // Colonnades.
        Sites.each(s, m, k, 170, 423, 0.5, 34, 0.85, site -> {
            if (river(site.x(), site.z()) > 0.1) {
                return;
            }
            final int g = s.ground(site.ix(), site.iz(), site.col().ground);
            Pieces.colonnade(s, site, g, stone(), DaemonDomainBlocksB.VERT_PALE_CARVED.defaultBlockState());
        });
        // Arches.
        Sites.each(s, m, k, 210, 425, 0.45, 26, 0.85, site -> {
            if (river(site.x(), site.z()) > 0.1) {
                return;
            }
            VertArch.build(s, site, s.ground(site.ix(), site.iz(), site.col().ground));
        });
    }

    @Override
    public void detail(final DomainsB.Model m, final int k, final Slice s, final RandomSource random) {
        // Lumenflow channels: two luminous blocks in low river beds, open
        // just above.
        final BlockState flow = DaemonDomainBlocksB.VERT_LUMENFLOW.defaultBlockState();
        for (int x = s.x0; x < s.x0 + 16; x++) {
            for (int z = s.z0; z < s.z0 + 16; z++) {
                final ColumnB c = m.column(x, z);
                // Lumenflow needs a column whose main domain is this one and whose river weight is
                // at least 0.6, well inside the bed.
                if (c.main != k || river(x, z) < 0.6) {
                    continue;
                }
                // Only beds topping out at y 63 or lower qualify; for a top at 60, blocks 60 and
                // 59 become lumenflow and 61 is cleared so the channel stays open.
                final int y = s.top(x, z, c.ground);
                if (y > 63) {
                    continue;
                }
                s.set(x, y, z, flow);
                s.set(x, y - 1, z, flow);
                s.clear(x, y + 1, z);
            }
        }

        // Glowmoss veins through the moss, then a pale skin over moss and stone.
        final BlockState glowmoss = DaemonDomainBlocksB.VERT_GLOWMOSS.defaultBlockState();
        Glow.veins(s, m, k, b -> b.is(DaemonRealmBlocks.VERT_MOSS), glowmoss, 431, 0.15);
        final BlockState paleMoss = DaemonDomainBlocksB.VERT_PALE_MOSS.defaultBlockState();
        final BlockState paleStone = DaemonDomainBlocksB.VERT_PALE_STONE.defaultBlockState();
        Glow.skin(s, m, k, b -> b.is(DaemonRealmBlocks.VERT_MOSS), paleMoss,
                b -> b.is(DaemonRealmBlocks.DAEMON_STONE) || b.is(DaemonRealmBlocks.VERT_MOSS),
                paleStone, 40);

        // Floating rocks with glowmoss; some get a lightstone, and hanging
        // moss drops from their undersides.
        Glow.floaters(s, m, k, random, 22, glowmoss, 0.8,
                (sl, lx, rockY, lz, rng) -> {
                    // Each rock gets even odds of a lightstone, then a 2 to 6 block moss strand
                    // that stops at the first non-air block. TIP marks whichever block ends it:
                    // for length 4 with stone at rockY-3, only two blocks are placed and the
                    // second carries TIP.
                    if (rng.nextInt(2) == 0) {
                        sl.set(lx, rockY, lz, DaemonDomainBlocksB.VERT_LIGHTSTONE.defaultBlockState());
                    }
                    final int len = 2 + rng.nextInt(5);
                    for (int d = 1; d <= len && sl.get(lx, rockY - d, lz).isAir(); d++) {
                        sl.set(lx, rockY - d, lz, DaemonDomainBlocksB.VERT_HANGING_MOSS.defaultBlockState()
                                .setValue(HangingMossBlock.TIP, d == len || !sl.get(lx, rockY - d - 1, lz).isAir()));
                    }
                });

        // The rest only where this domain weighs at least half at the slice centre.
        final ColumnB mid = m.column(s.x0 + 8, s.z0 + 8);
        // The gate reads the weight of one column at the slice centre, so the whole slice either
        // gets or skips every feature below.
        if (mid.w[k] < 0.5) {
            return;
        }
        // Glowbulb clusters on moss.
        final BlockState bulb = DaemonDomainBlocksB.VERT_GLOWBULB.defaultBlockState();
        // Four times in five a cluster forms; its centre lies 3 to 12 into the slice and each of
        // ten tries lands within 3 of it, so every try stays within the slice's 0 to 15 range.
        if (random.nextInt(5) < 4) {
            final int cx = s.x0 + 3 + random.nextInt(10), cz = s.z0 + 3 + random.nextInt(10);
            for (int i = 0; i < 10; i++) {
                final int x = cx + random.nextInt(7) - 3, z = cz + random.nextInt(7) - 3;
                final int y = s.top(x, z, m.column(x, z).ground);
                final var on = s.get(x, y, z);
                if (on.is(DaemonRealmBlocks.VERT_MOSS) || on.is(DaemonDomainBlocksB.VERT_PALE_MOSS)
                        || on.is(DaemonDomainBlocksB.VERT_GLOWMOSS)) {
                    s.soft(x, y + 1, z, bulb);
                }
            }
        }
        // Occasional fallen stone and hanging moss festoons.
        if (random.nextInt(3) == 0) {
            final int x = s.x0 + 2 + random.nextInt(12), z = s.z0 + 2 + random.nextInt(12);
            final int y = s.top(x, z, m.column(x, z).ground);
            Pieces.boulder(s, x + 0.5, y, z + 0.5, 1.1 + random.nextDouble() * 1.3,
                    random.nextInt(), DaemonDomainBlocksB.VERT_PALE_MOSS.defaultBlockState());
        }
        hangMoss(s, m, random);
    }

    /**
     * Hanging-moss festoons: at 20 random columns, searches down from y=196
     * to just above the ground for the first solid block with air below and
     * hangs 1–5 blocks of moss from it.
     */
    static void hangMoss(final Slice s, final DomainsB.Model m, final RandomSource random) {
        final BlockState moss = DaemonDomainBlocksB.VERT_HANGING_MOSS.defaultBlockState();
        for (int i = 0; i < 20; i++) {
            final int x = s.x0 + random.nextInt(16), z = s.z0 + random.nextInt(16);
            final int ground = (int) m.column(x, z).ground;
            // The scan stops once y reaches ground + 4, so strands only start at least five blocks
            // above model ground.
            for (int y = 196; y > ground + 4; y--) {
                if (s.get(x, y, z).isSolid() && s.get(x, y - 1, z).isAir()) {
                    // A strand of 1 to 5 blocks stops at the first non-air block, with TIP on
                    // whichever block ends it; the break limits each column to one strand.
                    final int len = 1 + random.nextInt(5);
                    for (int d = 1; d <= len && s.get(x, y - d, z).isAir(); d++) {
                        s.set(x, y - d, z, moss.setValue(HangingMossBlock.TIP,
                                d == len || !s.get(x, y - d - 1, z).isAir()));
                    }
                    break;
                }
            }
        }
    }
}
