package com.pelvanor.tempest.world.realm.daemon.domain.b;

import java.util.function.Predicate;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Surface dressing helpers shared by the domains: veins, floating-rock tops
 * and pendants, and surface skins.
 */
public final class Glow {
    private Glow() {
    }

    /**
     * A branching vein network laid on the surface of the domain's own columns.
     * Two ridged layers at different scales cross and fork into branches.
     *
     * @param width how far below the ridge crest a column still counts as vein
     */
    public static void veins(
            Slice s,
            DomainsB.Model m,
            int k,
            Predicate<BlockState> ground,
            BlockState vein,
            int salt,
            double width) {
        for (int x = s.x0; x < s.x0 + 16; x++) {
            for (int z = s.z0; z < s.z0 + 16; z++) {
                double v = NoiseB.ridged(x / 22.0, z / 22.0, salt);
                double w = NoiseB.ridged(x / 9.0, z / 9.0, salt + 3);
                // The finer layer is lowered by 0.03, so its branches come out thinner than the
                // main vein.
                double line = Math.max(v, w - 0.03);
                // ridged is 1 on a crest, so width 0.1 keeps columns where line is at least 0.9.
                if (line < 1 - width) {
                    continue;
                }
                ColumnB c = m.column(x, z);
                if (c.main != k) {
                    continue;
                }
                int y = s.top(x, z, c.ground);
                if (ground.test(s.get(x, y, z))) {
                    s.set(x, y, z, vein);
                }
            }
        }
    }

    /**
     * Finds floating rock above the ground, drapes a top dressing on it and
     * hangs dressing beneath it.
     *
     * @param top       {@code null} for underside-only dressing
     * @param topChance chance that a found deck gets the top dressing
     */
    public static void floaters(
            Slice s,
            DomainsB.Model m,
            int k,
            RandomSource random,
            int attempts,
            @Nullable BlockState top,
            double topChance,
            Under under) {
        for (int i = 0; i < attempts; i++) {
            int x = s.x0 + random.nextInt(16);
            int z = s.z0 + random.nextInt(16);
            ColumnB c = m.column(x, z);
            if (c.main != k) {
                continue;
            }
            // The cast truncates toward zero.
            int ground = (int) c.ground;
            // Scan down from the sky to the first solid block well above the
            // ground; anything closer to the surface is not floating.
            int y = 200;
            // The scan starts at 200, so rock above that height is never dressed. It stops 8 above
            // the ground.
            while (y > ground + 8 && !s.get(x, y, z).isSolid()) {
                y--;
            }
            if (y <= ground + 8) {
                continue;
            }
            // A deck gets the top dressing only where the block above it is air, leaving the
            // dressing exposed.
            if (top != null && random.nextDouble() < topChance && s.get(x, y + 1, z).isAir()) {
                s.set(x, y, z, top);
                for (int j = 0; j < 4; j++) {
                    // Up to four extra neighbours in the 3x3 around the column; repeats are
                    // allowed.
                    int px = x + random.nextInt(3) - 1;
                    int pz = z + random.nextInt(3) - 1;
                    // The neighbour must lie inside this slice and also be an exposed solid top at
                    // the same height.
                    if (s.in(px, pz) && s.get(px, y, pz).isSolid() && s.get(px, y + 1, pz).isAir()) {
                        s.set(px, y, pz, top);
                    }
                }
            }
            // Its underside is the last solid block before open air below.
            while (y > ground + 6 && s.get(x, y, z).isSolid()) {
                y--;
            }
            // y is now the first air below the rock, so y + 1 is the rock's lowest solid block.
            if (y > ground + 6 && s.get(x, y, z).isAir()) {
                under.hang(s, x, y + 1, z, random);
            }
        }
    }

    /** Dresses a floating deck's underside, pointing down into open air. */
    public interface Under {
        void hang(Slice s, int x, int rockY, int z, RandomSource random);
    }

    /** Hangs a short column of light blocks, with an optional tip, under rock. */
    public static Under shard(BlockState light, @Nullable BlockState tip) {
        return (s, x, rockY, z, random) -> {
            // The length is 1 to 4 blocks.
            int len = 1 + random.nextInt(4);
            int d = 1;
            while (d <= len && s.get(x, rockY - d, z).isAir()) {
                s.set(x, rockY - d, z, light);
                d++;
            }
            // d is the first block past the light column, so the tip is placed only where that
            // block is air.
            if (tip != null && s.get(x, rockY - d, z).isAir()) {
                s.set(x, rockY - d, z, tip);
            }
        };
    }

    /**
     * Dresses existing ground where the domain clearly owns the column: the
     * top block, and exposed side blocks down to {@code depth}.
     */
    public static void skin(
            Slice s,
            DomainsB.Model m,
            int k,
            Predicate<BlockState> topFrom,
            BlockState top,
            Predicate<BlockState> sideFrom,
            BlockState side,
            int depth) {
        for (int x = s.x0; x < s.x0 + 16; x++) {
            for (int z = s.z0; z < s.z0 + 16; z++) {
                ColumnB c = m.column(x, z);
                // The domain must be main here and hold a weight of at least 0.35.
                if (c.main != k || c.w[k] < 0.35) {
                    continue;
                }
                int y = s.top(x, z, c.ground);
                if (topFrom.test(s.get(x, y, z))) {
                    s.set(x, y, z, top);
                }
                for (int d = 1; d <= depth; d++) {
                    BlockState b = s.get(x, y - d, z);
                    if (!sideFrom.test(b)) {
                        continue;
                    }
                    // A side block counts as exposed when any of its four horizontal neighbours is
                    // not solid.
                    boolean edge = !s.get(x + 1, y - d, z).isSolid()
                            || !s.get(x - 1, y - d, z).isSolid()
                            || !s.get(x, y - d, z + 1).isSolid()
                            || !s.get(x, y - d, z - 1).isSolid();
                    if (edge) {
                        s.set(x, y - d, z, side);
                    }
                }
            }
        }
    }
}
