package com.pelvanor.tempest.world.realm.daemon.domain.violet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksCold;
import com.pelvanor.tempest.art.DaemonDomainBlocksA;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.world.realm.daemon.DaemonDomainSource;
import com.pelvanor.tempest.world.realm.daemon.DaemonLayout;
import com.pelvanor.tempest.world.realm.daemon.domain.jaune.DomainKitA;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Violet's placed features: thornwood colossi, pinnacle crowns, hanging islands, ground groves and the
 * crag spire. Every kind returns false when its site is rejected.
 */
public record VioletFeature(VioletFeature.Kind kind) implements Feature {
	/**
	 * Decodes from an object with a single "kind" field holding the lowercase name, for example
	 * {"kind": "spire_crag"}.
	 */
	public static final MapCodec<VioletFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Kind.CODEC.fieldOf("kind").forGetter(VioletFeature::kind)
	).apply(i, VioletFeature::new));

	public enum Kind implements StringRepresentable {
		COLOSSUS,
		CROWN,
		HANGING,
		GROVE,
		SPIRE_CRAG;

		public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

		@Override
		public String getSerializedName() {
			// The lowercase constant name is the serialized name, so renaming a constant changes
			// what data files must say.
			return name().toLowerCase(Locale.ROOT);
		}
	}

	static BlockState wood(Direction.Axis axis) {
		return DaemonRealmBlocks.THORNWOOD.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
	}

	static final BlockState MASONRY = DaemonDomainBlocksA.VIOLET_MASONRY.defaultBlockState();
	static final BlockState CRAG = DaemonDomainBlocksA.VIOLET_CRAG.defaultBlockState();
	static final BlockState SOIL = DaemonRealmBlocks.VIOLET_SOIL.defaultBlockState();
	static final BlockState WISP = DaemonDomainBlocksA.WISPCAP.defaultBlockState();
	static final BlockState MOSS = DaemonDomainBlocksA.VIOLET_GLOWMOSS.defaultBlockState();

	static BlockState light(Direction facing) {
		return DaemonDomainBlocksA.WISPLIGHT.defaultBlockState().setValue(BlockStateProperties.FACING, facing);
	}

	@Override
	public MapCodec<VioletFeature> codec() {
		return CODEC;
	}

	@Override
	public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
		DomainKitA.Writer w = new DomainKitA.Writer(level, origin);
		return switch (kind) {
			case COLOSSUS -> colossus(w, random, origin);
			// Crowns need the layout from a DaemonDomainSource; under any other biome source this
			// kind places nothing and returns false.
			case CROWN -> generator.getBiomeSource() instanceof DaemonDomainSource source
					&& crowns(w, random, origin, source.layout());
			case HANGING -> hanging(w, random, origin);
			// Groves are checked and built from the column's surface, not from the raw origin
			// height.
			case GROVE -> grove(w, random, ground(w, origin));
			case SPIRE_CRAG -> spireCrag(w, random, origin, false);
		};
	}

	/** The column's surface position, or the given position when the column has no top. */
	static BlockPos ground(DomainKitA.Writer w, BlockPos sky) {
		int top = w.top(sky.getX(), sky.getZ());
		// Integer.MIN_VALUE from top() means the column has no surface.
		return top == Integer.MIN_VALUE ? sky : new BlockPos(sky.getX(), top, sky.getZ());
	}

	/** Violet's own ground blocks: its soil, crag and glow-moss. */
	static boolean isGround(BlockState state) {
		return state.is(DaemonRealmBlocks.VIOLET_SOIL) || state.is(DaemonDomainBlocksA.VIOLET_CRAG)
				|| state.is(DaemonDomainBlocksA.VIOLET_GLOWMOSS);
	}

	/** Site + ground check for anything rooting into the floor: low enough, on Violet ground, away from gates. */
	static boolean groundOk(DomainKitA.Writer w, int x, int y, int z, int nearGateRadius) {
		// The block below y must be Violet ground, so y is the first block above the floor.
		return y <= 120
				&& isGround(w.get(x, y - 1, z))
				&& !DomainKitA.nearGate(w.level, x, z, nearGateRadius);
	}

	/** Walks a line of thornwood, its logs oriented along the line's dominant axis. */
	static void line(DomainKitA.Writer w, double x, double y, double z, double dx, double dy, double dz, int length) {
		// The direction must be non-zero. A zero vector divides by zero and gives NaN coordinates.
		double mag = Math.sqrt(dx * dx + dy * dy + dz * dz);
		dx /= mag;
		dy /= mag;
		dz /= mag;
		// Ties with the vertical part choose Y, and an x/z tie chooses Z.
		Direction.Axis axis = Math.abs(dy) >= Math.max(Math.abs(dx), Math.abs(dz))
				? Direction.Axis.Y
				: Math.abs(dx) > Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z;
		// Steps of 0.6 keep consecutive samples under one block apart, so the line has no gaps.
		// length is distance travelled: length 2 samples t = 0, 0.6, 1.2 and 1.8.
		for (double t = 0.0; t < length; t += 0.6) {
			w.soft((int) Math.floor(x + dx * t), (int) Math.floor(y + dy * t),
					(int) Math.floor(z + dz * t), wood(axis));
		}
	}

	/** A wandering thornwood strand hanging down from (x, y, z), sometimes tipped with a downward wisplight. */
	static void tendril(DomainKitA.Writer w, RandomSource rnd, int x, int y, int z, int length) {
		double dx = 0.0, dz = 0.0;
		double angle = rnd.nextDouble() * Math.PI * 2.0;
		for (int k = 1; k <= length; k++) {
			dx += Math.cos(angle) * 0.25;
			dz += Math.sin(angle) * 0.25;
			angle += (rnd.nextDouble() - 0.5) * 0.8;
			w.soft(x + (int) Math.round(dx), y - k, z + (int) Math.round(dz), wood(Direction.Axis.Y));
		}
		// The light depends only on x and z + y rather than on rnd, so it draws no random numbers.
		if (DomainKitA.hash(x, z + y, 741) < 0.55) {
			w.soft(x + (int) Math.round(dx), y - length - 1, z + (int) Math.round(dz), light(Direction.DOWN));
		}
	}

	static boolean colossus(DomainKitA.Writer w, RandomSource rnd, BlockPos origin) {
		// Snaps to the chunk centre (offset 8) with a jitter of -2..2, so the base column stays
		// well inside the chunk.
		int x = (origin.getX() & ~15) + 8 + rnd.nextInt(5) - 2;
		int z = (origin.getZ() & ~15) + 8 + rnd.nextInt(5) - 2;
		int bottom = w.top(x, z);
		if (bottom == Integer.MIN_VALUE || !groundOk(w, x, bottom, z, 40)) {
			return false;
		}
		// A swaying trunk tapering from a root flare, with limbs branching off its upper two thirds.
		int height = 16 + rnd.nextInt(19);
		double r0 = 1.4 + rnd.nextDouble() * 1.2;
		double cx = x, cz = z;
		double sway = rnd.nextDouble() * Math.PI * 2.0;
		double swayGrowth = 0.1 + rnd.nextDouble() * 0.15;
		for (int k = -2; k < height; k++) {
			double t = Math.max(0.0, k / (double) height);
			// At k <= 0 the flare adds 1.2, at k = 1 it adds 0.8, and at k = 2 it adds 0.4. The
			// shaft narrows to a quarter of r0 at the top.
			double r = r0 * (1.0 - 0.75 * t) + (k < 3 ? 1.2 * (3 - Math.max(0, k)) / 3.0 : 0.0); // flare
			int ri = (int) Math.ceil(r);
			for (int i = -ri; i <= ri; i++) {
				for (int j = -ri; j <= ri; j++) {
					// The 0.2 slack rounds the disc outward: r = 1.4 gives r² + 0.2 = 2.16, which
					// includes the diagonal cells at distance² 2.
					if (i * i + j * j <= r * r + 0.2) {
						w.set((int) Math.round(cx) + i, bottom + k, (int) Math.round(cz) + j, wood(Direction.Axis.Y));
					}
				}
			}
			// Only the part above ground sways. The two buried layers stay centred on the base
			// column.
			if (k >= 0) {
				cx += Math.cos(sway) * swayGrowth;
				cz += Math.sin(sway) * swayGrowth;
				sway += (rnd.nextDouble() - 0.5) * 0.5;
			}
			if (k == 0) { // roots angled down into the ground
				for (int n = 0; n < 4; n++) {
					double a = rnd.nextDouble() * Math.PI * 2.0;
					line(w, cx, bottom + 1, cz, Math.cos(a), -0.35, Math.sin(a), 4 + rnd.nextInt(4));
				}
			}
			// Limbs only start above the lower third of the trunk, with about one chance in four
			// per layer.
			if (k > height / 3 && rnd.nextInt(4) == 0) {
				branch(w, rnd, cx, bottom + k, cz, 6 + rnd.nextInt(9), 2);
			}
		}
		branch(w, rnd, cx, bottom + height, cz, 5 + rnd.nextInt(5), 2); // the crown's leader
		return true;
	}

	/** A limb that rises and then sags as it walks outward, shedding twig forks, tendrils and sub-branches. */
	static void branch(DomainKitA.Writer w, RandomSource rnd, double x, double y, double z, int length, int depth) {
		double heading = rnd.nextDouble() * Math.PI * 2.0;
		// Rise starts at 0.25..0.85 and drops by 0.09 per step. Rise 0.5 over 10 steps ends at
		// -0.4, so long limbs arc downward.
		double rise = 0.25 + rnd.nextDouble() * 0.6;
		double px = x, py = y, pz = z;
		for (int k = 0; k < length; k++) {
			double dx = Math.cos(heading), dz = Math.sin(heading);
			// Each segment walks two blocks while the position advances one, so consecutive
			// segments overlap and stay joined.
			line(w, px, py, pz, dx, rise, dz, 2);
			px += dx;
			py += rise;
			pz += dz;
			heading += (rnd.nextDouble() - 0.5) * 0.7;
			rise -= 0.09;
			if (rnd.nextInt(3) == 0) { // a twig fork, bending off to the side
				double forkHeading = heading + (rnd.nextBoolean() ? 1.6 : -1.6);
				line(w, px, py, pz, Math.cos(forkHeading), 0.6, Math.sin(forkHeading), 1 + rnd.nextInt(2));
				if (rnd.nextInt(3) == 0) {
					w.soft((int) Math.floor(px + Math.cos(forkHeading) * 2.0),
							(int) Math.floor(py) + 2,
							(int) Math.floor(pz + Math.sin(forkHeading) * 2.0),
							light(Direction.UP));
				}
			}
			if (rnd.nextInt(4) == 0) { // a strand hanging under the limb
				tendril(w, rnd, (int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz), 3 + rnd.nextInt(8));
			}
			// depth bounds the recursion. A colossus passes 2, giving at most three limb levels,
			// and each sub-limb is length / 2 + 1 long.
			if (depth > 0 && k > 1 && rnd.nextInt(5) == 0) {
				branch(w, rnd, px, py, pz, length / 2 + 1, depth - 1);
			}
		}
		if (rnd.nextInt(3) > 0) { // a light on the tip
			w.soft((int) Math.floor(px), (int) Math.floor(py) + 1, (int) Math.floor(pz), light(Direction.UP));
		}
	}

	/** Dresses the top of every pinnacle whose top column lies in this chunk with a spire or a thorn crown. */
	static boolean crowns(DomainKitA.Writer w, RandomSource rnd, BlockPos origin, DaemonLayout layout) {
		int cx = origin.getX() >> 4;
		int cz = origin.getZ() >> 4;
		// Pinnacles sit on a 44-block grid. Example: chunk cx = 5 starts at x = 80, which is cell
		// 1 (44..87), and the chunk also reaches cell 2. The -1..2 scan covers neighbouring cells
		// too.
		int gx = Math.floorDiv(cx * 16, 44);
		int gz = Math.floorDiv(cz * 16, 44);
		boolean any = false;
		for (int i = -1; i <= 2; i++) {
			for (int j = -1; j <= 2; j++) {
				VioletShape.Pinnacle pinnacle = VioletShape.pinnacle(layout, gx + i, gz + j);
				if (pinnacle == null) continue;
				int tx = (int) Math.floor(pinnacle.topX());
				int tz = (int) Math.floor(pinnacle.topZ());
				// Each top column lies in exactly one chunk, so each pinnacle is dressed once,
				// however many chunks scan its cell.
				if ((tx >> 4) != cx || (tz >> 4) != cz) continue; // this chunk owns its pinnacle's top column only
				int top = w.top(tx, tz);
				// The surface must lie between 12 below and 4 above the pinnacle's computed top.
				if (top != Integer.MIN_VALUE && top >= pinnacle.topY() - 12 && top <= pinnacle.topY() + 4
						&& groundOk(w, tx, top, tz, 40)) {
					// The spire-or-crown choice is keyed on the cell, so a pinnacle always gets
					// the same kind regardless of rnd.
					if (DomainKitA.hash(gx + i, gz + j, 721) < 0.35) {
						spire(w, rnd, tx, top, tz);
					} else {
						thornCrown(w, rnd, tx, top, tz);
					}
					any = true;
				}
			}
		}
		return any;
	}

	/**
	 * A hollow octagonal masonry tower with light slits, a ring of finials, a stepped steeple topped with
	 * thornwood and a light, and six thornwood lines walked out from its walls.
	 */
	static void spire(DomainKitA.Writer w, RandomSource rnd, int x, int y, int z) {
		int height = 9 + rnd.nextInt(8);
		double r = 2.6;
		for (int k = -6; k < height; k++) {
			double rr = k < 0 ? r + 0.6 : r; // the foot broadens below ground level
			for (int i = -3; i <= 3; i++) {
				for (int j = -3; j <= 3; j++) {
					// This is octagonal distance: the larger of the square distance and the
					// diagonal distance / √2. (2, 2) gives max(2, 2.83) = 2.83, and (3, 0) gives
					// 3.
					double o = Math.max(Math.max(Math.abs(i), Math.abs(j)),
							(Math.abs(i) + Math.abs(j)) / 1.414);
					if (o > rr + 0.3) {
						continue;
					}
					boolean wall = o > rr - 1.0;
					boolean slit = wall && k > 1 && k % 5 >= 2 && k % 5 <= 3
							&& (i == 0 || j == 0) && o > rr - 0.5; // light slits on the face axes
					Direction out = i == 0 ? (j > 0 ? Direction.SOUTH : Direction.NORTH)
							: (i > 0 ? Direction.EAST : Direction.WEST);
					// Walls and the solid floor at k <= 0 are masonry; the interior above is hollowed.
					w.set(x + i, y + k, z + j,
							slit ? light(out)
									: !wall && k >= 0 && k != 0 ? Blocks.AIR.defaultBlockState() : MASONRY);
				}
			}
		}
		w.set(x, y + 1, z, light(Direction.UP));
		// A ring at the wall top, with finials on the faces and diagonals.
		for (int i = -3; i <= 3; i++) {
			for (int j = -3; j <= 3; j++) {
				double o = Math.max(Math.max(Math.abs(i), Math.abs(j)),
						(Math.abs(i) + Math.abs(j)) / 1.414);
				// The ring occupies the band 2.4..3.4, just outside the walls (cutoff 2.9 above
				// ground). Finials land at octagonal distances 3 and 2.83.
				if (o > 3.4 || o < 2.4) {
					continue;
				}
				w.set(x + i, y + height, z + j, MASONRY);
				if ((Math.abs(i) == 3 && j == 0) || (Math.abs(j) == 3 && i == 0)
						|| (Math.abs(i) == 2 && Math.abs(j) == 2)) {
					w.set(x + i, y + height + 1, z + j, MASONRY);
					w.set(x + i, y + height + 2, z + j, DaemonRealmBlocks.THORNWOOD.defaultBlockState());
				}
			}
		}
		// The steeple is 8..12 layers and starts on the ring's layer. Its radius shrinks linearly
		// from 2.4, so with spire = 8 the last layer has rr = 0.3, a single block.
		int spire = 8 + rnd.nextInt(5);
		for (int k = 0; k < spire; k++) {
			double rr = 2.4 * (1.0 - (double) k / spire);
			int ri = (int) Math.ceil(rr);
			for (int i = -ri; i <= ri; i++) {
				for (int j = -ri; j <= ri; j++) {
					double o = Math.max(Math.max(Math.abs(i), Math.abs(j)),
							(Math.abs(i) + Math.abs(j)) / 1.414);
					if (o <= rr + 0.25) {
						w.set(x + i, y + height + 1 + k, z + j, MASONRY);
					}
				}
			}
		}
		for (int k = 0; k < 4; k++) {
			w.set(x, y + height + 1 + spire + k, z, wood(Direction.Axis.Y));
		}
		// Four thornwood blocks start just above the last steeple layer, so this light sits
		// directly on top of them.
		w.set(x, y + height + 5 + spire, z, light(Direction.UP)); // light at the tip
		for (int n = 0; n < 6; n++) {
			double a = rnd.nextDouble() * Math.PI * 2.0;
			// nextInt needs a positive bound.
			int sy = y + rnd.nextInt(Math.max(1, height));
			// Lines start 3.4 out, just past the wall, and climb outward.
			line(w, x + Math.cos(a) * 3.4, sy, z + Math.sin(a) * 3.4, Math.cos(a), 0.8, Math.sin(a), 2 + rnd.nextInt(3));
		}
	}

	/** A tapering crag pillar with lit thornwood spurs, mossy lit ground around its foot and a spire on top. */
	public static boolean spireCrag(DomainKitA.Writer w, RandomSource rnd, BlockPos origin, boolean force) {
		int x = (origin.getX() & ~15) + 8;
		int z = (origin.getZ() & ~15) + 8;
		int bottom = w.top(x, z);
		if (bottom == Integer.MIN_VALUE) {
			return DomainKitA.refuse("out of reach");
		}
		// force skips the ground and gate check, but a column without a surface is still refused.
		if (!force && !groundOk(w, x, bottom, z, 48)) {
			return DomainKitA.refuse("not Violet's open ground or near a gate");
		}
		int height = 14 + rnd.nextInt(9);
		for (int k = -3; k < height; k++) {
			double t = Math.max(0.0, k / (double) height);
			// The radius is 5.5 at the base and tapers toward 2.5 at the top, plus a flare of up
			// to 2 on the lowest layers.
			double r = 5.5 * (1.0 - 0.55 * t) + (k < 3 ? 2.0 * (3 - Math.max(0, k)) / 3.0 : 0.0);
			int ri = (int) Math.ceil(r + 1.0);
			for (int i = -ri; i <= ri; i++) {
				for (int j = -ri; j <= ri; j++) {
					// The wobble factor ranges over 0.78..1.22.
					double wobble = 1.0 + 0.22 * Math.sin(4.0 * Math.atan2(j, i) + k * 0.3); // four lobes, twisting
					if (Math.hypot(i, j) <= r * wobble) {
						w.set(x + i, bottom + k, z + j, CRAG);
					}
				}
			}
			if (k > 2 && rnd.nextInt(2) == 0) {
				double a = rnd.nextDouble() * Math.PI * 2.0;
				int length = 3 + rnd.nextInt(5);
				line(w, x + Math.cos(a) * r, bottom + k, z + Math.sin(a) * r, Math.cos(a), 0.9, Math.sin(a), length);
				// light just above the spur's last step
				double f = (length - 0.6) / Math.sqrt(1.81);
				w.soft((int) Math.floor(x + Math.cos(a) * (r + f)), (int) Math.floor(bottom + k + 0.9 * f) + 1,
						(int) Math.floor(z + Math.sin(a) * (r + f)), light(Direction.UP));
			}
		}
		for (int k = 0; k < 40; k++) {
			double a = rnd.nextDouble() * Math.PI * 2.0;
			double d = 6.0 + rnd.nextDouble() * 6.0;
			int bx = (int) Math.floor(x + Math.cos(a) * d);
			int bz = (int) Math.floor(z + Math.sin(a) * d);
			int by = w.top(bx, bz);
			// Only spots within 4 blocks of the crag's base height are dressed. A solid top block
			// becomes moss, and every other try also gets a light.
			if (by != Integer.MIN_VALUE && Math.abs(by - bottom) <= 4) {
				if (w.get(bx, by - 1, bz).isSolid()) {
					w.set(bx, by - 1, bz, MOSS);
				}
				if (k % 2 == 0) {
					w.soft(bx, by, bz, light(Direction.UP));
				}
			}
		}
		spire(w, rnd, x, bottom + height, z);
		return true;
	}

	/** A ring of lit thornwood spikes around a light, with wispcaps on the ground nearby. */
	static void thornCrown(DomainKitA.Writer w, RandomSource rnd, int x, int y, int z) {
		int count = 6 + rnd.nextInt(6);
		for (int k = 0; k < count; k++) {
			double a = Math.PI * 2.0 * k / count + rnd.nextDouble() * 0.5;
			double rise = 1.2 + rnd.nextDouble();
			int length = 3 + rnd.nextInt(6);
			// Spikes are spread evenly around the circle with up to 0.5 rad of jitter and start
			// one block down, so their roots sit in the ground.
			line(w, x + Math.cos(a) * 1.5, y - 1, z + Math.sin(a) * 1.5, Math.cos(a), rise, Math.sin(a), length);
			// light just above the spike's last step
			double f = (length - 0.6) / Math.sqrt(1.0 + rise * rise);
			w.soft((int) Math.floor(x + Math.cos(a) * (1.5 + f)), (int) Math.floor(y - 1 + rise * f) + 1,
					(int) Math.floor(z + Math.sin(a) * (1.5 + f)), light(Direction.UP));
		}
		w.soft(x, y, z, light(Direction.UP));
		for (int k = 0; k < 4; k++) {
			int i = rnd.nextInt(5) - 2, j = rnd.nextInt(5) - 2;
			int gy = w.top(x + i, z + j);
			if (gy != Integer.MIN_VALUE && isGround(w.get(x + i, gy - 1, z + j))) {
				w.soft(x + i, gy, z + j, WISP);
			}
		}
	}

	/** A floating island of crag with a mossy soil top, hanging strands and lights underneath, and sprouts above. */
	static boolean hanging(DomainKitA.Writer w, RandomSource rnd, BlockPos origin) {
		int x = (origin.getX() & ~15) + 8;
		int z = (origin.getZ() & ~15) + 8;
		if (DomainKitA.nearGate(w.level, x, z, 40)) {
			return false;
		}
		// The island centre is at y = 108..157.
		int y = 108 + rnd.nextInt(50);
		int ground = w.top(x, z);
		// The surface must be at least 26 blocks below. A column with no surface counts as clear.
		if (ground != Integer.MIN_VALUE && ground > y - 26) { // needs clear air below
			return false;
		}
		double r = 2.5 + rnd.nextDouble() * 3.5;
		int ri = (int) Math.ceil(r);
		for (int i = -ri; i <= ri; i++) {
			for (int j = -ri; j <= ri; j++) {
				for (int k = -ri; k <= ri / 2 + 1; k++) {
					// The factor 2.2 shrinks vertical reach to about r / 1.48.
					double d = Math.sqrt(i * i + j * j + 2.2 * k * k); // vertically squashed blob
					// A per-position hash varies the edge threshold, giving a ragged outline that
					// is the same at the same spot.
					if (d > r * (0.85 + 0.3 * DomainKitA.hash(x + i, z + j + k * 7, 731))) {
						continue;
					}
					// Integer division: ri = 6 makes layers k = 3 and 4 the soil/moss top.
					boolean top = k >= ri / 2;
					w.set(x + i, y + k, z + j,
							top ? (DomainKitA.hash(x + i, z + j, 732) < 0.75 ? MOSS : SOIL) : CRAG);
				}
			}
		}
		int strands = 6 + rnd.nextInt(8);
		for (int k = 0; k < strands; k++) {
			int i = rnd.nextInt(2 * ri + 1) - ri, j = rnd.nextInt(2 * ri + 1) - ri;
			if (i * i + j * j > r * r) {
				continue;
			}
			tendril(w, rnd, x + i, y - (int) (r * 0.6), z + j, 6 + rnd.nextInt(15));
		}
		for (int k = 0; k < 6; k++) {
			int i = rnd.nextInt(2 * ri + 1) - ri, j = rnd.nextInt(2 * ri + 1) - ri;
			if (i * i + j * j > r * r * 0.6) {
				continue;
			}
			// find the first air below the island's underside
			int under = y - 1;
			// The search is bounded to ri + 2 blocks. If no air is found, the light goes at the
			// bound anyway.
			while (under > y - ri - 2 && !w.get(x + i, under, z + j).isAir()) {
				under--;
			}
			w.soft(x + i, under, z + j, light(Direction.DOWN));
		}
		for (int k = 0; k < 4; k++) {
			double a = rnd.nextDouble() * Math.PI * 2.0;
			line(w, x + Math.cos(a) * r * 0.5, y + ri / 2 + 1, z + Math.sin(a) * r * 0.5,
					Math.cos(a) * 0.5, 1.0, Math.sin(a) * 0.5, 2 + rnd.nextInt(4));
		}
		return true;
	}

	/** One small ground decoration: a wispcap patch, a thornwood stump, or bone piles. */
	static boolean grove(DomainKitA.Writer w, RandomSource rnd, BlockPos origin) {
		int x = origin.getX(), y = origin.getY(), z = origin.getZ();
		if (!groundOk(w, x, y, z, 10)) {
			return false;
		}
		// The rolls 0..2 give wispcaps (half), 3..4 a stump (a third), and 5 bones (a sixth).
		switch (rnd.nextInt(6)) {
			case 0, 1, 2 -> { // a wispcap patch, sometimes with a light
				for (int k = 0; k < 10; k++) {
					int i = rnd.nextInt(7) - 3, j = rnd.nextInt(7) - 3;
					int gy = w.top(x + i, z + j);
					// Only columns whose surface is within 2 blocks of the grove's height are
					// decorated.
					if (gy != Integer.MIN_VALUE && Math.abs(gy - y) < 3
							&& isGround(w.get(x + i, gy - 1, z + j))) {
						w.soft(x + i, gy, z + j, k == 0 && rnd.nextInt(3) == 0 ? light(Direction.UP) : WISP);
					}
				}
			}
			case 3, 4 -> { // a short thornwood stump with a few spurs
				int h = 2 + rnd.nextInt(3);
				for (int k = 0; k < h; k++) {
					w.soft(x, y + k, z, wood(Direction.Axis.Y));
				}
				for (int k = 0; k < 3; k++) {
					double a = rnd.nextDouble() * Math.PI * 2.0;
					line(w, x + 0.5, y + 1 + rnd.nextInt(h), z + 0.5, Math.cos(a), 0.7, Math.sin(a), 2 + rnd.nextInt(2));
				}
			}
			default -> { // bone piles
				for (int k = 0; k < 4; k++) {
					int i = rnd.nextInt(5) - 2, j = rnd.nextInt(5) - 2;
					int gy = w.top(x + i, z + j);
					if (gy != Integer.MIN_VALUE && Math.abs(gy - y) < 3
							&& w.get(x + i, gy - 1, z + j).isSolid()) {
						w.soft(x + i, gy, z + j, CaveBlocksCold.BONE_PILE.defaultBlockState());
					}
				}
			}
		}
		return true;
	}
}
