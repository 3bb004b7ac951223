/*
 * Keeps the four domains in a fixed index order, registers their density function and features,
 * and caches one Model per layout. A Model maps each domain to its colour index in the layout. Its
 * column method fills a per-thread ColumnB from the layout's pick with faded shares, floor-clamped
 * offsets, the ground height and the main domain. The density function and both features read
 * ownership through column.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.b;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.DaemonDomainBlocksB;
import com.pelvanor.tempest.world.realm.daemon.DaemonDomainSource;
import com.pelvanor.tempest.world.realm.daemon.DaemonLayout;
import com.pelvanor.tempest.world.realm.daemon.domain.blanc.BlancDomain;
import com.pelvanor.tempest.world.realm.daemon.domain.bleu.BleuDomain;
import com.pelvanor.tempest.world.realm.daemon.domain.noir.NoirDomain;
import com.pelvanor.tempest.world.realm.daemon.domain.vert.VertDomain;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.BiomeSource;

import org.jspecify.annotations.Nullable;

/**
 * The four domains and how they divide the world.
 *
 * <p>Ownership comes from the layout's pick. Each domain gives an
 * {@link DomainB#offset offset} from the layout height; the offsets are
 * weighted by ownership and added up per column, and the domain with the
 * largest weight is the column's main domain.
 */
public final class DomainsB {
    private DomainsB() {
    }

    public static final int COUNT = 4;
    public static final int BLANC = 0;
    public static final int NOIR = 1;
    public static final int VERT = 2;
    public static final int BLEU = 3;

    public static final DomainB[] DOMAINS = {
            new BlancDomain(), new NoirDomain(), new VertDomain(), new BleuDomain()
    };

    /** No domain may offset a column below this height. */
    public static final double FLOOR = 53;

    public static void register() {
        DaemonDomainBlocksB.register();
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                PelvanorTempest.id("daemon_domains_b"), DomainTerrainB.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("daemon_domains_b_build"), DomainBuildFeatureB.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                PelvanorTempest.id("daemon_domains_b_detail"), DomainDetailFeatureB.CODEC);
    }

    /** Domain ownership for one layout, with a per-thread column cache. */
    public static final class Model {
        public final DaemonLayout layout;
        private final int[] index = new int[COUNT];
        /**
         * Each thread gets 256 columns, one slot per (x & 15, z & 15). x starts at
         * Integer.MIN_VALUE so that a fresh slot does not match a lookup at (0, 0).
         */
        private final ThreadLocal<ColumnB[]> cache = ThreadLocal.withInitial(() -> {
            ColumnB[] c = new ColumnB[256];
            for (int i = 0; i < c.length; i++) {
                c[i] = new ColumnB();
                c[i].x = Integer.MIN_VALUE;
            }
            return c;
        });

        Model(DaemonLayout layout) {
            this.layout = layout;
            for (int k = 0; k < COUNT; k++) {
                // A negative index means the layout lacks that colour, and fill then gives the
                // domain a share of zero.
                index[k] = layout.indexOf(DOMAINS[k].colour());
            }
        }

        /** The ownership answer for a column. Never null; cached per thread. */
        public ColumnB column(int x, int z) {
            ColumnB[] c = cache.get();
            // The slot index packs the low four bits of x and z, so x = 17, z = 2 uses slot 1 | 32
            // = 33. Another column that maps to the same slot overwrites it.
            ColumnB col = c[(x & 15) | ((z & 15) << 4)];
            if (col.x == x && col.z == z) {
                return col;
            }
            col.x = x;
            col.z = z;
            fill(col);
            return col;
        }

        private void fill(ColumnB col) {
            double x = col.x;
            double z = col.z;
            DaemonLayout.Pick p = layout.pick(x, z);
            // Ownership fades out toward the abyss and across its rim.
            double rimOut = layout.abyssRadius() + layout.rimWidth() * 0.55;
            // fade is 0 out to rimOut and rises smoothly to 1 at 0.9 rim widths beyond it, then is
            // scaled by 1 - abyss. For example, radius = rimOut + 0.45 * rimWidth with abyss 0
            // gives smooth(0.5) = 0.5.
            double fade = (1 - p.abyss()) * NoiseB.smooth((p.radius() - rimOut) / (layout.rimWidth() * 0.9));
            col.base = layout.height(x, z);
            double sum = 0;
            double best = 0;
            col.main = -1;
            for (int k = 0; k < COUNT; k++) {
                int li = index[k];
                // The first pick gets weight and a different second pick gets 1 - weight, so
                // shares sum to at most fade. With weight 0.7 and fade 1 the shares are 0.7 and
                // 0.3. When second equals first, only weight counts.
                double w = li < 0 ? 0
                        : (p.first() == li ? p.weight() : 0)
                        + (p.second() == li && p.second() != p.first() ? 1 - p.weight() : 0);
                w *= fade;
                col.w[k] = w;
                if (w <= 0) {
                    col.off[k] = 0;
                    continue;
                }
                // Offsets are clamped so that base + off stays at or above FLOOR. With base 60 and
                // an offset of -20, the clamp gives -7, so the column reaches 53.
                col.off[k] = Math.max(DOMAINS[k].offset(x, z, col.base), FLOOR - col.base);
                sum += w * col.off[k];
                // The strict comparison keeps the lower index on ties, and main stays -1 when
                // every share is zero.
                if (w > best) {
                    best = w;
                    col.main = k;
                }
            }
            col.ground = col.base + sum;
        }
    }

    private static final Map<DaemonLayout, Model> MODELS = new HashMap<>();

    public static synchronized Model model(DaemonLayout layout) {
        return MODELS.computeIfAbsent(layout, Model::new);
    }

    public static @Nullable Model model(BiomeSource source) {
        return source instanceof DaemonDomainSource d ? model(d.layout()) : null;
    }
}
