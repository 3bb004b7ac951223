package com.pelvanor.tempest.world.build;

import com.pelvanor.tempest.art.JuraTree;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * I stamp one run-time settlement into the world <i>around</i> a known ground
 * point: clear the site, terrace the ground, plant trees, place the buildings
 * each on its own floor level, then posts, plants and spawns.
 */
public final class SettlementPlacer {

	/**
	 * Only static methods; the class is never instantiated.
	 */
	private SettlementPlacer() {
	}

	/**
	 * Sends the change to clients but skips neighbour shape updates, so clearing one block does
	 * not trigger updates in the blocks around it.
	 */
	private static final int QUIET = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

	public record Result(BlockPos centre, BoundingBox area, int buildings, int missingTemplates,
						 int stakes, int spawned, List<String> missingMobs, int levels) {
	}

	/** Build one settlement around {@code centre}'s ground point. */
	public static Result place(ServerLevel level, SettlementLayout lay, BlockPos centre, Rotation rot) {
		int cx = centre.getX(), cz = centre.getZ();
		// Looks for ground from 24 above to 24 below the given point. If none is found, the block
		// just under the point is taken as ground.
		int refY = ground(level, cx, cz, centre.getY() + 24, centre.getY() - 24);
		if (refY == Integer.MIN_VALUE) {
			refY = centre.getY() - 1;
		}
		// The clearing reaches at least 16 above the ground: with clearAbove 20 it stops at refY +
		// 28.
		int top = refY + Math.max(lay.clearAbove(), 8) + 8;
		int bottom = refY - 24;

		// Clear a cylinder of clearable blocks, stopping each column at the
		// first block that is not clearable.
		int r = lay.clearRadius();
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				// Adding r widens the disc slightly. For r = 3, (3, 1) gives 10 <= 12 and is
				// cleared, while (3, 2) gives 13 and is not.
				if (dx * dx + dz * dz > r * r + r) {
					continue;
				}
				// Works downward and stops at the first block that cannot be cleared, so nothing
				// under a solid surface or overhang is dug out.
				for (int y = top; y > bottom; y--) {
					BlockPos p = new BlockPos(cx + dx, y, cz + dz);
					BlockState s = level.getBlockState(p);
					if (s.isAir()) {
						continue;
					}
					if (!clearable(s)) {
						break;
					}
					level.setBlock(p, Blocks.AIR.defaultBlockState(), QUIET);
				}
			}
		}

		// Measure the ground out to the ring beyond the buildings, solve one
		// floor per building plus the yards, and cut/fill once.
		int gridRadius = lay.clearRadius() + 8;
		// Grid index i stands for local offset i - gridRadius. With clearRadius 20, gridRadius is 28 and the grid
		// is 57 cells wide.
		int n = 2 * gridRadius + 1;
		int[][] s0 = new int[n][n];
		BlockState[][] top0 = new BlockState[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				// The grid is in the layout's unrotated coordinates, and at() maps each cell to
				// its rotated world column.
				BlockPos w = at(cx, cz, i - gridRadius, j - gridRadius, rot);
				int gy = ground(level, w.getX(), w.getZ(), top, bottom);
				if (gy == Integer.MIN_VALUE) {
					gy = refY;
				}
				// s0 holds the first free cell above ground. A column with no ground uses the
				// reference level.
				s0[i][j] = gy + 1;
				// The original top block is read before any writing so that writeGround can keep
				// natural cover.
				top0[i][j] = level.getBlockState(new BlockPos(w.getX(), gy, w.getZ()));
			}
		}
		SettlementTerrain.Plan plan = SettlementTerrain.solve(s0, lay, gridRadius);
		// The ground is finished before trees, buildings, posts and spawns, because each of those
		// measures it again.
		writeGround(level, lay, plan, s0, top0, cx, cz, rot);

		// The trees, grown on the finished ground wherever it is dry.
		RandomSource rnd = RandomSource.create((long) cx * 341873128712L + cz * 132897987541L);
		for (int[] t : lay.trees()) {
			BlockPos w = at(cx, cz, t[0], t[1], rot);
			int gy = ground(level, w.getX(), w.getZ(), top, bottom);
			// Trees are skipped where the ground block holds a fluid. Without a third value the
			// tree factor is 0.85.
			if (gy == Integer.MIN_VALUE || !level.getBlockState(new BlockPos(w.getX(), gy, w.getZ()))
					.getFluidState().isEmpty()) {
				continue;
			}
			JuraTree.grow(level, new BlockPos(w.getX(), gy + 1, w.getZ()), rnd,
					(t.length > 2 ? t[2] : 85) / 100F);
		}

		// Each building stands on its own solved floor level. Its footprint
		// cells remember that level so the spawns below can stand on it.
		Long2IntOpenHashMap floorY = new Long2IntOpenHashMap();
		// A missing entry reads as MIN_VALUE, meaning the column lies under no building.
		floorY.defaultReturnValue(Integer.MIN_VALUE);

		int placed = 0, missing = 0;
		for (int k = 0; k < lay.buildings().size(); k++) {
			SettlementLayout.Building b = lay.buildings().get(k);
			// A missing template is counted and skipped. Its footprint gets no floor level, so
			// spawns there fall back to ground().
			Optional<StructureTemplate> t = level.getServer().getStructureTemplateManager().get(b.template());
			if (t.isEmpty()) {
				Settlements.LOG.warn("Settlement {}: no template {}", lay.id(), b.template());
				missing++;
				continue;
			}
			// plan.floorY is indexed in the same order as lay.buildings().
			int y = plan.floorY[k];                        // this building's own level
			for (int[] f : b.floor()) {
				BlockPos w = at(cx, cz, f[0], f[1], rot);
				// Keyed by world column with y = 0 so the spawn lookup can match by x and z alone.
				floorY.put(BlockPos.asLong(w.getX(), 0, w.getZ()), y);
			}
			BlockPos o = at(cx, cz, b.x(), b.z(), rot).atY(y);

			// The building's own rotation is added to the settlement's. Entities stored in the
			// template are not placed.
			StructurePlaceSettings settings = new StructurePlaceSettings()
					.setRotation(rot.getRotated(b.rotation()))
					.setIgnoreEntities(true)
					.setKnownShape(true);
			t.get().placeInWorld(level, o, o, settings, level.getRandom(), 2);
			placed++;
		}

		// Posts: a column of the recorded block, with an optional cap on top.
		int stakes = 0;
		for (int[] p : lay.posts()) {
			BlockPos w = at(cx, cz, p[0], p[1], rot);
			int gy = ground(level, w.getX(), w.getZ(), top, bottom);
			if (gy == Integer.MIN_VALUE) {
				continue;
			}
			// A post on a slab starts from the slab's own cell.
			if (level.getBlockState(new BlockPos(w.getX(), gy, w.getZ())).getBlock() instanceof SlabBlock) {
				gy -= 1;
			}
			BlockState s = lay.states().get(p[3]);
			for (int yy = 1; yy <= p[2]; yy++) {
				// Posts use flag 3, which also updates neighbours, unlike the ground writes.
				level.setBlock(new BlockPos(w.getX(), gy + yy, w.getZ()), s, Block.UPDATE_ALL);
			}
			if (p.length > 4) {
				level.setBlock(new BlockPos(w.getX(), gy + p[2] + 1, w.getZ()), lay.states().get(p[4]), Block.UPDATE_ALL);
			}
			stakes++;
		}
		// Plants, only where the cell above ground is free and they can survive.
		for (int[] g : lay.plants()) {
			BlockPos w = at(cx, cz, g[0], g[1], rot);
			int gy = ground(level, w.getX(), w.getZ(), top, bottom);
			if (gy == Integer.MIN_VALUE) {
				continue;
			}
			BlockPos p = new BlockPos(w.getX(), gy + 1, w.getZ());
			BlockState s = lay.states().get(g[2]);
			if (level.getBlockState(p).isAir() && s.canSurvive(level, p)) {
				level.setBlock(p, s, Block.UPDATE_CLIENTS);
			}
		}

		// Spawns: I try each name in order and use the first registered one;
		// a role with none registered is reported as missing.
		int spawned = 0;
		List<String> missingMobs = new ArrayList<>();
		for (SettlementLayout.Spawn sp : lay.spawns()) {
			EntityType<?> type = null;
			for (Identifier id : sp.entities()) {
				if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
					type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
					break;
				}
			}
			if (type == null) {
				missingMobs.add(sp.role());
				continue;
			}
			for (int i = 0; i < sp.count(); i++) {
				// a ring around the spawn point, not a scatter
				double a = level.getRandom().nextDouble() * Math.PI * 2.0;
				double d = sp.spread() * (0.5 + 0.5 * level.getRandom().nextDouble());
				BlockPos w = at(cx, cz, Mth.floor(sp.x() + Math.cos(a) * d),
						Mth.floor(sp.z() + Math.sin(a) * d), rot);
				// A building's floor level is used in its footprint, because ground() would return
				// the highest solid block above it.
				int fy = floorY.get(BlockPos.asLong(w.getX(), 0, w.getZ()));
				int gy = fy != Integer.MIN_VALUE ? fy
						: ground(level, w.getX(), w.getZ(), top, bottom);
				// No building floor and no ground found: nowhere to stand.
				if (gy == Integer.MIN_VALUE) {
					continue;
				}
				int y = gy + 1;
				// spawn may return null; only entities actually created are counted.
				Entity e = type.spawn(level, new BlockPos(w.getX(), y, w.getZ()),
						EntitySpawnReason.COMMAND);
				if (e != null) {
					if (e instanceof Mob m) {
						m.setPersistenceRequired();       // a standing garrison does not despawn
					}
					spawned++;
				}
			}
		}

		BoundingBox area = new BoundingBox(cx - lay.areaRadius(), refY - lay.areaBelow(),
				cz - lay.areaRadius(), cx + lay.areaRadius(), refY + lay.areaAbove(), cz + lay.areaRadius());
		// Counts distinct floor levels, including those of buildings whose template was missing.
		int levels = (int) Arrays.stream(plan.floorY).distinct().count();
		return new Result(new BlockPos(cx, refY, cz), area, placed, missing, stakes, spawned,
				missingMobs, levels);
	}

	/**
	 * I write the settlement's ground to the solved plan: each covered column
	 * is filled with subsoil up to its surface block, gets a stair or slab
	 * where the plan asks for one, and is cut to air above. Afterwards the
	 * kerbs and retained edges get their retaining faces.
	 */
	static void writeGround(ServerLevel level, SettlementLayout lay, SettlementTerrain.Plan plan,
							int[][] s0, BlockState[][] top0, int cx, int cz, Rotation rot) {
		// m is the layout's terrain, which supplies the subsoil, surface, stairs, slabs and
		// retaining blocks used below.
		SettlementLayout.Terrain m = lay.terrain();

		// Surface blocks the layout recorded, keyed by local cell.
		Long2IntOpenHashMap patch = new Long2IntOpenHashMap();
		// -1 marks a cell with no recorded surface.
		patch.defaultReturnValue(-1);
		for (int[] g : lay.ground()) {
			patch.put(SettlementTerrain.key(g[0], g[1]), g[2]);
		}

		int gridRadius = plan.gridRadius;
		int clear2 = lay.clearRadius() * lay.clearRadius();
		BlockState air = Blocks.AIR.defaultBlockState();

		for (int i = 0; i < plan.n; i++) {
			for (int j = 0; j < plan.n; j++) {
				if (!plan.inside[i][j])
					continue;                               // outside the plan's mask
				int lx = i - gridRadius, lz = j - gridRadius;
				BlockPos w = at(cx, cz, lx, lz, rot);
				int x = w.getX(), z = w.getZ();
				int y0 = s0[i][j] - 1;                     // the solid the measurement read
				int q = plan.halfLevels[i][j];
				// q is in half blocks. With q = 131, the full surface is at 64 and the odd half
				// adds a slab at 65. floorDiv keeps this right below zero.
				int yFull = Math.floorDiv(q, 2) - 1;       // the full-height column

				// Outside the cleared disc a standing log is left alone.
				if (lx * lx + lz * lz > clear2
						&& level.getBlockState(new BlockPos(x, y0 + 1, z)).is(BlockTags.LOGS)) {
					continue;
				}
				// the surface: the recorded patch first, then the ground's own
				// natural cover, else the palette's surface
				int pi = patch.get(SettlementTerrain.key(lx, lz));
				BlockState was = top0[i][j];
				BlockState topState = pi >= 0 ? lay.states().get(pi)
						: was.is(BlockTags.DIRT) || was.is(Blocks.SAND) || was.is(Blocks.GRAVEL) || was.is(Blocks.SNOW_BLOCK)
						? was : m.surface();
				// fill with subsoil: everything raised above the old ground, and
				// below it only where the column is not already solid
				for (int y = Math.min(y0, yFull - 1); y < yFull; y++) {
					if (y >= y0 || !level.getBlockState(new BlockPos(x, y, z)).isSolid()) {
						level.setBlock(new BlockPos(x, y, z), m.subsoil(), Block.UPDATE_CLIENTS);
					}
				}
				level.setBlock(new BlockPos(x, yFull, z), topState, Block.UPDATE_CLIENTS);
				int above = yFull + 1;
				// a planned step gets a stair; otherwise an odd half-level gets a slab
				Direction stair = plan.stairs.get(SettlementTerrain.key(lx, lz));
				if (stair != null) {
					// With no usable stair block, neither a stair nor a slab is placed, and the
					// cell above the surface is cut to air.
					BlockState st = m.stairsOf(topState);
					if (st != null && st.hasProperty(StairBlock.FACING)) {
						// The plan's direction is local, so it is turned with the settlement's
						// rotation.
						level.setBlock(new BlockPos(x, above, z),
								st.setValue(StairBlock.FACING, rot.rotate(stair))
										.setValue(StairBlock.HALF, Half.BOTTOM)
										.setValue(StairBlock.SHAPE, StairsShape.STRAIGHT),
								Block.UPDATE_CLIENTS);
						above++;
					}
				} else if ((q & 1) != 0) {
					BlockState slab = m.slabOf(topState);
					// With no slab variant, a full surface block is used in its place.
					level.setBlock(new BlockPos(x, above, z), slab != null ? slab : topState,
							Block.UPDATE_CLIENTS);
					above++;
				}
				// Cuts only up to the old ground level; anything above y0 is left as the clearing
				// pass left it.
				for (int y = above; y <= y0; y++) {
					level.setBlock(new BlockPos(x, y, z), air, Block.UPDATE_CLIENTS);
				}
			}
		}

		// Kerbs: a retaining face from the lower neighbour's level up to this
		// cell's surface (up to the block under it on a building floor).
		for (Map.Entry<Long, Integer> e : plan.kerbs.entrySet()) {
			// The key packs lx in the high 32 bits and lz in the low 32 bits.
			int lx = (int) (e.getKey() >> 32), lz = (int) e.getKey().longValue();
			int low = e.getValue();
			int q = plan.halfLevel(lx, lz);
			boolean isFloor = plan.floor[lx + gridRadius][lz + gridRadius];
			// the log axis follows which neighbour the face drops to; it is
			// turned with the rotation in retaining()
			Direction.Axis axis = Direction.Axis.X;
			for (int d = 0; d < 2; d++) {
				int ii = lx + gridRadius + SettlementTerrain.NB[d][0], jj = lz + gridRadius;
				// If the lower neighbour lies along the first index, the face runs along Z and the
				// log lies along Z.
				if (ii >= 0 && ii < plan.n && plan.halfLevels[ii][jj] == low) {
					axis = Direction.Axis.Z;
				}
			}
			BlockPos w = at(cx, cz, lx, lz, rot);
			// With low 128 and q 134 the face fills 64..66. On a building floor it stops at 65,
			// leaving the floor block alone.
			for (int y = Math.floorDiv(low, 2); y < Math.floorDiv(q, 2) - (isFloor ? 1 : 0); y++) {
				level.setBlock(new BlockPos(w.getX(), y, w.getZ()),
						retaining(m, lx, lz + y * 7, axis, rot), Block.UPDATE_CLIENTS);
			}
		}

		// Retained edges: walled from the recorded level up to the cell's surface.
		for (Map.Entry<Long, Integer> e : plan.retain.entrySet()) {
			int lx = (int) (e.getKey() >> 32), lz = (int) e.getKey().longValue();
			int yFull = Math.floorDiv(plan.halfLevel(lx, lz), 2) - 1;
			BlockPos w = at(cx, cz, lx, lz, rot);
			// The wall stops under the surface block, which the first pass already wrote.
			for (int y = Math.floorDiv(e.getValue(), 2); y < yFull; y++) {
				level.setBlock(new BlockPos(w.getX(), y, w.getZ()),
						retaining(m, lx, lz + y * 7, Direction.Axis.X, rot), Block.UPDATE_CLIENTS);
			}
		}
	}

	/** The block to retain a cut face with: the terrain's own retaining block
	 * for the cell when it has one, else the palette log, turned with the
	 * rotation when it has an axis. */
	private static BlockState retaining(SettlementLayout.Terrain m, int x, int z,
										Direction.Axis axis, Rotation rot) {
		BlockState s = m.retainAt(x, z);
		if (s != null) {
			return s;
		}
		BlockState log = m.log();
		if (!log.hasProperty(BlockStateProperties.AXIS)) {
			return log;
		}
		// The axis was chosen in local coordinates, so a quarter turn swaps X and Z, while a half
		// turn keeps it.
		boolean turn = rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90;
		Direction.Axis a = turn ? (axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X) : axis;
		return log.setValue(BlockStateProperties.AXIS, a);
	}

	/**
	 * Shape a round showcase plot around {@code pos} — grass over subsoil over
	 * mixed dirt, with the terrain's showcase relief — then place the
	 * settlement on it.
	 */
	public static Result showcase(ServerLevel level, SettlementLayout lay, BlockPos pos) {
		int cx = pos.getX(), cz = pos.getZ(), sy = pos.getY();
		// The plot reaches 4 beyond the measured grid, so the ring place() samples lands on shaped
		// ground.
		int gridRadius = lay.clearRadius() + 8, radius = gridRadius + 4;
		int clearTop = sy + Math.max(lay.clearAbove(), 24) + 12;

		BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
		BlockState dirt = lay.terrain().subsoil();
		BlockState air = Blocks.AIR.defaultBlockState();
		BlockState[] under = {Blocks.DIRT.defaultBlockState(), Blocks.COARSE_DIRT.defaultBlockState(),
				Blocks.ROOTED_DIRT.defaultBlockState()};

		// Whether there is any block within four below the start point.
		boolean grounded = false;
		// Stops at the first non-air block found up to 4 below the start point.
		for (int y = sy - 1; y >= sy - 4 && !grounded; y--) {
			grounded = !level.getBlockState(new BlockPos(cx, y, cz)).isAir();
		}

		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				double r = Math.sqrt(dx * dx + dz * dz) / radius;
				if (r > 1.0) {
					continue;
				}
				int topY = sy - 1 + SettlementTerrain.showcaseRelief(dx, dz, radius, grounded);
				// The layer is 7 thick at the centre and 3 at the rim. At r = 0.5 it is 3 +
				// round(3.0) = 6.
				int thick = 3 + (int) Math.floor(4.0 * (1.0 - r * r) + 0.5);
				// Always at least one block below the surface, even where the relief lowers topY
				// below the base.
				int botY = Math.min(topY - 1, sy - 1 - thick);
				int x = cx + dx, z = cz + dz;

				for (int y = clearTop; y > topY; y--) {
					BlockPos p = new BlockPos(x, y, z);
					if (!level.getBlockState(p).isAir()) {
						level.setBlock(p, air, QUIET);
					}
				}
				for (int y = botY; y <= topY; y++) {
					BlockState s = y == topY ? grass
							: y >= topY - 3 ? dirt
							: under[SettlementTerrain.hash(x, z + y * 7, 5) % 5 < 3 ? 0
							: 1 + SettlementTerrain.hash(x, z, y) % 2];
					level.setBlock(new BlockPos(x, y, z), s, Block.UPDATE_CLIENTS);
				}
			}
		}
		// place() measures the ground again from pos, so the plot must lie within 24 blocks of it.
		return Settlements.place(level, lay, pos, Rotation.NONE);
	}

	/** The world column of local cell (x, z) rotated about the centre (cx, cz); y is 0. */
	static BlockPos at(int cx, int cz, int x, int z, Rotation rot) {
		// Rotates the local offset about the local origin before adding the centre.
		BlockPos p = StructureTemplate.transform(new BlockPos(x, 0, z), Mirror.NONE, rot, BlockPos.ZERO);
		return new BlockPos(cx + p.getX(), 0, cz + p.getZ());
	}

	static boolean clearable(BlockState s) {
		// Fluids and blocks with block entities are never cleared, except logs and leaves.
		return s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)
				|| (s.getFluidState().isEmpty()
				&& (s.canBeReplaced() || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS))
				&& !s.hasBlockEntity());
	}

	/** I find the surface at a column: the highest block between top and bottom
	 * that is neither air nor clearable, or {@link Integer#MIN_VALUE} if none. */
	static int ground(ServerLevel level, int x, int z, int top, int bottom) {
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		// top is inclusive and bottom exclusive. Clearable blocks such as leaves are looked
		// through, not taken as ground.
		for (int y = top; y > bottom; y--) {
			BlockState s = level.getBlockState(p.set(x, y, z));
			if (s.isAir() || clearable(s)) {
				continue;
			}
			return y;
		}
		return Integer.MIN_VALUE;
	}
}
