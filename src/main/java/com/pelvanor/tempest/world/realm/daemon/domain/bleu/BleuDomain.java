/*
 * Gives the Bleu domain its terrain and decoration. offset() raises two-step mesas from noise and
 * blends them with river(), which is high along one noise field's zero line, while floaters()
 * samples the shared FLOAT field. build() places crystal clusters, spires and fallen columns at
 * Sites points outside the river. detail() then adds lumenflow, glowing veins, boulders and
 * hanging crystals per slice. landmark() must keep the crystal pass's site parameters and river
 * cut-off.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.bleu;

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
 * The Bleu domain: slate mesas cut by a river, with crystal clusters, spires,
 * fallen columns, floating slate slabs and lumenflow in the river beds.
 */
public final class BleuDomain extends DomainB {

    static final Floaters FLOAT = new Floaters(80, 0.4, 126, 44, 6, 11, Floaters.Kind.SLAB, 511);

    /**
     * A new Pieces.Stone is made on each call from slate, bricks twice, a null slot and crystal
     * block; only the fallen columns use it.
     */
    private static Pieces.Stone stone() {
        return new Pieces.Stone(DaemonRealmBlocks.BLEU_SLATE.defaultBlockState(),
                DaemonDomainBlocksB.BLEU_SLATE_BRICKS.defaultBlockState(),
                DaemonDomainBlocksB.BLEU_SLATE_BRICKS.defaultBlockState(), null,
                DaemonDomainBlocksB.BLEU_CRYSTAL_BLOCK.defaultBlockState());
    }

    @Override public String colour() { return "bleu"; }

    @Override
    public double offset(double x, double z, double base) {
        double p = NoiseB.fbm(x / 300.0, z / 300.0, 501) + 0.18 * NoiseB.fbm(x / 70, z / 70, 503);
        // Two steps of 54 and 26 stack into two terrace levels as p crosses 0.04–0.12 and then
        // 0.42–0.48; the 6-scaled noise roughens both.
        double mesa = 54.0 * NoiseB.step(0.04, 0.12, p)
                + 26.0 * NoiseB.step(0.42, 0.48, p) + 6.0 * NoiseB.fbm(x / 45, z / 45, 505);
        // Subtracting base turns the level near 56 into an offset like mesa, and river() weights
        // the blend between the two.
        return NoiseB.lerp(river(x, z), mesa, 56.0 + 1.5 * NoiseB.noise(x / 30, z / 30, 507) - base);
    }

    @Override
    public double river(double x, double z) {
        // Near 1 where |fbm| is under 0.014, easing toward 0 as it reaches 0.045; build() skips
        // sites above 0.1 and detail() fills beds above 0.6.
        return 1 - NoiseB.step(0.014, 0.045, Math.abs(NoiseB.fbm(x / 400.0, z / 400.0, 509)));
    }

    @Override public double floaters(double x, double y, double z) { return FLOAT.at(x, y, z); }

    @Override
    public Sites.Site landmark(DomainsB.Model m, int k, double x, double z) {
        // Same spacing, salt, thresholds and river test as the crystal pass in build(), so the
        // landmark matches a placed cluster.
        return Sites.find(m, k, 96, 521, 0.55, 0.8, x, z, site -> river(site.x(), site.z()) > 0.1);
    }

    @Override
    public void build(DomainsB.Model m, int k, Slice s) {
        // Crystal clusters, the domain's landmarks; none in the river.
        Sites.each(s, m, k, 96, 521, 0.55, 30, 0.8, site -> {
            // Same 0.1 cut-off as landmark(); changing only one of them lets the landmark name a
            // site with no cluster.
            if (river(site.x(), site.z()) > 0.1) {
                return;
            }
            crystals(s, site, s.ground(site.ix(), site.iz(), site.col().ground));
        });
        // Spires.
        Sites.each(s, m, k, 210, 523, 0.55, 14, 0.85, site -> {
            if (river(site.x(), site.z()) > 0.1) {
                return;
            }
            BleuSpire.build(s, site, s.ground(site.ix(), site.iz(), site.col().ground));
        });
        // Fallen columns.
        Sites.each(s, m, k, 140, 525, 0.4, 50, 0.85, site -> {
            if (river(site.x(), site.z()) > 0.1) {
                return;
            }
            int g = s.ground(site.ix(), site.iz(), site.col().ground);
            // The angle comes from r(10) over a full turn and the two sizes scale from r(11) and
            // r(12), so 0.5 for both gives 3.2 and 35.
            Pieces.fallenColumn(s, site, site.x(), site.z(), g,
                    site.r(10) * Math.PI * 2, 2.4 + site.r(11) * 1.6, 24.0 + site.r(12) * 22.0, stone());
        });
    }

    /** A crystal spike set into a slate mound, ringed by smaller shards growing off it. */
    static void crystals(Slice s, Sites.Site site, int g) {
        BlockState cry = DaemonDomainBlocksB.BLEU_CRYSTAL_BLOCK.defaultBlockState();
        double x = site.x(), z = site.z();
        s.ball(x, g - 1, z, 3.2, DaemonRealmBlocks.BLEU_SLATE.defaultBlockState());
        double tilt = site.r(10) * 0.3, ta = site.r(11) * Math.PI * 2;
        // The main spike rises with a sideways lean of r(10)*0.3 per unit up, aimed at angle ta;
        // r(10)=0.5 leans 0.15.
        Pieces.shard(s, x, g - 1, z, Math.cos(ta) * tilt, 1, Math.sin(ta) * tilt,
                18.0 + site.r(12) * 18.0, 2.2 + site.r(13) * 1.3, cry);
        // Keys 20+i to 50+i stay in separate bands while n is at most 10.
        int n = 4 + (int) (site.r(14) * 6);
        for (int i = 0; i < n; i++) {
            // Azimuth over a full turn and elevation of 25° plus up to 45° become a unit direction
            // below, and each shard starts 1.5 blocks out along it.
            double a = site.r(20 + i) * Math.PI * 2, el = Math.toRadians(25.0 + site.r(30 + i) * 45.0);
            double dx = Math.cos(a) * Math.cos(el), dy = Math.sin(el), dz = Math.sin(a) * Math.cos(el);
            Pieces.shard(s, x + dx * 1.5, g, z + dz * 1.5, dx, dy, dz,
                    6.0 + site.r(40 + i) * 15.0, 1.0 + site.r(50 + i) * 1.2, cry);
        }
    }

    @Override
    public void detail(DomainsB.Model m, int k, Slice s, RandomSource r) {
        BlockState flow = DaemonDomainBlocksB.BLEU_LUMENFLOW.defaultBlockState();
        // Lumenflow in the low river beds.
        for (int x = s.x0; x < s.x0 + 16; x++) {
            for (int z = s.z0; z < s.z0 + 16; z++) {
                ColumnB c = m.column(x, z);
                // Only columns this domain owns that lie deep in a river bed are filled; river 0.5
                // is skipped.
                if (c.main != k || river(x, z) < 0.6) {
                    continue;
                }
                int y = s.top(x, z, c.ground);
                if (y > 63) {
                    continue;
                }
                // The top block and the one under it become lumenflow and the block above is
                // cleared; beds above 63 are left as they are.
                s.set(x, y, z, flow);
                s.set(x, y - 1, z, flow);
                s.clear(x, y + 1, z);
            }
        }
        // Glowing veins in the domain's slate and in the floaters.
        Glow.veins(s, m, k, b -> b.is(DaemonRealmBlocks.BLEU_SLATE),
                DaemonDomainBlocksB.BLEU_VEIN_SLATE.defaultBlockState(), 531, 0.07);
        Glow.floaters(s, m, k, r, 8, DaemonDomainBlocksB.BLEU_VEIN_SLATE.defaultBlockState(), 0.5, (sl, x, y, z, rr) -> {});
        // Boulders and hanging crystal clusters, only well inside the domain.
        ColumnB mid = m.column(s.x0 + 8, s.z0 + 8);
        // Judged once at the slice centre: under 0.5 weight the slice gets no boulder or hanging
        // crystals, though lumenflow and veins are already placed.
        if (mid.w[k] < 0.5) {
            return;
        }
        BlockState cluster = DaemonRealmBlocks.BLEU_CRYSTAL.defaultBlockState();
        if (r.nextInt(2) == 0) {
            // Offsets 2 to 13 with a radius below 2.4 keep the boulder inside the 16-block slice.
            int x = s.x0 + 2 + r.nextInt(12), z = s.z0 + 2 + r.nextInt(12);
            int y = s.top(x, z, m.column(x, z).ground);
            Pieces.boulder(s, x + 0.5, y, z + 0.5, 1 + r.nextDouble() * 1.4, r.nextInt(),
                    DaemonRealmBlocks.BLEU_SLATE.defaultBlockState());
        }
        for (int i = 0; i < 14; i++) {
            int x = s.x0 + r.nextInt(16), z = s.z0 + r.nextInt(16);
            int ground = (int) m.column(x, z).ground;
            // Finds the highest slate block with air beneath it, between 196 and ground+5; the
            // break means only that one underside per column is used.
            for (int y = 196; y > ground + 4; y--) {
                if (!s.get(x, y, z).is(DaemonRealmBlocks.BLEU_SLATE) || !s.get(x, y - 1, z).isAir()) {
                    continue;
                }
                // One in three hangs a strand: len 3 sets crystal blocks at y-1 and y-2 and the
                // cluster at y-3, and the cluster is placed with soft().
                if (r.nextInt(3) == 0) {
                    int len = 2 + r.nextInt(4);
                    for (int d = 1; d < len; d++) {
                        s.set(x, y - d, z, DaemonDomainBlocksB.BLEU_CRYSTAL_BLOCK.defaultBlockState());
                    }
                    s.soft(x, y - len, z, cluster.setValue(AmethystClusterBlock.FACING, Direction.DOWN));
                } else {
                    s.soft(x, y - 1, z, cluster.setValue(AmethystClusterBlock.FACING, Direction.DOWN));
                }
                break;
            }
        }
    }
}
