package com.pelvanor.tempest.client.vfx;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Conformance to the ground: a {@link Patch} is a small grid of floor heights sampled around
 * a point from the blocks' collision shapes and fluid levels. Quads drawn on a patch read the
 * height at each of their corners, plus a lift.
 */
public final class Ground {
	private Ground() {
	}

	private static final float LIFT = 0.035f;
	/** How far below the point a found floor may lie and still count. */
	public static final float DROP = 2.5f;

	/**
	 * Samples an {@code (n+1)×(n+1)} grid of floor heights over a square around {@code c};
	 * NaN where no floor was found. The patch is grounded when the centre column finds a
	 * floor no more than 2.5 blocks below {@code c}.
	 */
	public static Patch sample(@Nullable Level level, Vec3 c, float radius, int cells) {
		// At least enough cells to keep the spacing near 0.45 blocks, clamped to 2..48; radius 3
		// needs ceil(13.33) = 14.
		int n = Mth.clamp(Math.max(cells, Mth.ceil(2f * radius / 0.45f)), 2, 48);
		// Row-major corner samples: row j, column i, with a row length of n + 1.
		float[] h = new float[(n + 1) * (n + 1)];
		double x0 = c.x - radius, z0 = c.z - radius, step = 2.0 * radius / n;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Columns are searched from 1.6 blocks above the anchor down to 6 blocks below it.
		int top = Mth.floor(c.y + 1.6), bottom = Mth.floor(c.y - 6);
		for (int j = 0; j <= n; j++)
			for (int i = 0; i <= n; i++) {
				double x = x0 + i * step, z = z0 + j * step;
				// Without a level every sample sits at the anchor height.
				h[j * (n + 1) + i] = level == null ? (float) c.y : (float) column(level, pos, x, z, c.y + 0.5, top, bottom);
			}

		double centre = level == null ? c.y : column(level, pos, c.x, c.z, c.y + 0.5, top, bottom);
		// A floor above the anchor also counts; only one more than 2.5 blocks below leaves the
		// patch ungrounded.
		boolean grounded = !Double.isNaN(centre) && centre >= c.y - 2.5;
		return new Patch(x0, z0, step, n, h, c.y, grounded, radius);
	}

	/**
	 * The floor under a point, or NaN when none is found within 2.5 blocks below it.
	 */
	public static double floorAt(@Nullable Level level, double x, double y, double z) {
		if (level == null) return Double.NaN;
		// A point inside a collision box is measured from the first open neighbour instead.
		if (solidAt(level, x, y, z)) for (double[] o : SIDES) if (!solidAt(level, x + o[0], y, z + o[1])) { x += o[0]; z += o[1]; break; }
		double h = column(level, new BlockPos.MutableBlockPos(), x, z, y + 0.6, Mth.floor(y + 1.6), Mth.floor(y - 2.5));
		return !Double.isNaN(h) && h >= y - 2.5 ? h : Double.NaN;
	}

	/**
	 * Offsets of 0.02 blocks along -x, +x, -z and +z, tried in that order.
	 */
	private static final double[][] SIDES = {{-0.02, 0}, {0.02, 0}, {0, -0.02}, {0, 0.02}};

	private static boolean solidAt(Level level, double x, double y, double z) {
		BlockPos bp = BlockPos.containing(x, y, z);
		VoxelShape shape = level.getBlockState(bp).getCollisionShape(level, bp);
		if (shape.isEmpty()) return false;
		double lx = x - bp.getX(), ly = y - bp.getY(), lz = z - bp.getZ();
		for (AABB box : shape.toAabbs())
			if (lx >= box.minX && lx <= box.maxX && ly >= box.minY && ly < box.maxY && lz >= box.minZ && lz <= box.maxZ)
				return true;
		return false;
	}

	/**
	 * The floor height in one block column. If the block at {@code startY} has a surface and
	 * a surface below it, the stack is followed up to {@code top} (NaN if it continues past
	 * it); otherwise the first surface scanning down to {@code bottom} is returned.
	 */
	static double column(Level level, BlockPos.MutableBlockPos pos, double x, double z, double startY,
	                             int top, int bottom) {
		int bx = Mth.floor(x), bz = Mth.floor(z);
		double here = top(level, pos, bx, Mth.floor(startY), bz);
		// A surface at the start block counts as a stack only if the block below also has one. A
		// lone surface falls through to the downward scan, which begins below it.
		if (!Double.isNaN(here) && Double.isNaN(top(level, pos, bx, Mth.floor(startY) - 1, bz))) here = Double.NaN;
		if (!Double.isNaN(here)) {
			int floor = Mth.floor(startY);
			// Climb while each block above still has a surface, ending on the highest one.
			while (floor + 1 <= top) {
				double up = top(level, pos, bx, floor + 1, bz);
				if (Double.isNaN(up)) break;
				here = up;
				floor++;
			}
			// The stack still goes on above the search range: no usable floor here.
			if (floor + 1 > top && !Double.isNaN(top(level, pos, bx, floor + 1, bz))) return Double.NaN;
			return here;
		}
		for (int y = Mth.floor(startY) - 1; y >= bottom; y--) {
			double t = top(level, pos, bx, y, bz);
			if (!Double.isNaN(t)) return t;      // highest surface below the start
		}
		return Double.NaN;
	}

	/** The top of a block: its fluid surface if it holds fluid, else the top of its collision
	 *  shape; NaN for air or a block without collision. */
	private static double top(Level level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
		pos.set(x, y, z);
		BlockState state = level.getBlockState(pos);
		if (state.isAir()) return Double.NaN;
		FluidState fluid = state.getFluidState();
		// Fluid is checked before collision, so a water surface counts as floor. Its height is a
		// fraction of the block.
		if (!fluid.isEmpty()) return y + fluid.getHeight(level, pos);
		VoxelShape shape = state.getCollisionShape(level, pos);
		if (shape.isEmpty()) return Double.NaN;
		// For example, a bottom slab at y = 64 gives 64.5.
		return y + shape.max(Direction.Axis.Y);
	}

	// Patch cache, keyed by the anchor snapped to half blocks (quarter blocks in height) and
	// the rounded radius; an entry is rebuilt after CACHE_TICKS game ticks.

	private static final Map<Long, Patch> CACHE = new HashMap<>();
	private static final Map<Long, Long> CACHE_BORN = new HashMap<>();
	private static final int CACHE_TICKS = 40;

	/** A patch around {@code c} covering at least {@code radius}, shared through the cache. */
	static Patch cached(Level level, Vec3 c, float radius) {
		int r = Math.max(1, Mth.ceil(radius));
		// Bits 0-21 hold x at half-block resolution, bits 22-43 hold z, bits 44-53 hold y at
		// quarter-block resolution, and the top bits hold the radius capped at 31.
		long key = (Mth.floor(c.x * 2) & 0x3FFFFFL)
				| (Mth.floor(c.z * 2) & 0x3FFFFFL) << 22
				| (Mth.floor(c.y * 4) & 0x3FFL) << 44
				| (long) Math.min(r, 0x1F) << 54;
		long now = level.getGameTime();
		Patch p = CACHE.get(key);
		Long born = CACHE_BORN.get(key);
		// Game time going backwards also forces a resample.
		if (p == null || born == null || now - born > CACHE_TICKS || now < born) {
			if (CACHE.size() > 256) { CACHE.clear(); CACHE_BORN.clear(); } // a hard ceiling, not an LRU
			// Sampling from the centre of the half-block cell means every anchor with this key
			// gets the same patch. The extra block of radius covers the anchor's offset within the
			// cell.
			p = sample(level, new Vec3(Math.floor(c.x * 2) / 2d + 0.25, c.y, Math.floor(c.z * 2) / 2d + 0.25),
					r + 1f, Mth.clamp(r * 3, 6, 40));
			CACHE.put(key, p);
			CACHE_BORN.put(key, now);
		}
		return p;
	}

	public static final class Patch {
		private final double x0, z0, step, fallback;
		private final int n;
		private final float[] h;
		private final boolean grounded;
		private final float radius;

		private Patch(double x0, double z0, double step, int n, float[] h, double fallback, boolean grounded, float radius) {
			this.x0 = x0;
			this.z0 = z0;
			this.step = step;
			this.n = n;
			this.h = h;
			this.fallback = fallback;
			this.grounded = grounded;
			this.radius = radius;
		}

		/** True when a floor was found under the centre of the patch. */
		public boolean grounded() {
			return grounded;
		}

		/** Whether the grid sample, with indices clamped to the patch, is missing. */
		private boolean missing(int i, int j) {
			return Float.isNaN(h[Mth.clamp(j, 0, n) * (n + 1) + Mth.clamp(i, 0, n)]);
		}

		public double height(double x, double z) {
			// An ungrounded patch returns a gentle synthetic wave around its base height.
			if (!grounded) {
				// The amplitude is 0.45 × radius and k shrinks as the radius grows.
				double k = 1.9 / Math.max(0.5, radius);       // low frequency
				return fallback + radius * 0.45 * Math.sin((x - x0) * k + 0.4) * Math.cos((z - z0) * k * 1.3 - 0.7);
			}
			double fx = Mth.clamp((x - x0) / step, 0, n);
			double fz = Mth.clamp((z - z0) / step, 0, n);
			// Indices stop at n - 1, so a point on the far edge uses the last cell with t = 1.
			int i = Math.min((int) fx, n - 1), j = Math.min((int) fz, n - 1);
			double tx = fx - i, tz = fz - j;
			float h00 = h[j * (n + 1) + i], h10 = h[j * (n + 1) + i + 1];
			float h01 = h[(j + 1) * (n + 1) + i], h11 = h[(j + 1) * (n + 1) + i + 1];
			float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE, sum = 0f;
			int valid = 0;
			for (float v : new float[]{h00, h10, h01, h11}) if (!Float.isNaN(v)) {
				lo = Math.min(lo, v); hi = Math.max(hi, v); sum += v; valid++;
			}
			if (valid == 0) return fallback;             // no floor in this cell: keep the base height
			if (hi - lo > 0.3f) return hi;               // a discontinuous pair is a wall: never interpolate through it
			float mean = sum / valid;
			// Missing corners take the mean of the known ones.
			if (valid < 4) {
				// Fill in missing corners with the mean of the known ones.
				h00 = Float.isNaN(h00) ? mean : h00; h10 = Float.isNaN(h10) ? mean : h10;
				h01 = Float.isNaN(h01) ? mean : h01; h11 = Float.isNaN(h11) ? mean : h11;            }
			// Bilinear, not nearest-corner, so the floor stays continuous.
			double a = Mth.lerp(tx, h00, h10), b = Mth.lerp(tx, h01, h11);
			return Mth.lerp(tz, a, b);
		}

		/** True where the patch can't carry geometry: outside a grounded patch, at a cell with
		 *  a missing corner, or across a step of more than 1.05 blocks. */
		private boolean hole(double x, double z) {
			// Anything beyond the sampled square counts as a hole.
			if (grounded && (x < x0 || z < z0 || x > x0 + n * step || z > z0 + n * step)) return true;
			// Not clamped here; missing() and sample() clamp, so out-of-range cells read the edge
			// samples.
			int i = Mth.floor((x - x0) / step), j = Mth.floor((z - z0) / step);
			if (missing(i, j) || missing(i + 1, j) || missing(i, j + 1) || missing(i + 1, j + 1)) return true;
			float a = sample(i, j), b = sample(i + 1, j), c = sample(i, j + 1), e = sample(i + 1, j + 1);
			// A spread of exactly one block, such as a full-block step, is still drawn.
			return Math.max(Math.max(a, b), Math.max(c, e)) - Math.min(Math.min(a, b), Math.min(c, e)) > 1.05f;
		}

		/** A grid value, with indices clamped to the patch. */
		private float sample(int i, int j) {
			return h[Mth.clamp(j, 0, n) * (n + 1) + Mth.clamp(i, 0, n)];
		}

		public Vec3 on(double x, double z, double lift) {
			return new Vec3(x, height(x, z) + lift, z);
		}

		public double base() {
			return fallback;
		}

		/** A decal at the default lift. */
		public void decal(Mesh m, Vec3 c, float radius, float spin, float[] uv, int argb) {
			decal(m, c, radius, spin, uv, argb, LIFT);
		}

		/**
		 * A square decal of the given radius, spin and UV rect, split into cells whose corners
		 * follow the floor; cells touching a hole are skipped.
		 */
		public void decal(Mesh m, Vec3 c, float radius, float spin, float[] uv, int argb, float lift) {
			if (argb >>> 24 == 0 || radius <= 0.01f) return;
			if (!grounded) { Ending.airDecal(m, c, radius, spin, uv, argb); return; }
			// Between 4 and 20 cells per side; radius 2 gives ceil(5) = 5.
			int k = Mth.clamp(Mth.ceil(radius * 2.5f), 4, 20);   // sub-quads: terrain is not flat
			float cs = Mth.cos(spin), sn = Mth.sin(spin);
			Vec3 noted = null;
			for (int b = 0; b < k; b++)
				for (int a = 0; a < k; a++) {      // per cell
					// All four corners are tested because a cell touching a hole at any corner is
					// skipped.
					if (holeAt(c, radius, cs, sn, a, b, k) || holeAt(c, radius, cs, sn, a + 1, b + 1, k)
							|| holeAt(c, radius, cs, sn, a + 1, b, k) || holeAt(c, radius, cs, sn, a, b + 1, k)) continue;
					if (noted == null && Ending.audit) {
						// Note the first drawn cell when the centre is a hole, else the centre.
						float lx = ((a + 0.5f) / k * 2f - 1f) * radius, lz = ((b + 0.5f) / k * 2f - 1f) * radius;
						double x = c.x + lx * cs - lz * sn, z = c.z + lx * sn + lz * cs;
						noted = hole(c.x, c.z) ? on(x, z, lift) : on(c.x, c.z, lift);
					}
					// Corners go in a fixed winding: (a,b), (a+1,b), (a+1,b+1), (a,b+1).
					corner(m, c, radius, cs, sn, uv, a, b, k, argb, lift);
					corner(m, c, radius, cs, sn, uv, a + 1, b, k, argb, lift);
					corner(m, c, radius, cs, sn, uv, a + 1, b + 1, k, argb, lift);
					corner(m, c, radius, cs, sn, uv, a, b + 1, k, argb, lift);
				}
			if (noted != null) Ending.note(m, "floor", noted, lift, Ending.Face.FLOOR);
		}

		private boolean holeAt(Vec3 c, float radius, float cs, float sn, int a, int b, int k) {
			float lx = ((float) a / k * 2f - 1f) * radius, lz = ((float) b / k * 2f - 1f) * radius;
			return hole(c.x + lx * cs - lz * sn, c.z + lx * sn + lz * cs);
		}

		private void corner(Mesh m, Vec3 c, float radius, float cs, float sn, float[] uv, int a, int b, int k, int argb, float lift) {
			float s = (float) a / k, t = (float) b / k;
			float lx = (s * 2f - 1f) * radius, lz = (t * 2f - 1f) * radius;
			double x = c.x + lx * cs - lz * sn, z = c.z + lx * sn + lz * cs;   // spin IN the map
			// uv is {u0, v0, u1, v1}; s and t run 0..1 across the decal.
			m.vertex(x, height(x, z) + lift, z, Mth.lerp(s, uv[0], uv[2]), Mth.lerp(t, uv[1], uv[3]), argb);
		}

		/** Horizontal ring on the patch, subdivided to the patch's sample spacing; pieces whose
		 *  edges cross a hole are skipped. */
		public void ring(Mesh m, Vec3 c, float r0, float r1, int segs, float u0, float uRepeat, int argbInner, int argbOuter) {
			if ((argbInner | argbOuter) >>> 24 == 0 || r1 <= 0.01f) return;
			// The ring is noted before the grounded check, so both the air path and the floor path
			// record it.
			m.noteRing(Draw.UP);
			if (!grounded) { Ending.airRing(m, c, r0, r1, segs, u0, uRepeat, argbInner, argbOuter); return; }
			Vec3 noted = null;
			float inner = Math.max(0f, r0);
			// Each segment is split so that each piece spans about one sample step along the outer
			// edge. With r1 = 3, segs = 32 and step 0.4, 18.85 / 32 / 0.4 rounds up to 2.
			int sub = Math.max(1, Mth.ceil(6.2831855f * r1 / segs / (float) step)); // around: the patch's sample spacing
			int across = Math.max(1, Mth.ceil((r1 - inner) / (float) step));       // radial too
			int pieces = segs * sub;
			for (int i = 0; i < pieces; i++) {
				float a0 = 6.2831855f * i / pieces, a1 = 6.2831855f * (i + 1) / pieces;
				// A piece is dropped when either of its edge rays crosses a hole.
				if (bridges(c, inner, r1, across, a0) || bridges(c, inner, r1, across, a1)) continue;
				if (noted == null && Ending.audit)
					noted = on(c.x + Mth.cos(a0) * r1, c.z + Mth.sin(a0) * r1, LIFT);
				float ua = u0 + uRepeat * i / pieces, ub = u0 + uRepeat * (i + 1) / pieces;
				// The outer edge gets v = 0 and the inner edge v = 1. Vertices go outer a0, outer
				// a1, inner a1, inner a0.
				ringPoint(m, c, r1, a0, ua, 0f, argbOuter); ringPoint(m, c, r1, a1, ub, 0f, argbOuter);
				ringPoint(m, c, inner, a1, ub, 1f, argbInner); ringPoint(m, c, inner, a0, ua, 1f, argbInner);
			}
			if (noted != null) Ending.note(m, "floor", noted, LIFT, Ending.Face.FLOOR);
		}

		/** Whether any sampled point along this ray between {@code r0} and {@code r1} lies
		 *  over a hole. */
		private boolean bridges(Vec3 c, float r0, float r1, int across, float a) {
			float cs = Mth.cos(a), sn = Mth.sin(a);
			for (int k = 0; k <= across; k++) {
				// There are across + 1 points, including both ends of the ray.
				float r = Mth.lerp((float) k / across, r0, r1);
				if (hole(c.x + cs * r, c.z + sn * r)) return true;
			}
			return false;
		}

		private void ringPoint(Mesh m, Vec3 c, float r, float a, float u, float v, int argb) {
			double x = c.x + Mth.cos(a) * r, z = c.z + Mth.sin(a) * r;
			m.vertex(x, height(x, z) + LIFT, z, u, v, argb);
		}
	}
}
