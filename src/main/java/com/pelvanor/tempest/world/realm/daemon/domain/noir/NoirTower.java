package com.pelvanor.tempest.world.realm.daemon.domain.noir;

import com.pelvanor.tempest.art.DaemonDomainBlocksB;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.world.realm.daemon.domain.b.NoiseB;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Pieces;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Sites;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Slice;

import net.minecraft.world.level.block.state.BlockState;

/** Builds Noir's hollow brick towers. */
final class NoirTower {

    static final int DOOR_CLEAR = 7; // height of the doorway above the ground

    private NoirTower() {}

    static void build(Slice s, Sites.Site site, int g) {
        BlockState voidlight = DaemonDomainBlocksB.NOIR_VOIDLIGHT.defaultBlockState();
        BlockState brick = DaemonDomainBlocksB.NOIR_BRICKS.defaultBlockState();
        BlockState glass = DaemonRealmBlocks.NOIR_GLASSROCK.defaultBlockState();
        // The axis is centred on the site block.
        double cx = site.ix() + 0.5, cz = site.iz() + 0.5;
        double r = 5 + site.r(10) * 2.5;
        int h = 28 + (int) (site.r(11) * 24);
        boolean roofed = site.r(12) < 0.35;           // a few towers are intact and crowned
        // The door faces one of the four axis directions.
        double door = Math.floor(site.r(13) * 4) * Math.PI / 2;
        // At r = 5 this is 0.45 rad, an arc of about 4.5 blocks. At r = 7.5 it is 0.28 rad, about
        // 4.2 blocks.
        double doorHalf = Math.max(0.28, 1.9 / (r - 0.8)); // angular half-width, roughly the same in blocks for any radius
        int ri = (int) Math.ceil(r) + 1;
        // One block of margin past the radius.
        for (int x = (int) Math.floor(cx) - ri; x <= (int) Math.floor(cx) + ri; x++)
            for (int z = (int) Math.floor(cz) - ri; z <= (int) Math.floor(cz) + ri; z++) {
                // Each slice writes only its own columns. The shape must depend only on the site
                // values so the slices join up.
                if (!s.in(x, z)) continue;
                double v = x + 0.5 - cx, w = z + 0.5 - cz;
                // Max of Chebyshev distance and Manhattan / sqrt 2 gives an octagonal footprint.
                double d = Math.max(Math.max(Math.abs(v), Math.abs(w)), (Math.abs(v) + Math.abs(w)) / 1.4142);
                if (d > r) continue;
                double a = Math.atan2(w, v);
                // crowned towers keep one level roof; uncrowned ones keep a broken skyline
                int top = roofed ? g + h : g + h - (int) Math.round(Math.max(0, 14 * NoiseB.noise(a * 1.4, site.salt() * 0.13, site.salt()) + 4));
                // Walls are 1.6 blocks thick.
                boolean wall = d > r - 1.6;
                s.down(x, g, z, 12, brick); // footing into the stone
                if (wall) {
                    // Near 0 on the four axes and the four diagonals, where the slits go.
                    double face = Math.abs(Math.sin(4 * a));
                    // Wraps the angle difference into [-pi, pi], so doors near ±pi still match.
                    double toDoor = Math.abs(Math.atan2(Math.sin(a - door), Math.cos(a - door)));
                    for (int y = g + 1; y <= top; y++) {
                        // Each storey is 9 blocks. Slits span levels 3 to 6 with a voidlight sill
                        // at 3; level 6 is open only at the slit's narrow centre.
                        int ly = (y - g) % 9;
                        boolean slit = face < 0.25 && ly >= 3 && ly <= 6 && y < top - 2 && (ly < 6 || face < 0.1);
                        // the doorway is a gap up to DOOR_CLEAR, with a narrower opening one block above it
                        boolean door2 = toDoor < doorHalf && y <= g + DOOR_CLEAR;
                        // Half the door width, one block above the doorway.
                        boolean landing = toDoor < doorHalf * 0.5 && y == g + DOOR_CLEAR + 1;
                        if (door2 || landing) s.clear(x, y, z);
                        else if (slit && ly == 3) s.set(x, y, z, voidlight);
                        else if (slit) s.clear(x, y, z);
                        else s.set(x, y, z, y == top && !roofed && NoiseB.hash01(x, z, site.salt()) < 0.3 ? glass : brick);
                    }
                } else {
                    for (int y = g + 1; y <= top; y++) {
                        // a floor every 9 blocks, holed by noise, otherwise hollow
                        boolean floor = (y - g) % 9 == 0 && y < top - 1 && NoiseB.noise(x / 3.0, z / 3.0 + y, site.salt() + 1) > -0.35;
                        if (floor) s.set(x, y, z, brick);
                        else s.clear(x, y, z);
                    }
                }
            }
        if (roofed) {
            // a glassrock cap tipped with voidlight, and four corner pillars
            s.capsule(cx, g + h, cz, cx, g + h + r * 2.6, cz, r + 0.6, 0.3, glass);
            s.capsule(cx, g + h + r * 2.2, cz, cx, g + h + r * 2.6 + 1, cz, 0.9, 0.4, voidlight);
            for (int i = 0; i < 4; i++) {
                double a = Math.PI / 4 + i * Math.PI / 2;
                s.capsule(cx + Math.cos(a) * r, g + h - 2, cz + Math.sin(a) * r, cx + Math.cos(a) * r, g + h + 6, cz + Math.sin(a) * r, 1.0, 0.3, glass);
            }
        }
        // four glassrock buttresses leaning against the wall
        for (int i = 0; i < 4; i++) {
            double a = Math.PI / 4 + i * Math.PI / 2 + site.r(20 + i) * 0.2;
            double ca = Math.cos(a), sa = Math.sin(a);
            double fh = h * (0.45 + site.r(30 + i) * 0.25);
            // Each buttress runs from 3.5 blocks out at g - 1 in to the wall face at height fh.
            s.capsule(cx + ca * (r + 3.5), g - 1, cz + sa * (r + 3.5), cx + ca * (r + 0.3), g + fh, cz + sa * (r + 0.3), 1.7, 0.6, glass);
        }
        // rubble about the base; never on the door approach
        int heaps = roofed ? 2 : 5;
        for (int i = 0; i < heaps; i++) {
            double a = site.r(40 + i) * Math.PI * 2;
            double dd = r + 2 + site.r(50 + i) * 6;
            // Heaps within 0.6 rad of the door are turned 1.2 rad away.
            if (Math.abs(Math.atan2(Math.sin(a - door), Math.cos(a - door))) < 0.6) a += 1.2;
            Pieces.boulder(s, cx + Math.cos(a) * dd, g, cz + Math.sin(a) * dd, 1.2 + site.r(60 + i) * 1.4, site.salt() + i, brick);
        }
    }
}
