/*
 * Defines a structure that sinks its templates into the ground below one fixed origin and grades
 * the land around its way in. `fit` samples generator heights at the cover columns and the mouth
 * to pick a datum Y and one entrance. `findGenerationPoint` runs only in the origin's chunk and
 * adds a piece per deep part at datum-relative offsets, plus one entrance piece. The entrance
 * piece carries world-absolute column triplets, saved to and loaded from NBT. After its template
 * is placed, that piece fills under its feet, grades, clears trees and lays the path, each step
 * limited to the chunk being processed.
 */
package com.pelvanor.tempest.world.build;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.GroundBlocks;
import com.pelvanor.tempest.art.RegionBlocks;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.slf4j.Logger;

/**
 * All column lists are offsets from the origin x, z; their third value means something different
 * in each list, as the field comments say.
 */
public final class DugInStructure extends Structure {

	/**
	 * `offset` must hold exactly three ints (dx, dy, dz); dy is added to the datum, not to ground
	 * height.
	 */
	public record Part(Identifier template, List<Integer> offset) {
		public static final Codec<Part> CODEC = RecordCodecBuilder.create(i -> i.group(
				Identifier.CODEC.fieldOf("template").forGetter(Part::template),
				Codec.INT.listOf(3, 3).fieldOf("offset").forGetter(Part::offset))
				.apply(i, Part::new));
	}

	/**
	 * When this entrance is chosen, `rise` plus the structure's `portFeet` is the height from the
	 * datum up to the mouth feet.
	 */
	public record Entrance(int rise, Identifier template, List<Integer> offset) {
		public static final Codec<Entrance> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.INT.fieldOf("rise").forGetter(Entrance::rise),
				Identifier.CODEC.fieldOf("template").forGetter(Entrance::template),
				Codec.INT.listOf(3, 3).fieldOf("offset").forGetter(Entrance::offset))
				.apply(i, Entrance::new));
	}

	/**
	 * `origin` and `mouth` must have exactly two ints, the column lists three each; `cover_depth`
	 * defaults to 3 and the last three lists default to empty.
	 */
	public static final MapCodec<DugInStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			settingsCodec(i),
			Codec.INT.listOf(2, 2).fieldOf("origin").forGetter(s -> s.origin),
			Codec.INT.optionalFieldOf("cover_depth", 3).forGetter(s -> s.coverDepth),
			Codec.INT.fieldOf("port_feet").forGetter(s -> s.portFeet),
			Codec.INT.listOf(2, 2).fieldOf("mouth").forGetter(s -> s.mouth),
			Part.CODEC.listOf().fieldOf("deep").forGetter(s -> s.deep),
			Entrance.CODEC.listOf().fieldOf("entrances").forGetter(s -> s.entrances),
			Codec.INT.listOf(3, 3).listOf().fieldOf("cover").forGetter(s -> s.cover),
			Codec.INT.listOf(3, 3).listOf().fieldOf("foot").forGetter(s -> s.foot),
			Codec.INT.listOf(3, 3).listOf().fieldOf("clear").forGetter(s -> s.clear),
			Codec.INT.listOf(3, 3).listOf().optionalFieldOf("path", List.of()).forGetter(s -> s.path),
			Codec.INT.listOf(3, 3).listOf().optionalFieldOf("grade", List.of()).forGetter(s -> s.grade),
			Codec.INT.listOf(2, 2).listOf().optionalFieldOf("sight", List.of()).forGetter(s -> s.sight))
			.apply(i, DugInStructure::new));

	static final Logger LOG = LogUtils.getLogger();

	/**
	 * World x and z; `mouth` is a (dx, dz) offset from it.
	 */
	final List<Integer> origin;
	final List<Integer> mouth;
	final int coverDepth;
	final int portFeet;
	final List<Part> deep;
	final List<Entrance> entrances;
	/**
	 * Triplets (dx, dz, depth): the datum sits `depth + coverDepth` below the ground of each such
	 * column.
	 */
	final List<List<Integer>> cover;
	/**
	 * Triplets (dx, dz, dy) where dy is counted from one block below the mouth feet.
	 */
	final List<List<Integer>> foot;
	final List<List<Integer>> clear;
	/**
	 * Triplets (dx, dz, kind) with kind 0, 1 or 2, an index into the block table in `trail`.
	 */
	final List<List<Integer>> path;
	/**
	 * Triplets (dx, dz, percent) giving how much of its own ground height a column keeps.
	 */
	final List<List<Integer>> grade;
	final List<List<Integer>> sight;

	DugInStructure(StructureSettings settings, List<Integer> origin, int coverDepth, int portFeet,
			List<Integer> mouth, List<Part> deep, List<Entrance> entrances, List<List<Integer>> cover,
			List<List<Integer>> foot, List<List<Integer>> clear, List<List<Integer>> path,
			List<List<Integer>> grade, List<List<Integer>> sight) {
		super(settings);
		this.origin = origin;
		this.coverDepth = coverDepth;
		this.portFeet = portFeet;
		this.mouth = mouth;
		this.deep = deep;
		this.entrances = entrances;
		this.cover = cover;
		this.foot = foot;
		this.clear = clear;
		this.path = path;
		this.grade = grade;
		this.sight = sight;
	}

	public List<Integer> mouth() {
		return mouth;
	}

	public List<Integer> origin() {
		return origin;
	}

	// `datum` is the world Y the template offsets are measured from; `entrance` is the
	// one chosen for the ground at the mouth; `mouthFeet` is one block above that ground;
	// `lacking` is how far the tallest entrance falls short when none is tall enough.
	public record Fit(int datum, Entrance entrance, int mouthFeet, int lacking) {}

	/**
	 * Example: cover grounds 70 (depth 2) and 68 (depth 0), coverDepth 3, give datum min(65, 65) =
	 * 65. Mouth ground 72 and portFeet 2 give need = 73 - 65 - 2 = 6. Among rises 4, 7 and 9 the
	 * pick is 7, so the returned datum is 73 - 2 - 7 = 64. With rises 3 and 5 only, the pick is 5,
	 * lacking is 1 and the datum is 66, above the cover datum.
	 */
	public Fit fit(ChunkGenerator gen, LevelHeightAccessor h, RandomState rnd) {
		int ox = origin.get(0);
		int oz = origin.get(1);
		// Starts at MAX_VALUE so the first cover column sets it. With no cover columns it stays
		// there, need becomes hugely negative and the lowest entrance wins.
		int datum = Integer.MAX_VALUE;
		for (List<Integer> c : cover) {
			int ground = gen.getFirstOccupiedHeight(ox + c.get(0), oz + c.get(1),
					Heightmap.Types.OCEAN_FLOOR_WG, h, rnd);
			datum = Math.min(datum, ground - c.get(2) - coverDepth);
		}
		int mouthGround = gen.getFirstOccupiedHeight(ox + mouth.get(0), oz + mouth.get(1),
				Heightmap.Types.OCEAN_FLOOR_WG, h, rnd);
		// The lowest entrance that still reaches the ground at the mouth; failing that,
		// the tallest there is.
		int need = mouthGround + 1 - datum - portFeet;
		// `entrances` must be non-empty, since `pick.rise()` is read below.
		Entrance pick = null;
		for (Entrance e : entrances)
			if (e.rise() >= need && (pick == null || e.rise() < pick.rise()))
				pick = e;
		int lacking = 0;
		if (pick == null) {
			for (Entrance e : entrances)
				if (pick == null || e.rise() > pick.rise())
					pick = e;
			lacking = need - pick.rise();
		}
		// Recomputed from the chosen rise so that the entrance's feet land exactly on mouthGround
		// + 1. The cover datum only steers the choice.
		int d = mouthGround + 1 - portFeet - pick.rise();
		return new Fit(d, pick, mouthGround + 1, lacking);
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
		int ox = origin.get(0);
		int oz = origin.get(1);
		ChunkPos cp = ctx.chunkPos();
		// `>> 4` floors, so negative coordinates map to the right chunk, e.g. x = -1 gives chunk
		// -1.
		if (cp.x() != ox >> 4 || cp.z() != oz >> 4)
			return Optional.empty();
		ChunkGenerator gen = ctx.chunkGenerator();
		Fit fit = fit(gen, ctx.heightAccessor(), ctx.randomState());
		// Skip the site when the build would reach below the bottom of the world.
		if (fit.datum() - 12 < ctx.heightAccessor().getMinY())
			return Optional.empty();
		if (fit.lacking() > 0)
			LOG.warn("Dug-in site at {},{}: the ground over it is {} blocks too low for the tallest entrance; less cover",
					ox, oz, fit.lacking());
		// Only the stub's reported position comes from this surface height; pieces are placed from
		// the fit's datum.
		int surface = gen.getFirstOccupiedHeight(ox, oz, Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
		StructureTemplateManager tm = ctx.structureTemplateManager();
		return Optional.of(new GenerationStub(new BlockPos(ox, surface, oz), b -> {
			// Deep pieces get empty column arrays, so their `postProcess` places only the
			// template.
			for (Part p : deep)
				b.addPiece(new Piece(tm, p.template(), at(ox, oz, fit.datum(), p.offset()), false,
						fit.mouthFeet(), new int[0], new int[0], new int[0], new int[0]));
			Entrance e = fit.entrance();
			// The column lists are turned into world coordinates here once, so the saved piece
			// needs no origin.
			b.addPiece(new Piece(tm, e.template(), at(ox, oz, fit.datum(), e.offset()), true,
					fit.mouthFeet(), flat(foot, ox, oz), flat(clear, ox, oz), flat(path, ox, oz), flat(grade, ox, oz)));
		}));
	}

	/**
	 * Example: ox 100, oz -50 and column (2, 3, 1) give [102, -47, 1]. The third value is copied
	 * unchanged.
	 */
	private static int[] flat(List<List<Integer>> cols, int ox, int oz) {
		int[] out = new int[cols.size() * 3];
		for (int k = 0; k < cols.size(); k++) {
			out[k * 3] = ox + cols.get(k).get(0);
			out[k * 3 + 1] = oz + cols.get(k).get(1);
			out[k * 3 + 2] = cols.get(k).get(2);
		}
		return out;
	}

	/**
	 * Only y is measured from the datum; x and z come from the origin.
	 */
	private static BlockPos at(int ox, int oz, int datum, List<Integer> off) {
		return new BlockPos(ox + off.get(0), datum + off.get(1), oz + off.get(2));
	}

	@Override
	public StructureType<?> type() {
		return DugIn.TYPE;
	}

	// Deep pieces only place their template; the entrance piece also fills under its
	// feet, grades the ground, clears trees and lays the path.
	public static final class Piece extends TemplateStructurePiece {
		/**
		 * Column arrays are flat (x, z, value) triplets in world coordinates.
		 */
		final boolean entrance;
		final int mouthFeet;
		final int[] foot;
		final int[] clear;
		final int[] path;
		final int[] grade;

		Piece(StructureTemplateManager tm, Identifier id, BlockPos pos, boolean entrance, int mouthFeet,
				int[] foot, int[] clear, int[] path, int[] grade) {
			// The template id doubles as the template name, and every piece gets the same
			// unrotated settings.
			super(DugIn.PIECE, 0, tm, id, id.toString(), settings(id), pos);
			this.entrance = entrance;
			this.mouthFeet = mouthFeet;
			this.foot = foot;
			this.clear = clear;
			this.path = path;
			this.grade = grade;
		}

		/**
		 * Missing keys fall back to false, 0 or empty arrays, so a piece without columns only
		 * places its template.
		 */
		public Piece(StructurePieceSerializationContext ctx, CompoundTag tag) {
			super(DugIn.PIECE, tag, ctx.structureTemplateManager(), Piece::settings);
			this.entrance = tag.getBooleanOr("entrance", false);
			this.mouthFeet = tag.getIntOr("mouth_feet", 0);
			this.foot = tag.getIntArray("foot").orElse(new int[0]);
			this.clear = tag.getIntArray("clear").orElse(new int[0]);
			int[] saved = tag.getIntArray("path").orElse(new int[0]);
			// Older saves stored the path as (x, z) pairs without a kind.
			this.path = tag.getIntOr("path_v", 1) >= 2 ? saved : pathFromPairs(saved);
			this.grade = tag.getIntArray("grade").orElse(new int[0]);
		}

		/**
		 * Example: [5, 7, 6, 7] becomes [5, 7, 1, 6, 7, 1]. An odd trailing value is dropped by
		 * the integer division.
		 */
		static int[] pathFromPairs(int[] pairs) {
			int n = pairs.length / 2;
			int[] out = new int[n * 3];
			for (int k = 0; k < n; k++) {
				out[k * 3] = pairs[k * 2];
				out[k * 3 + 1] = pairs[k * 2 + 1];
				out[k * 3 + 2] = 1; // coarse dirt
			}
			return out;
		}

		/**
		 * The id is not read. With no rotation or mirror, template offsets map straight onto world
		 * axes.
		 */
		static StructurePlaceSettings settings(Identifier id) {
			return new StructurePlaceSettings()
					.setRotation(Rotation.NONE)
					.setMirror(Mirror.NONE)
					.setIgnoreEntities(true)
					.setKnownShape(true)
					.setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING);
		}

		@Override
		protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
			super.addAdditionalSaveData(ctx, tag);
			tag.putBoolean("entrance", entrance);
			tag.putInt("mouth_feet", mouthFeet);
			tag.putIntArray("foot", foot);
			tag.putIntArray("clear", clear);
			tag.putIntArray("path", path);
			// Marks `path` as triplets for the loading constructor.
			tag.putInt("path_v", 2);
			tag.putIntArray("grade", grade);
		}

		@Override
		protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
		}

		@Override
		public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator gen,
				RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
			// The template goes in first, so the column passes below see and build on its blocks.
			super.postProcess(level, structures, gen, random, box, chunk, pivot);
			// Grading reads ground heights after the foot fill, and `trail` measures ground after
			// grading, so the order of these steps matters.
			if (!entrance)
				return;
			// Fill loam down under each foot column, at most 12 blocks, until solid ground.
			BlockState loam = RegionBlocks.JURA_LOAM.defaultBlockState();
			// `k + 2 < length` skips any incomplete trailing triplet.
			for (int k = 0; k + 2 < foot.length; k += 3) {
				int ax = foot[k];
				int az = foot[k + 1];
				// A dy of 0 starts the fill at the block just under the mouth feet.
				int top = mouthFeet - 1 + foot[k + 2];
				for (int d = 0; d < 12; d++) {
					BlockPos p = new BlockPos(ax, top - d, az);
					// Stops at the piece box, so each chunk pass writes only inside it.
					if (!box.isInside(p))
						break;
					BlockState s = level.getBlockState(p);
					// Air, replaceable blocks and anything holding fluid get overwritten; the
					// first dry solid block ends the column.
					if (!s.isAir() && !s.canBeReplaced() && s.getFluidState().isEmpty())
						break;
					level.setBlock(p, loam, Block.UPDATE_CLIENTS);
				}
			}
			grade(level, chunk);
			// Clear trees from each clear column, 16 blocks up from its start height.
			for (int k = 0; k + 2 < clear.length; k += 3) {
				int x = clear[k];
				int z = clear[k + 1];
				int y0 = mouthFeet + clear[k + 2];
				for (int y = y0; y < y0 + 16; y++) {
					BlockPos p = new BlockPos(x, y, z);
					// Continues while the block is in the box or in this chunk, so trees above the
					// template's height still get cleared here.
					if (!box.isInside(p) && !chunkHolds(chunk, p))
						break;
					BlockState s = level.getBlockState(p);
					if (s.is(BlockTags.LOGS))
						fell(level, p, chunk);
					else if (s.is(BlockTags.LEAVES))
						level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
				}
			}
			trail(level, chunk);
		}

		// Moves each grade column in this chunk towards the mouth level; the column's
		// percentage is how much of its own ground height it keeps.
		private void grade(WorldGenLevel level, ChunkPos chunk) {
			BlockState loam = RegionBlocks.JURA_LOAM.defaultBlockState();
			BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
			BlockState bare = Blocks.COARSE_DIRT.defaultBlockState();
			for (int k = 0; k + 2 < grade.length; k += 3) {
				int x = grade[k];
				int z = grade[k + 1];
				// Example: 40 gives 0.4, so the column keeps 40% of its own height and takes 60%
				// of the mouth level.
				double w = grade[k + 2] / 100.0;
				BlockPos col = new BlockPos(x, mouthFeet, z);
				// Only this chunk's columns are graded; other chunks handle theirs in their own
				// pass.
				if (!chunkHolds(chunk, col))
					continue;
				int g = groundAt(level, x, z);
				if (g == Integer.MIN_VALUE)
					continue;
				// Example: mouthFeet 65, ground 70, w 0.4: 64 × 0.6 + 70 × 0.4 = 66.4, so t = 66
				// and blocks 67 to 80 are cleared. With ground 60 and w 0, t = 64: loam fills 61
				// to 63 and block 64 becomes coarse dirt.
				int t = (int) Math.round((mouthFeet - 1) * (1.0 - w) + g * w);
				if (g > t) {
					// The column stands above the target: take it down, trees included.
					for (int y = t + 1; y <= g + 10; y++) {
						BlockPos p = new BlockPos(x, y, z);
						BlockState s = level.getBlockState(p);
						if (s.is(BlockTags.LOGS))
							fell(level, p, chunk);
						else if (!s.isAir())
							level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					}
				} else {
					// The column sits below: fill loam up to just under the target.
					for (int y = g + 1; y < t; y++)
						level.setBlock(new BlockPos(x, y, z), loam, Block.UPDATE_CLIENTS);
				}
				// An untouched column keeps its surface.
				if (g == t)
					continue;
				// Top the changed column with grass, or coarse dirt where the weight is low.
				BlockPos top = new BlockPos(x, t, z);
				BlockState was = level.getBlockState(top);
				// A lowered column's new top is replaced only if it is soil or air. A raised
				// column's top is always set.
				if (g < t || was.is(BlockTags.DIRT) || was.is(Blocks.GRASS_BLOCK) || was.is(RegionBlocks.JURA_LOAM) || was.isAir())
					level.setBlock(top, w < 0.25 ? bare : grass, Block.UPDATE_CLIENTS);
			}
		}

		// Paves the path columns in this chunk, clears what stands on them and sets a
		// slab step where a neighbouring path column is one block higher.
		private void trail(WorldGenLevel level, ChunkPos chunk) {
			// Index 2 leaves the surface block as it is; a kind outside 0 to 2 would index past
			// this array.
			BlockState[] kinds = {
					Blocks.DIRT_PATH.defaultBlockState(),
					Blocks.COARSE_DIRT.defaultBlockState(),
					null
			};
			BlockState step = GroundBlocks.PATH_SLAB.defaultBlockState();
			int n = path.length / 3;
			// Integer.MIN_VALUE marks a column whose ground is unknown or not found.
			int[] ground = new int[n];
			for (int k = 0; k < n; k++) {
				int x = path[k * 3];
				int z = path[k * 3 + 1];
				// Ground is measured only for columns in this chunk or next to a path
				// column in it; the rest stay unknown.
				boolean mine = x >> 4 == chunk.x() && z >> 4 == chunk.z();
				boolean nextToMine = false;
				// Neighbours of this chunk's path columns are measured so the step check can
				// compare heights across the chunk edge.
				if (Math.abs((x >> 4) - chunk.x()) <= 1 && Math.abs((z >> 4) - chunk.z()) <= 1 && !mine)
					for (int j = 0; j < n && !nextToMine; j++)
						nextToMine = path[j * 3] >> 4 == chunk.x() && path[j * 3 + 1] >> 4 == chunk.z()
								&& Math.abs(path[j * 3] - x) + Math.abs(path[j * 3 + 1] - z) == 1;
				ground[k] = mine || nextToMine ? groundAt(level, x, z) : Integer.MIN_VALUE;
			}
			for (int k = 0; k < n; k++) {
				int x = path[k * 3];
				int z = path[k * 3 + 1];
				int kind = path[k * 3 + 2];
				int g = ground[k];
				BlockPos top = new BlockPos(x, g, z);
				// Columns outside this chunk are measured but never written here.
				if (g == Integer.MIN_VALUE || !chunkHolds(chunk, top))
					continue;
				BlockState was = level.getBlockState(top);
				if (kinds[kind] != null && (was.is(BlockTags.DIRT) || was.is(Blocks.GRASS_BLOCK) || was.is(RegionBlocks.JURA_LOAM)))
					level.setBlock(top, kinds[kind], Block.UPDATE_CLIENTS);
				// Clear six blocks above the path, felling trees whole.
				for (int y = g + 1; y <= g + 6; y++) {
					BlockPos p = new BlockPos(x, y, z);
					BlockState s = level.getBlockState(p);
					if (s.is(BlockTags.LOGS))
						fell(level, p, chunk);
					else if (s.is(BlockTags.LEAVES) || (!s.isAir() && s.canBeReplaced()))
						level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
				}
				// Kind-2 columns get no step and are not counted as the higher neighbour.
				if (kind != 2) {
					boolean up = false;
					for (int j = 0; j < n && !up; j++) {
						int dx = Math.abs(path[j * 3] - x);
						int dz = Math.abs(path[j * 3 + 1] - z);
						// Example: this ground 64 and an adjoining path column at 65 put a slab at
						// 65 on this column, if that block is air.
						if (dx + dz == 1 && path[j * 3 + 2] != 2 && ground[j] == g + 1)
							up = true;
					}
					if (up && level.getBlockState(top.above()).isAir())
						level.setBlock(top.above(), step, Block.UPDATE_CLIENTS);
				}
			}
		}

		// Highest solid, dry, non-tree block from 12 above to 13 below the mouth level.
		private int groundAt(WorldGenLevel level, int x, int z) {
			// Scans from mouthFeet + 12 down to mouthFeet - 13 inclusive, 26 blocks.
			for (int y = mouthFeet + 12; y > mouthFeet - 14; y--) {
				BlockState s = level.getBlockState(new BlockPos(x, y, z));
				if (!s.isAir() && !s.is(BlockTags.LEAVES) && !s.is(BlockTags.LOGS) && !s.canBeReplaced() && s.getFluidState().isEmpty())
					return y;
			}
			return Integer.MIN_VALUE;
		}

		/**
		 * Compares floored chunk coordinates, like the origin check in `findGenerationPoint`.
		 */
		private static boolean chunkHolds(ChunkPos chunk, BlockPos p) {
			return p.getX() >> 4 == chunk.x() && p.getZ() >> 4 == chunk.z();
		}

		// Flood-fills a tree away from its start block: at most 400 blocks, within one
		// chunk around this one, and leaves only within 9 blocks of the start.
		private static void fell(WorldGenLevel level, BlockPos start, ChunkPos chunk) {
			ArrayDeque<BlockPos> todo = new ArrayDeque<>();
			Set<BlockPos> seen = new HashSet<>();
			todo.add(start);
			// The window spans three chunks on each axis: this chunk and one on every side.
			int minX = chunk.getMinBlockX() - 16;
			int maxX = chunk.getMinBlockX() + 31;
			int minZ = chunk.getMinBlockZ() - 16;
			int maxZ = chunk.getMinBlockZ() + 31;
			// `n` counts removed blocks, not polled positions, so positions that are skipped do
			// not use up the 400.
			for (int n = 0; !todo.isEmpty() && n < 400;) {
				BlockPos p = todo.poll();
				// Positions go into `seen` before the bounds test, so each is examined at most
				// once.
				if (!seen.add(p) || p.getX() < minX || p.getX() > maxX || p.getZ() < minZ || p.getZ() > maxZ)
					continue;
				BlockState s = level.getBlockState(p);
				boolean log = s.is(BlockTags.LOGS);
				boolean leaf = s.is(BlockTags.LEAVES);
				if (!log && !leaf)
					continue;
				// Leaf distance is horizontal only; logs are followed anywhere inside the window.
				if (leaf && Math.abs(p.getX() - start.getX()) + Math.abs(p.getZ() - start.getZ()) > 9)
					continue;
				level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
				n++;
				// All 26 neighbours are queued, so diagonally joined logs and leaves are reached.
				for (int dx = -1; dx <= 1; dx++)
					for (int dy = -1; dy <= 1; dy++)
						for (int dz = -1; dz <= 1; dz++)
							if (dx != 0 || dy != 0 || dz != 0)
								todo.add(p.offset(dx, dy, dz));
			}
		}
	}

	/**
	 * The fit of the given structure against the ground of a loaded level.
	 */
	public static Fit fitIn(ServerLevel level, DugInStructure s) {
		// Uses the loaded level as the height accessor and the chunk source's generator and random
		// state as inputs to `fit`.
		ServerChunkCache cs = level.getChunkSource();
		return s.fit(cs.getGenerator(), level, cs.randomState());
	}
}
