package com.pelvanor.disintegration.client.vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A patch of terrain near a point, sampled once on a grid and interpolated rather than asked of
 * the world at every vertex.
 */
public final class Ground {
    /** How far above the measured surface painted geometry is held, rather than lying on it. */
    private static final float LIFT = 0.035f;

    private Ground() { }

    /**
     * Samples the surface beneath each grid point over a square around c, searching each column
     * from 3 blocks above c down to 6 below. cells is the number of cells along one side.
     */
    public static Patch sample(@Nullable Level level, Vec3 c, float radius, int cells) {
        // Gives (n+1)² samples: 8 cells per side means 81 column searches.
        int n = Mth.clamp(cells, 2, 48);
        float[] h = new float[(n + 1) * (n + 1)];
        // The grid spans c ± radius on both axes.
        double x0 = c.x - radius, z0 = c.z - radius, step = 2.0 * radius / n;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = Mth.floor(c.y + 3), bottom = Mth.floor(c.y - 6);
        for (int j = 0; j <= n; j++) {
            for (int i = 0; i <= n; i++) {
                double x = x0 + i * step, z = z0 + j * step;
                // Without a level the patch is flat at c.y.
                h[j * (n + 1) + i] = (float) (level == null ? c.y : surface(level, pos, x, z, top, bottom, c.y));
            }
        }
        return new Patch(x0, z0, step, n, h, c.y);
    }

    private static double surface(Level level, BlockPos.MutableBlockPos pos, double x, double z,
                                  int top, int bottom, double fallback) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        for (int y = top; y >= bottom; y--) {
            pos.set(bx, y, bz);
            BlockState state = level.getBlockState(pos);
            // The first non-air block from the top decides the column.
            if (state.isAir()) continue;
            // A fluid's surface counts as ground, so painted geometry sits on water.
            if (!state.getFluidState().isEmpty()) return y + state.getFluidState().getHeight(level, pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            // Blocks without a collision shape are passed over.
            if (!shape.isEmpty()) return y + shape.max(Direction.Axis.Y);
        }
        // A column with no surface in range uses c.y.
        return fallback;
    }

    /** A sampled square of ground, answering height at arbitrary points inside it. */
    public static final class Patch {
        private final double x0, z0, step, fallback;
        private final int n;
        private final float[] h;

        private Patch(double x0, double z0, double step, int n, float[] h, double fallback) {
            this.x0 = x0;
            this.z0 = z0;
            this.step = step;
            this.n = n;
            this.h = h;
            this.fallback = fallback;
        }

        /** Bilinear height at (x,z); clamped to the patch rather than extrapolated beyond it. */
        public double height(double x, double z) {
            // Points outside the patch take the nearest edge height.
            double fx = Mth.clamp((x - x0) / step, 0, n);
            double fz = Mth.clamp((z - z0) / step, 0, n);
            // Capping at n−1 keeps the far edge in bounds: fx = n gives i = n−1, tx = 1.
            int i = Math.min((int) fx, n - 1), j = Math.min((int) fz, n - 1);
            double tx = fx - i, tz = fz - j;
            int w = n + 1;
            double a = Mth.lerp(tx, h[j * w + i], h[j * w + i + 1]);
            double b = Mth.lerp(tx, h[(j + 1) * w + i], h[(j + 1) * w + i + 1]);
            return Mth.lerp(tz, a, b);
        }

        /** A point at (x,z) on the surface, held `lift` above it. */
        public Vec3 on(double x, double z, double lift) {
            return new Vec3(x, height(x, z) + lift, z);
        }

        public double base() { return fallback; }

        /**
         * A square decal of the given radius, rotated by `spin` about the vertical, laid over the
         * measured surface as a grid of quads whose corners are held {@link #LIFT} above the ground.
         */
        public void decal(Mesh m, Vec3 c, float radius, float spin, float[] uv, int argb) {
            if (argb >>> 24 == 0 || radius <= 0.01f) return;
            // Cells per side grow with radius, 4 to 20, each cell one quad of four corners.
            int k = Mth.clamp(Mth.ceil(radius * 2.5f), 4, 20);
            float cs = Mth.cos(spin), sn = Mth.sin(spin);
            for (int b = 0; b < k; b++) {
                for (int a = 0; a < k; a++) {
                    corner(m, c, radius, cs, sn, uv, a, b, k, argb);
                    corner(m, c, radius, cs, sn, uv, a + 1, b, k, argb);
                    corner(m, c, radius, cs, sn, uv, a + 1, b + 1, k, argb);
                    corner(m, c, radius, cs, sn, uv, a, b + 1, k, argb);
                }
            }
        }

        private void corner(Mesh m, Vec3 c, float radius, float cs, float sn, float[] uv,
                            int a, int b, int k, int argb) {
            float s = (float) a / k, t = (float) b / k;
            // s and t in [0,1] map to [−radius, radius].
            float lx = (s * 2 - 1) * radius, lz = (t * 2 - 1) * radius;
            // Rotates the local offset by spin about the vertical.
            double x = c.x + lx * cs - lz * sn, z = c.z + lx * sn + lz * cs;
            // uv holds u0, v0, u1, v1.
            m.vertex(x, height(x, z) + LIFT, z, Mth.lerp(s, uv[0], uv[2]), Mth.lerp(t, uv[1], uv[3]), argb);
        }

        /** An annulus resting on the surface, running from r0 to r1 around the centre in {@code segs} segments. */
        public void ring(Mesh m, Vec3 c, float r0, float r1, int segs, float u0, float uRepeat,
                         int argbInner, int argbOuter) {
            // Skipped only when both colours have zero alpha.
            if ((argbInner | argbOuter) >>> 24 == 0 || r1 <= 0.01f) return;
            for (int i = 0; i < segs; i++) {
                float a0 = Mth.TWO_PI * i / segs, a1 = Mth.TWO_PI * (i + 1) / segs;
                float ua = u0 + uRepeat * i / segs, ub = u0 + uRepeat * (i + 1) / segs;
                // Outer a0, outer a1, inner a1, inner a0 make one quad. v is 0 on the outside and
                // 1 on the inside.
                ringPoint(m, c, r1, a0, ua, 0f, argbOuter);
                ringPoint(m, c, r1, a1, ub, 0f, argbOuter);
                // A negative r0 is treated as 0, closing the ring into a disc.
                ringPoint(m, c, Math.max(0f, r0), a1, ub, 1f, argbInner);
                ringPoint(m, c, Math.max(0f, r0), a0, ua, 1f, argbInner);
            }
        }

        private void ringPoint(Mesh m, Vec3 c, float r, float a, float u, float v, int argb) {
            double x = c.x + Mth.cos(a) * r, z = c.z + Mth.sin(a) * r;
            m.vertex(x, height(x, z) + LIFT, z, u, v, argb);
        }
    }
}
