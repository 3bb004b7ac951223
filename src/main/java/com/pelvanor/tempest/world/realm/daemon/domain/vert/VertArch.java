/*
 * Builds one stone arch at a site: two piers rising from ground height g carry a half-ring of
 * carved blocks, with every size and choice drawn from site.r at fixed indices. A single pass
 * walks a strip five blocks wide along the chosen axis and, column by column, places the pier, the
 * curve, drips and top moss. Once the strip is done it adds lights and, for a broken arch, rubble.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.vert;

import com.pelvanor.tempest.art.DaemonDomainBlocksB;
import com.pelvanor.tempest.art.HangingMossBlock;
import com.pelvanor.tempest.world.realm.daemon.domain.b.NoiseB;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Sites;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Slice;

import net.minecraft.world.level.block.state.BlockState;

final class VertArch {
    private VertArch() {}

    static void build(final Slice s, final Sites.Site site, final int g) {
        final BlockState carved = DaemonDomainBlocksB.VERT_PALE_CARVED.defaultBlockState();
        final BlockState moss = DaemonDomainBlocksB.VERT_PALE_MOSS.defaultBlockState();
        final BlockState hang = DaemonDomainBlocksB.VERT_HANGING_MOSS.defaultBlockState();

        // The arch runs along x or z with even odds, has an inner span of 10 to 17 blocks and has
        // piers 12 to 19 high.
        final boolean alongX = site.r(10) < 0.5;
        final int span = 10 + (int) (site.r(11) * 8);
        final int ph = 12 + (int) (site.r(12) * 8);
        final int pw = 3;
        final boolean broken = site.r(13) < 0.5;
        final double br0 = 0.2 + site.r(14) * 0.4;
        final double br1 = br0 + 0.25;

        // inner is the half-span and outer adds two pier widths, so for span 10 the ring runs from
        // radius 5 to 11 and the loop covers half = 12 blocks on each side of the centre.
        final double outer = span / 2.0 + pw * 2, inner = span / 2.0;
        final int cx = site.ix(), cz = site.iz();
        final int half = (int) Math.ceil(outer) + 1;
        for (int u = -half; u <= half; u++) {
            for (int v = -2; v <= 2; v++) {
                final int x = alongX ? cx + u : cx + v;
                final int z = alongX ? cz + v : cz + u;
                if (!s.in(x, z)) {
                    continue;
                }
                final double au = Math.abs(u + .5 - 0.5);
                int top = Integer.MIN_VALUE;
                // Two pillars down to the floor under the ends of the arch.
                final boolean pier = au >= inner && au <= outer;
                if (pier) {
                    s.down(x, g, z, 10, carved);
                    top = g + ph;
                }
                // Arch curve.
                for (int y = g + ph; y <= g + ph + (int) outer + 1; y++) {
                    // The curve is a half-ring centred at pier-top height; with inner 5 and outer
                    // 11, the centre column u = 0 gets carved blocks from dy 5 up to 10.
                    final double dy = y - (g + ph);
                    final double d = Math.sqrt(au * au + dy * dy);
                    if (d < inner || d > outer - 0.5 || dy < 0) {
                        continue;
                    }
                    // Break the span somewhere along its length.
                    final double f = (u + outer) / (2.0 * outer);
                    // f maps u from -outer..outer onto 0..1, so the gap sits at the same fraction
                    // of the span whatever its size.
                    if (broken && f > br0 && f < br1) {
                        continue;
                    }
                    s.set(x, y, z, carved);
                    top = Math.max(top, y);
                    // Moss dripping from the underside.
                    if (d < inner + 1.2 && s.get(x, y - 1, z).isAir()
                            && NoiseB.hash01(x, z + y, site.salt()) < 0.5) {
                        // Drips hang only from blocks within 1.2 of the inner radius, and each
                        // strand is 1 + floor(4 × hash) blocks with TIP on its last block.
                        final int len = 1 + (int) (NoiseB.hash01(x, y, site.salt(), 1) * 4);
                        for (int k = 1; k <= len; k++) {
                            s.soft(x, y - k, z, hang.setValue(HangingMossBlock.TIP, k == len));
                        }
                    }
                }
                if (pier) {
                    for (int y = g + 1; y <= g + ph; y++) {
                        s.set(x, y, z, carved);
                    }
                }
                // top is the highest carved block in this column, or pier-top height for a pier
                // with no curve block above it.
                if (top != Integer.MIN_VALUE && s.get(x, top + 1, z).isAir()
                        && NoiseB.noise(x / 3.0, z / 3.0, site.salt()) > -0.4) {
                    s.set(x, top, z, moss);
                }
            }
        }

        // A light block at the apex and one above each pier.
        final BlockState light = DaemonDomainBlocksB.VERT_LIGHTSTONE.defaultBlockState();
        // The apex light sits at u = 0, where f is 0.5, so it is skipped when the gap covers the
        // middle; for outer 11 it lands at dy = round(9.5) = 10, the top carved block.
        if (!broken || br0 > 0.5 || br1 < 0.5) {
            s.set(cx, g + ph + (int) Math.round(outer - 1.5), cz, light);
        }
        for (int side = -1; side <= 1; side += 2) {
            final int u = side * (int) Math.round((inner + outer) / 2.0);
            s.set(alongX ? cx + u : cx, g + ph + 1, alongX ? cz : cz + u, light);
        }

        // Rubble from the broken section lying on the floor below the gap.
        if (broken) {
            for (int i = 0; i < 4; i++) {
                // Each rubble pile picks a fraction inside the gap, maps it back to u by inverting
                // the f formula, and scatters up to four blocks across the arch axis.
                final double f = br0 + site.r(30 + i) * (br1 - br0);
                final double u = -outer + f * 2.0 * outer;
                final double v = (site.r(40 + i) - 0.5) * 8.0;
                final double x = alongX ? cx + u : cx + v;
                final double z = alongX ? cz + v : cz + u;
                s.ball(x, g + 1, z, 1.3 + site.r(50 + i), carved);
                s.ball(x, g + 2, z, 0.8, moss);
            }
        }
    }
}
