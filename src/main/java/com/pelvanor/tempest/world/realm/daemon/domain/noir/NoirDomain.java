/*
 * Shapes and decorates the black domain. offset() gives a height offset from ridged noise, blended
 * toward a canyon floor wherever river() is high. build() places towers, fallen columns and spike
 * clusters at hashed sites inside each slice. detail() adds mist, glowing veins, floater
 * decoration and random small pieces per 16×16 slice. river() drives the canyon terrain, the tower
 * exclusion, the landmark test and the mist, so a change to its thresholds moves all four
 * together.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.noir;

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

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * NOIR (black): ridged peaks cut by misty canyons, with floating spikes, hollow black towers,
 * fallen columns and voidlight glowing in the glassrock.
 */
public final class NoirDomain extends DomainB {

    static final Floaters FLOAT = new Floaters(100, 0.34, 150, 36, 6, 12, Floaters.Kind.SPIKE, 311);

    @Override
    public String colour() {
        return "noir";
    }

    @Override
    public double offset(double x, double z, double base) {
        // Large-scale ridges on a 200-block scale feed both peak terms below.
        double ridge = NoiseB.ridged(x / 200, z / 200, 301);
        // quiet zones become sheltered valleys instead of more skyline
        double massif = NoiseB.step(-0.25, 0.35, NoiseB.fbm(x / 520, z / 520, 303));
        // The fourth power keeps only the strongest ridges tall: a ridge of 0.5 gives 92 × 0.0625
        // ≈ 5.8, while 1.0 gives 92. The fine ridge term is multiplied by ridge, so detail only
        // appears on high ground.
        double peaks = (92 * Math.pow(ridge, 4) + 30 * Math.pow(NoiseB.ridged(x / 62, z / 62, 305), 3) * ridge)
                * (0.3 + 0.7 * massif);
        double k = river(x, z);
        // The canyon target subtracts base, so at k = 1 the offset plus base is 56 ± 2.
        return NoiseB.lerp(k, peaks, 56.0 + 2 * NoiseB.noise(x / 40, z / 40, 307) - base);
    }

    @Override
    public double river(double x, double z) {
        // This is 1 where the fbm value is within 0.016 of zero and 0 beyond 0.06. That makes
        // narrow, winding bands along the noise's zero contour.
        return 1.0 - NoiseB.step(0.016, 0.06, Math.abs(NoiseB.fbm(x / 560, z / 560, 309)));
    }

    @Override
    public double floaters(double x, double y, double z) {
        return FLOAT.at(x, y, z);
    }

    @Override
    public Sites.Site landmark(DomainsB.Model m, int k, double x, double z) {
        // These arguments and the canyon test match the tower pass in build(), so the landmark
        // lands on a tower site.
        return Sites.find(m, k, 230, 321, 0.6, 0.85, x, z, site -> river(site.x(), site.z()) > 0.2);
    }

    private static Pieces.Stone stone() {
        return new Pieces.Stone(DaemonRealmBlocks.NOIR_GLASSROCK.defaultBlockState(),
                DaemonDomainBlocksB.NOIR_BRICKS.defaultBlockState(), DaemonDomainBlocksB.NOIR_BRICKS.defaultBlockState(),
                null, DaemonDomainBlocksB.NOIR_VOIDLIGHT.defaultBlockState());
    }

    @Override
    public void build(DomainsB.Model m, int k, Slice s) {
        // Towers: hollow brick shells with voidlight windows, a few of them roofed.
        Sites.each(s, m, k, 230, 321, 0.6, 18, 0.85, site -> {
            if (river(site.x(), site.z()) > 0.2) return; // no towers over the canyons
            NoirTower.build(s, site, s.ground(site.ix(), site.iz(), site.col().ground));
        });

        // Fallen columns lying across the ground
        Sites.each(s, m, k, 130, 323, 0.5, 52, 0.85, site -> {
            int g = s.ground(site.ix(), site.iz(), site.col().ground);
            // The column lies flat at a hashed angle and grows from the local ground height.
            Pieces.fallenColumn(s, site, site.x(), site.z(), g, site.r(10) * Math.PI * 2,
                    2.8 + site.r(11) * 1.8, 28 + site.r(12) * 24, stone());
        });

        // Spike clusters: bundles of glassrock talons, some tipped with voidlight.
        Sites.each(s, m, k, 72, 325, 0.5, 14, 0.8, site -> {
            BlockState st = DaemonRealmBlocks.NOIR_GLASSROCK.defaultBlockState();
            // Each cluster has 4 to 9 talons.
            int n = 4 + (int) (site.r(10) * 6);
            for (int i = 0; i < n; i++) {
                double a = site.r(20 + i) * Math.PI * 2;
                // Talon 0 sits at the site centre and is 1.4 times taller.
                double d = i == 0 ? 0 : 2 + site.r(30 + i) * 9;
                double x = site.x() + Math.cos(a) * d, z = site.z() + Math.sin(a) * d;
                ColumnB c = m.column((int) Math.floor(x), (int) Math.floor(z));
                // Talons that fall on another domain's column are skipped.
                if (c.main != k) continue;
                int g = s.ground((int) Math.floor(x), (int) Math.floor(z), c.ground);
                // spike returns the tip position, which the voidlight cap uses.
                double[] tip = Pieces.spike(s, x, g, z, 12 + site.r(40 + i) * 26 * (i == 0 ? 1.4 : 1.0),
                        1.1 + site.r(50 + i) * 1.2, a, 0.03, 0, st);
                // About 60% of the talons get a voidlight tip.
                if (site.r(60 + i) < 0.6) s.capsule(tip[0], tip[1] - 3, tip[2], tip[0], tip[1] + 1, tip[2], 0.9, 0.4,
                        DaemonDomainBlocksB.NOIR_VOIDLIGHT.defaultBlockState());
            }
        });
    }

    @Override
    public void detail(DomainsB.Model m, int k, Slice s, RandomSource random) {
        BlockState flow = DaemonDomainBlocksB.NOIR_SHADOWFLOW.defaultBlockState();
        for (int x = s.x0; x < s.x0 + 16; x++) for (int z = s.z0; z < s.z0 + 16; z++) {
            ColumnB c = m.column(x, z);
            // Mist only goes where the canyon weight is at least 0.62.
            if (c.main != k || river(x, z) < 0.62) continue; // the mist lives near the canyons
            int y = s.top(x, z, c.ground);
            // The canyon floor sits near 56, so this limit keeps mist off raised ground.
            if (y > 65) continue;
            // Two layers of shadowflow fill the top block and the one under it, and the block
            // above is cleared.
            s.set(x, y, z, flow);
            s.set(x, y - 1, z, flow);
            s.clear(x, y + 1, z);
        }

        BlockState voidlight = DaemonDomainBlocksB.NOIR_VOIDLIGHT.defaultBlockState();
        // Glassrock turns into vein glassrock in a noise pattern with seed 331.
        Glow.veins(s, m, k, b -> b.is(DaemonRealmBlocks.NOIR_GLASSROCK),
                DaemonDomainBlocksB.NOIR_VEIN_GLASSROCK.defaultBlockState(), 331, 0.085);

        Glow.floaters(s, m, k, random, 12, DaemonDomainBlocksB.NOIR_VEIN_GLASSROCK.defaultBlockState(), 0.6,
                Glow.shard(voidlight, DaemonDomainBlocksB.NOIR_SHARD.defaultBlockState()
                        .setValue(AmethystClusterBlock.FACING, Direction.DOWN)));

        ColumnB mid = m.column(s.x0 + 8, s.z0 + 8);
        // The rest only runs when this domain holds at least half the weight at the slice centre,
        // so border slices skip it.
        if (mid.w[k] < 0.5) return;

        // A small voidlight spike with shards grown around it.
        if (random.nextInt(5) < 3) {
            int x = s.x0 + 3 + random.nextInt(10), z = s.z0 + 3 + random.nextInt(10);
            int y = s.top(x, z, m.column(x, z).ground);
            if (s.get(x, y, z).isSolid()) {
                Pieces.spike(s, x + 0.5, y + 1, z + 0.5, 2 + random.nextInt(5), 0.9,
                        random.nextDouble() * Math.PI * 2, 0.2, 0.02, voidlight);
                // shards placed on top of the ground around the spike
                for (int i = 0; i < 4; i++) {
                    int px = x + random.nextInt(5) - 2, pz = z + random.nextInt(5) - 2;
                    // y is the search hint, so shards follow the ground around the spike.
                    int py = s.top(px, pz, y); // a few blocks above or below the spike, whatever the ground does
                    s.soft(px, py + 1, pz, DaemonDomainBlocksB.NOIR_SHARD.defaultBlockState()
                            .setValue(AmethystClusterBlock.FACING, Direction.UP));
                }
            }
        }

        BlockState shard = DaemonDomainBlocksB.NOIR_SHARD.defaultBlockState()
                .setValue(AmethystClusterBlock.FACING, Direction.UP);
        // Five random tries, and shards only grow on glassrock.
        for (int i = 0; i < 5; i++) {
            int x = s.x0 + random.nextInt(16), z = s.z0 + random.nextInt(16);
            int y = s.top(x, z, m.column(x, z).ground);
            if (s.get(x, y, z).is(DaemonRealmBlocks.NOIR_GLASSROCK)) s.soft(x, y + 1, z, shard);
        }
        // Half of the qualifying slices get one glassrock boulder.
        if (random.nextInt(2) == 0) {
            int x = s.x0 + 2 + random.nextInt(12), z = s.z0 + 2 + random.nextInt(12);
            int y = s.top(x, z, m.column(x, z).ground);
            Pieces.boulder(s, x + 0.5, y, z + 0.5, 1.0 + random.nextDouble() * 1.5, random.nextInt(),
                    DaemonRealmBlocks.NOIR_GLASSROCK.defaultBlockState());
        }
        // scattered bone piles
        if (random.nextInt(4) == 0) {
            int x = s.x0 + random.nextInt(16), z = s.z0 + random.nextInt(16);
            int y = s.top(x, z, m.column(x, z).ground);
            for (int i = 0; i < 5; i++) s.soft(x + random.nextInt(5) - 2, y + 1, z + random.nextInt(5) - 2,
                    CaveBlocksCold.BONE_PILE.defaultBlockState());
        }
    }
}
