package com.pelvanor.tempest.world.build;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * I register settlements as their own structure type. A site is a chunk
 * centre on dry, roughly level ground above sea level; the structure consists
 * of one {@link Marker} piece whose only act is to hand the settlement to
 * {@link SettlementWorldgen} when post-processed.
 */
public final class SettlementStructure extends Structure {

	/**
	 * radius defaults to 56 and max_relief to 12.
	 */
	public static final MapCodec<SettlementStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Structure.settingsCodec(i),
			Codec.STRING.fieldOf("settlement").forGetter(s -> s.settlement),
			Codec.INT.optionalFieldOf("radius", 56).forGetter(s -> s.radius),
			// The largest height difference between the sampled points that
			// still counts as a site.
			Codec.INT.optionalFieldOf("max_relief", 12).forGetter(s -> s.maxRelief)
	).apply(i, SettlementStructure::new));

	final String settlement;
	final int radius;
	final int maxRelief;

	SettlementStructure(StructureSettings settings, String settlement, int radius, int maxRelief) {
		super(settings);
		this.settlement = settlement;
		this.radius = radius;
		this.maxRelief = maxRelief;
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
		ChunkPos cp = ctx.chunkPos();
		int x = cp.getMiddleBlockX();
		int z = cp.getMiddleBlockZ();
		ChunkGenerator gen = ctx.chunkGenerator();
		LevelHeightAccessor h = ctx.heightAccessor();
		RandomState rs = ctx.randomState();

		// Sample a 3x3 grid: where samples disagree by more than the
		// allowance, or more than one sits in water, there is no site.
		int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE, wet = 0;
		// Samples sit at -reach, 0 and +reach: radius 56 gives 37, and small radii never go below
		// 8.
		int reach = Math.max(8, radius * 2 / 3);
		for (int dx = -reach; dx <= reach; dx += reach) {
			for (int dz = -reach; dz <= reach; dz += reach) {
				int top = gen.getFirstOccupiedHeight(x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG,
						h, rs);
				int floor = gen.getFirstOccupiedHeight(x + dx, z + dz, Heightmap.Types.OCEAN_FLOOR_WG,
						h, rs);
				// The world surface height is above the ocean floor height only where a fluid lies
				// on top.
				if (top > floor) {
					wet++;
				}
				// The spread is taken over surface heights, including water surfaces.
				lo = Math.min(lo, top);
				hi = Math.max(hi, top);
			}
		}
		// One wet sample is tolerated; two or more reject the site.
		if (wet > 1 || hi - lo > maxRelief) {
			return Optional.empty();
		}
		// The centre column is checked separately, so a dry site at or below sea level is still
		// rejected.
		int y = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, h, rs);
		if (y <= gen.getSeaLevel()) {
			return Optional.empty();              // underwater: no settlement
		}
		Rotation rot = Rotation.getRandom(ctx.random());
		return Optional.of(new GenerationStub(new BlockPos(x, y, z),
				b -> b.addPiece(new Marker(settlement, x, y, z, rot, radius))));
	}

	@Override
	public StructureType<?> type() {
		return SettlementWorldgen.TYPE;
	}

	/**
	 * The seed piece. It places no blocks itself; post-processing hands the
	 * settlement, its centre and rotation to {@link SettlementWorldgen}. The
	 * piece tag carries the location.
	 */
	public static final class Marker extends StructurePiece {

		final String settlement;
		final int cx, cy, cz;
		final Rotation rot;

		Marker(String settlement, int cx, int cy, int cz, Rotation rot, int radius) {
			// The box spans radius blocks around the centre, 12 below and 24 above.
			super(SettlementWorldgen.MARKER, 0, new BoundingBox(
					cx - radius, cy - 12, cz - radius,
					cx + radius, cy + 24, cz + radius));
			this.settlement = settlement;
			this.cx = cx;
			this.cy = cy;
			this.cz = cz;
			this.rot = rot;
		}

		public Marker(CompoundTag tag) {
			super(SettlementWorldgen.MARKER, tag);
			// These defaults apply only when the tag lacks a field. The keys must match
			// addAdditionalSaveData.
			this.settlement = tag.getStringOr("settlement", "");
			this.cx = tag.getIntOr("cx", 0);
			this.cy = tag.getIntOr("cy", 64);
			this.cz = tag.getIntOr("cz", 0);
			this.rot = SettlementLayout.rotation(tag.getStringOr("rotation", "none"));
		}

		@Override
		protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
			tag.putString("settlement", settlement);
			tag.putInt("cx", cx);
			tag.putInt("cy", cy);
			tag.putInt("cz", cz);
			tag.putString("rotation", SettlementWorldgen.rotationName(rot));
		}

		@Override
		public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator gen,
								RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
			// Hand the settlement over; the building itself happens there.
			SettlementWorldgen.found(level.getLevel(), settlement, cx, cy, cz, rot);
		}
	}
}
