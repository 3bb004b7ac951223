package com.pelvanor.tempest.world.build;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

/**
 * Pins a structure to a known world position: it places in exactly the chunk
 * containing (x, z), ignoring the random-spread lattice entirely.
 */
public final class FixedPlacement extends RandomSpreadStructurePlacement {

	/**
	 * x and z are block coordinates; the pinned chunk is (x >> 4, z >> 4).
	 */
	public static final MapCodec<FixedPlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.INT.fieldOf("x").forGetter(p -> p.x),
			Codec.INT.fieldOf("z").forGetter(p -> p.z))
			.apply(i, FixedPlacement::new));

	final int x;
	final int z;

	public FixedPlacement(int x, int z) {
		// Spacing, separation and salt are never consulted for placement here.
		super(16, 8, RandomSpreadType.LINEAR, 6201837);
		this.x = x;
		this.z = z;
	}

	@Override
	public ChunkPos getPotentialStructureChunk(long seed, int regionX, int regionZ) {
		return new ChunkPos(x >> 4, z >> 4);
	}

	@Override
	protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
		return chunkX == x >> 4 && chunkZ == z >> 4;
	}

	@Override
	public boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long seed) {
		return true;
	}

	@Override
	public MapCodec<RandomSpreadStructurePlacement> codec() {
		// Raw cast, because the superclass fixes the codec's declared type.
		return (MapCodec) CODEC;
	}
}
