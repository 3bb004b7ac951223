package com.pelvanor.tempest.art;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Direction.Axis;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The JURA TOWER: a tall, leaning trunk (2x2 at the base, tapering to 1x1 towards the
 * crown), short buttress roots around the base, a few thin branches with forks ending in
 * leaf clusters, a leading shoot with a crown cluster, and short MOSS PENDANTS hung under
 * leaves and wood.
 *
 * <p>Growth is cancelled if any planned trunk log above ground is blocked, or if more than
 * a sixth of the planned blocks are blocked; otherwise blocked positions are skipped.
 */
public final class JuraTree {
	private JuraTree() {}

	private enum Kind { LOG, WOOD, LEAF, MOSS }

	private record Piece(Kind kind, Direction.Axis axis) {}

	public static boolean grow(final LevelAccessor level, final BlockPos origin, final RandomSource source,
	                           final float scale) {
		// A java.util.Random for Collections.shuffle; the whole plan then follows from this one
		// drawn value.
		final Random rnd = new Random(source.nextLong());
		final long seed = rnd.nextLong();
		final Map<BlockPos, Piece> blocks = plan(rnd, seed, scale);

		// cancel if a trunk log would be blocked or too much of the tree is obstructed
		int blocked = 0;
		for (final Entry<BlockPos, Piece> e : blocks.entrySet()) {
			final BlockPos p = origin.offset(e.getKey());
			// Cells at or below the origin's level are not checked; roots and the trunk base may
			// go into the ground.
			if (e.getKey().getY() <= 0) continue;
			if (!free(level.getBlockState(p), e.getKey().equals(BlockPos.ZERO))) {
				blocked++;
				// By now plan() has turned every log with no log or wood above into WOOD, so the
				// topmost trunk cell never triggers this cancel.
				if (e.getValue().kind() == Kind.LOG) return false;
			}
		}
		// Integer share of all planned cells, ground cells included: 300 planned allow up to 50
		// blocked.
		if (blocked > blocks.size() / 6) return false;

		final BlockState log = ArtSamples.JURA_LOG.defaultBlockState();
		final BlockState wood = ArtSamples.JURA_WOOD.defaultBlockState();
		// No neighbour or shape updates, which is why leaf DISTANCE and moss segments are set
		// explicitly below.
		final int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
		final List<BlockPos> leaves = new ArrayList<>();

		// Passes follow enum order, so all logs and wood exist before placeLeaves looks beside
		// each leaf; the MOSS pass places nothing here.
		for (final Kind pass : Kind.values()) {
			for (final Entry<BlockPos, Piece> e : blocks.entrySet()) {
				final Piece piece = e.getValue();
				if (piece.kind() != pass) continue;
				final BlockPos rel = e.getKey();
				final BlockPos p = origin.offset(rel);
				final BlockState here = level.getBlockState(p);
				final boolean ground = rel.getY() <= 0
						&& (here.is(BlockTags.DIRT) || here.is(BlockTags.SUPPORTS_VEGETATION));
				// Above ground an obstructed cell is skipped; at or below ground, log and wood may
				// also replace dirt or vegetation-supporting blocks, leaves never.
				if (!free(here, rel.equals(BlockPos.ZERO)) && !(ground && (pass == Kind.WOOD || pass == Kind.LOG)))
					continue;
				switch (pass) {
					case LOG -> level.setBlock(p, log.setValue(RotatedPillarBlock.AXIS, piece.axis()), flags);
					case WOOD -> level.setBlock(p, wood.setValue(RotatedPillarBlock.AXIS, piece.axis()), flags);
					case LEAF -> leaves.add(p);
					default -> {}
				}
			}
		}
		placeLeaves(level, leaves, flags);

		// hanging moss under the canopy, then fix the segment variants
		final List<BlockPos> moss = new ArrayList<>();
		for (final Entry<BlockPos, Piece> e : blocks.entrySet())
			if (e.getValue().kind() == Kind.MOSS) moss.add(origin.offset(e.getKey()));
		moss.sort((p, q) -> Integer.compare(q.getY(), p.getY())); // top-down so placement supports
		final HangingMossBlock mossBlock = (HangingMossBlock) ArtSamples.JURA_HANGING_MOSS;
		final List<BlockPos> placed = new ArrayList<>();
		for (final BlockPos p : moss)
			if (level.getBlockState(p).isAir() && mossBlock.defaultBlockState().canSurvive(level, p)) {
				level.setBlock(p, mossBlock.defaultBlockState(), flags);
				placed.add(p);
			}
		// Second pass because a strand's segment depends on the block below it, which top-down
		// placement sets after the block above.
		for (final BlockPos p : placed)
			level.setBlock(p, mossBlock.segment(level.getBlockState(p.below())), flags);
		return true;
	}

	private static boolean free(final BlockState s, final boolean origin) {
		return s.isAir() || s.canBeReplaced() || s.is(BlockTags.LEAVES)
				|| s.is(ArtSamples.JURA_HANGING_MOSS) || (origin && s.is(ArtSamples.JURA_SAPLING));
	}

	/** Leaf distances: BFS over the laid-out leaf set, seeded by leaves beside Jura log or
	 *  wood and spreading up to distance 6. */
	private static void placeLeaves(final LevelAccessor level, final List<BlockPos> leaves, final int flags) {
		final Map<BlockPos, Integer> dist = new HashMap<>();
		final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		final Set<BlockPos> set = new HashSet<>(leaves);
		for (final BlockPos p : leaves) {
			for (final Direction d : Direction.values()) {
				final BlockState n = level.getBlockState(p.relative(d));
				if (n.is(ArtSamples.JURA_LOG) || n.is(ArtSamples.JURA_WOOD)) {
					dist.put(p, 1);
					queue.add(p);
					break;
				}
			}
		}
		while (!queue.isEmpty()) {
			final BlockPos p = queue.poll();
			final int d0 = dist.get(p);
			// 7 is the decaying LeavesBlock.DISTANCE; leaves farther than 6 from wood are never
			// reached and are skipped below.
			if (d0 >= 6) continue;
			for (final Direction d : Direction.values()) {
				final BlockPos q = p.relative(d);
				if (set.contains(q) && !dist.containsKey(q)) {
					dist.put(q, d0 + 1);
					queue.add(q);
				}
			}
		}
		final BlockState leaf = ArtSamples.JURA_LEAVES.defaultBlockState();
		for (final BlockPos p : leaves) {
			final Integer d = dist.get(p);
			if (d == null) continue; // mass disconnected from any wood -> no leaf (no dead dangling clusters)
			level.setBlock(p, leaf.setValue(LeavesBlock.DISTANCE, d), flags);
		}
	}

	// ----- planning -----

	private static double hash(final int x, final int y, final int z, final long seed) {
		// Deterministic per cell and seed; the result lies in [0, 1) in steps of 1/65536.
		long n = (x * 73856093L) ^ (y * 19349663L) ^ (z * 83492791L) ^ (seed * 2654435761L);
		n &= 0xFFFFFFFFL;
		n = (n ^ (n >>> 13)) * 1274126177L;
		n &= 0xFFFFFFFFL;
		return ((n ^ (n >>> 16)) & 0xFFFFL) / 65536.0;
	}

	private static Map<BlockPos, Piece> plan(final Random rnd, final long seed, final float scale) {
		final Map<BlockPos, Piece> b = new HashMap<>();
		// 11 to 15 before scaling; at scale 0.85 that is 9 to 12.
		final int height = (int) ((11 + rnd.nextInt(5)) * scale);
		final double leanA = rnd.nextDouble() * Math.PI * 2.0;
		final double lean = (0.8 + rnd.nextDouble() * 0.9) * scale;

		// the trunk: 2x2 below ~45% height, then three cells, then two, then a 1x1 spire
		final int thick = (int) (height * 0.45);
		for (int y = 0; y <= height; y++) {
			final double[] c = centre(y, height, leanA, lean);
			final int bx = (int) Math.floor(c[0]);
			final int bz = (int) Math.floor(c[1]);
			final int[][] cells;
			if (y < thick)
				cells = new int[][]{{bx, bz}, {bx + 1, bz}, {bx, bz + 1}, {bx + 1, bz + 1}};
			else if (y == thick)
				cells = new int[][]{{bx, bz}, {bx + 1, bz}, {bx, bz + 1}};
			else if (y == thick + 1)
				cells = new int[][]{{bx, bz}, {bx + 1, bz}};
			else
				cells = new int[][]{{bx, bz}};
			for (final int[] xz : cells) b.put(new BlockPos(xz[0], y, xz[1]), new Piece(Kind.LOG, Axis.Y));
		}
		final double[] tc = centre(height, height, leanA, lean);
		final int topX = (int) Math.floor(tc[0]);
		final int topZ = (int) Math.floor(tc[1]);

		// buttress roots: short straight wood runs out from the trunk base in 4-5 of the
		// eight directions, starting one block up and sinking below ground at the tip
		final List<int[]> dirs = new ArrayList<>(List.of(
				new int[]{1, 0}, new int[]{-1, 0}, new int[]{0, 1}, new int[]{0, -1},
				new int[]{1, 1}, new int[]{-1, 1}, new int[]{1, -1}, new int[]{-1, -1}));
		Collections.shuffle(dirs, rnd);
		final int roots = 4 + rnd.nextInt(2);
		for (int r = 0; r < roots; r++) {
			final int dx = dirs.get(r)[0];
			final int dz = dirs.get(r)[1];
			final int ln = 2 + rnd.nextInt(3);
			// Starts just outside the 2x2 base spanning 0 to 1: dx 1 gives 2.5, floored to 2; dx
			// -1 gives -0.5, floored to -1.
			final double sx = 1 + dx * 1.5;
			final double sz = 1 + dz * 1.5;
			final Axis axis = Math.abs(dx) >= Math.abs(dz) ? Axis.X : Axis.Z;
			for (int i = 0; i <= ln; i++) {
				final int x = (int) Math.floor(sx + dx * i);
				final int z = (int) Math.floor(sz + dz * i);
				final int y = i == 0 ? 1 : (i < ln ? 0 : -1); // roots lie level; last block sinks 1
				put(b, new BlockPos(x, y, z), Kind.WOOD, axis);
				// diagonal runs get a side block so the run stays connected
				if (dx != 0 && dz != 0 && i > 0) put(b, new BlockPos(x - dx, y, z), Kind.WOOD, Axis.X);
				if (i == 0) put(b, new BlockPos(x, 0, z), Kind.WOOD, axis); // wedge to the ground
			}
		}

		// thin branches with forks, each carrying leaf clusters
		final List<double[]> clusters = new ArrayList<>();
		final int n = 4 + rnd.nextInt(2);
		final double a0 = rnd.nextDouble() * Math.PI * 2.0;
		for (int i = 0; i < n; i++) {
			final double az = a0 + (i * Math.PI * 2.0 / n) + (rnd.nextDouble() - 0.5) * 0.6;
			// Branch heights step evenly from 50% to 85% of height, plus up to one block of
			// jitter.
			final double y0 = height * (0.5 + 0.35 * ((double) i / Math.max(1, n - 1))) + rnd.nextDouble();
			final double el = Math.toRadians(28 + rnd.nextDouble() * 22);
			final double ln = (6.0 + rnd.nextDouble() * 3.0) * scale;
			final double[] c = centre((int) y0, height, leanA, lean);
			final double[] start = {c[0] + 0.5, y0, c[1] + 0.5};
			final double[] end = {start[0] + Math.cos(az) * Math.cos(el) * ln,
					start[1] + Math.sin(el) * ln,
					start[2] + Math.sin(az) * Math.cos(el) * ln};
			line(b, start, end); // the main branch
			// a fork off the branch at 60% of its length
			final double[] m = lerp(start, end, 0.6);
			final double taz = az + (rnd.nextDouble() < 0.5 ? 0.7 : -0.7);
			final double tl = 2.0 + rnd.nextDouble() * 1.5;
			final double[] tend = {m[0] + Math.cos(taz) * tl, m[1] + tl * 0.8, m[2] + Math.sin(taz) * tl};
			line(b, m, tend);
			// leaf clusters at the branch tip, the fork tip and mid-branch
			clusters.add(new double[]{end[0], end[1] + 0.8, end[2], 2.6 + rnd.nextDouble() * 0.7, 1.9 + rnd.nextDouble() * 0.4});
			clusters.add(new double[]{tend[0], tend[1] + 0.6, tend[2], 1.9 + rnd.nextDouble() * 0.5, 1.5 + rnd.nextDouble() * 0.3});
			final double[] mid = lerp(start, end, 0.45);
			clusters.add(new double[]{mid[0], mid[1] + 0.3, mid[2], 1.6 + rnd.nextDouble() * 0.4, 1.2});
		}
		final double[] leadEnd = {topX + 0.5 + (rnd.nextDouble() - 0.5) * 2.0, height + 2.5,
				topZ + 0.5 + (rnd.nextDouble() - 0.5) * 2.0};
		line(b, new double[]{topX + 0.5, height, topZ + 0.5}, leadEnd);
		clusters.add(new double[]{leadEnd[0], leadEnd[1] + 0.5, leadEnd[2], 2.8 * scale + 0.4, 2.1});

		// ---- leaf masses: ellipsoids with a hashed, ragged surface
		for (final double[] c : clusters) {
			final double rx = c[3];
			final double ry = c[4];
			for (int x = (int) Math.floor(c[0] - rx - 1); x < Math.ceil(c[0] + rx + 1); x++)
				for (int y = (int) Math.floor(c[1] - ry - 1); y < Math.ceil(c[1] + ry + 1); y++)
					for (int z = (int) Math.floor(c[2] - rx - 1); z < Math.ceil(c[2] + rx + 1); z++) {
						final double dx = x + 0.5 - c[0];
						final double dy = y + 0.5 - c[1];
						final double dz = z + 0.5 - c[2];
						if (dy < -ry * 0.55) continue; // flat underside
						final double d = (dx / rx) * (dx / rx) + (dy / ry) * (dy / ry) + (dz / rx) * (dz / rx);
						// The surface threshold falls from 1.0 to 0.65 as the hash rises, so the
						// edge varies cell by cell.
						final double h = hash(x, y, z, seed);
						if (d > 1.0 - 0.35 * h) continue; // ragged surface
						if (d > 0.45 && h < 0.12) continue; // scattered gaps in the outer shell
						b.putIfAbsent(new BlockPos(x, y, z), new Piece(Kind.LEAF, Axis.Y));
					}
		}

		// ---- logs without log or wood above become wood
		for (final Entry<BlockPos, Piece> e : new ArrayList<>(b.entrySet())) {
			// Runs after leaves, so only log or wood above counts, and before moss, which anchors
			// on this wood. The listed entries are the map's own, so setValue writes into b.
			if (e.getValue().kind() != Kind.LOG) continue;
			final Piece above = b.get(e.getKey().above());
			if (above == null || (above.kind() != Kind.LOG && above.kind() != Kind.WOOD))
				e.setValue(new Piece(Kind.WOOD, Axis.Y));
		}

		// ---- HANGING MOSS: short pendant strands under leaves and wood (the hash marks
		// seed-deterministic anchor spots; strands hang 1-3 blocks into unplanned space)
		for (final Entry<BlockPos, Piece> e : new ArrayList<>(b.entrySet())) {
			final Kind k = e.getValue().kind();
			final BlockPos p = e.getKey();
			// Only under leaves or wood at y 3 or higher with nothing planned directly below; 10%
			// of leaf cells and 18% of wood cells start a strand.
			if ((k != Kind.LEAF && k != Kind.WOOD) || p.getY() < 3) continue;
			if (b.containsKey(p.below())) continue;
			if (hash(p.getX(), p.getY(), p.getZ(), seed + 7L) < (k == Kind.LEAF ? 0.10 : 0.18)) {
				// The hash ignores y, so anchors in one column draw the same length; a hash below
				// 1 gives 1 to 3.
				final int ln = 1 + (int) (hash(p.getX(), 0, p.getZ(), seed + 9L) * 3);
				for (int i = 1; i <= ln; i++) {
					final BlockPos q = p.below(i);
					if (b.containsKey(q) || q.getY() < 1) break;
					b.put(q, new Piece(Kind.MOSS, Axis.Y));
				}
			}
		}
		return b;
	}

	private static double[] centre(final int y, final int height, final double leanA, final double lean) {
		// The offset grows with the square of relative height: none at the base, a quarter of lean
		// at mid-height, full lean at the top.
		final double f = (double) y / height;
		return new double[]{Math.cos(leanA) * lean * (f * f), Math.sin(leanA) * lean * (f * f)};
	}

	private static double[] lerp(final double[] a, final double[] b, final double t) {
		return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
	}

	private static void line(final Map<BlockPos, Piece> b, final double[] a, final double[] e) {
		final double dx = e[0] - a[0];
		final double dy = e[1] - a[1];
		final double dz = e[2] - a[2];
		final Axis axis = Math.abs(dx) >= Math.max(Math.abs(dy), Math.abs(dz)) ? Axis.X
				: (Math.abs(dz) >= Math.abs(dy) ? Axis.Z : Axis.Y);
		// Steps stay under half a block: a longest extent of 6 gives n 13.
		final int n = (int) (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) * 2) + 1;
		BlockPos last = null;
		for (int i = 0; i <= n; i++) {
			final double t = (double) i / n;
			final BlockPos p = new BlockPos((int) Math.floor(a[0] + dx * t),
					(int) Math.floor(a[1] + dy * t), (int) Math.floor(a[2] + dz * t));
			// Consecutive cells differing on more than one axis get one bridging block, taking the
			// new x or z and the old y.
			if (last != null && p.distManhattan(last) > 1) {
				final BlockPos q = p.getX() != last.getX() ? new BlockPos(p.getX(), last.getY(), last.getZ())
						: new BlockPos(last.getX(), last.getY(), p.getZ());
				put(b, q, Kind.WOOD, axis);
			}
			put(b, p, Kind.WOOD, axis);
			last = p;
		}
	}

	private static void put(final Map<BlockPos, Piece> b, final BlockPos p, final Kind kind, final Axis axis) {
		final Piece old = b.get(p);
		// Never overwrites log or wood, so trunk logs stay LOG where branches or roots cross them.
		if (old != null && (old.kind() == Kind.LOG || old.kind() == Kind.WOOD)) return;
		b.put(p, new Piece(kind, axis));
	}

}
