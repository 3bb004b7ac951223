/*
 * Builds one spire into a slice. Each column in a square around the site gets a slate footing and
 * stacked layers whose radius tapers with height, each cell sorted into ledge, window, brick shell
 * or slate core. A crystal cap with tilted shards then goes on top. Broken spires lower the rim
 * column by column and start the cap lower.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.bleu;

import com.pelvanor.tempest.art.DaemonDomainBlocksB;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.world.realm.daemon.domain.b.NoiseB;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Pieces;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Sites;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Slice;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A tapering slate spire: brick shell with crystal windows, brick ledges every
 * ten blocks, capped with a crystal shard. About a third are broken, with a
 * jagged top and a shorter cap.
 */
final class BleuSpire {

    private BleuSpire() {
    }

    static void build(Slice s, Sites.Site site, int g) {
        BlockState brick = DaemonDomainBlocksB.BLEU_SLATE_BRICKS.defaultBlockState();
        BlockState slate = DaemonRealmBlocks.BLEU_SLATE.defaultBlockState();
        BlockState cry = DaemonDomainBlocksB.BLEU_CRYSTAL_BLOCK.defaultBlockState();
        double cx = site.ix() + 0.5, cz = site.iz() + 0.5;
        double r0 = 3.8 + site.r(10) * 1.4;
        int h = 26 + (int) (site.r(11) * 20);
        boolean broken = site.r(12) < 0.33;
        // ri covers the widest ledge, since ledges reach less than r0+1.4, which is under
        // ceil(r0)+2; r0=4.5 gives ri 7 against a 5.9 ledge.
        int ri = (int) Math.ceil(r0) + 2, topY = g + h;
        for (int x = (int) Math.floor(cx) - ri; x <= (int) Math.floor(cx) + ri; x++) {
            for (int z = (int) Math.floor(cz) - ri; z <= (int) Math.floor(cz) + ri; z++) {
                if (!s.in(x, z)) {
                    continue;
                }
                double v = x + 0.5 - cx, w = z + 0.5 - cz, d = Math.sqrt(v * v + w * w);
                double a = Math.atan2(w, v);
                // Jagged top for the broken spires.
                int top = broken ? topY - (int) Math.round(Math.max(0, 7.0
                        * NoiseB.noise(a * 1.3, site.salt() * 0.17, site.salt()) + 3)) : topY;
                if (d <= r0 + 0.3) {
                    s.down(x, g, z, 12, slate);
                }
                for (int y = g + 1; y <= top; y++) {
                    double f = (double) (y - g) / h;
                    // The radius shrinks to 65% of r0 at f = 1; f uses h, not the broken top, so
                    // broken spires keep the same taper and just stop lower.
                    double r = r0 * (1 - 0.35 * f);
                    // Every tenth layer widens by 1.4 into a ledge, and this is checked before
                    // windows so ledges win.
                    boolean ledge = ((y - g) % 10 == 0) && d <= r + 1.4;
                    if (d > r && !ledge) {
                        continue;
                    }
                    if (ledge) {
                        // A brick ledge every ten blocks.
                        s.set(x, y, z, brick);
                        continue;
                    }
                    // Brick shell with crystal windows, slate at the core.
                    boolean wall = d > r - 1.3;
                    // |sin 3a| < 0.3 opens six narrow vertical bands around the spire, only on
                    // layers 4 to 7 of each ten.
                    boolean window = wall
                            && Math.abs(Math.sin(a * 3)) < 0.3
                            && (y - g) % 10 >= 4 && (y - g) % 10 <= 7;
                    s.set(x, y, z, window ? cry : wall ? brick : slate);
                }
            }
        }
        // The crystal cap, shorter on a broken spire, with smaller shards around it.
        int n = 4 + (int) (site.r(13) * 4);
        // rt is the layer radius at f = 1; a broken cap starts 4 lower and is 6 plus up to 6 long,
        // not 10 plus up to 10.
        double top = topY - (broken ? 4 : 0), rt = r0 * 0.65;
        Pieces.shard(s, cx, top, cz, 0, 1, 0,
                broken ? 6.0 + site.r(14) * 6 : 10.0 + site.r(14) * 10, rt * 0.8, cry);
        for (int i = 0; i < n; i++) {
            double a = site.r(20 + i) * Math.PI * 2, el = Math.toRadians(35.0 + site.r(30 + i) * 40.0);
            double dx = Math.cos(a) * Math.cos(el), dy = Math.sin(el), dz = Math.sin(a) * Math.cos(el);
            Pieces.shard(s, cx + dx * rt * 0.5, top, cz + dz * rt * 0.5, dx, dy, dz,
                    4.0 + site.r(40 + i) * 8, 0.8 + site.r(50 + i) * 0.7, cry);
        }
    }
}
