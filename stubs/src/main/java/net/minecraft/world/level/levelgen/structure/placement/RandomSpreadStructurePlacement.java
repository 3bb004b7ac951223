/** Stand-in for Minecraft's RandomSpreadStructurePlacement: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** One structure per spacing x spacing chunk cell, at a seeded spot at least separation from the cell's far edge. */
public class RandomSpreadStructurePlacement {
    /**
     * Unlike Minecraft's codec, this one reads no frequency, offset or exclusion zone, accepts a
     * separation at or above the spacing, and treats any unknown spread type as linear instead of
     * failing.
     */
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.INT.fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
            Codec.STRING.optionalFieldOf("spread_type", "linear").forGetter(p -> p.spreadType().name().toLowerCase(java.util.Locale.ROOT)),
            Codec.INT.fieldOf("salt").forGetter(RandomSpreadStructurePlacement::salt)
    ).apply(i, (spacing, separation, type, salt) -> new RandomSpreadStructurePlacement(spacing, separation,
            "triangular".equals(type) ? RandomSpreadType.TRIANGULAR : RandomSpreadType.LINEAR, salt)));

    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
        this.salt = salt;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public RandomSpreadType spreadType() {
        return spreadType;
    }

    public int salt() {
        return salt;
    }

    /** The chunk of the cell at region coordinates that may hold the structure. */
    public ChunkPos getPotentialStructureChunk(long seed, int regionX, int regionZ) {
        int cellX = Math.floorDiv(regionX, spacing);
        int cellZ = Math.floorDiv(regionZ, spacing);
        RandomSource random = RandomSource.create(cellX * 341873128712L + cellZ * 132897987541L + seed + salt);
        int limit = spacing - separation;
        return new ChunkPos(cellX * spacing + spreadType.evaluate(random, limit),
                cellZ * spacing + spreadType.evaluate(random, limit));
    }

    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos p = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return p.x == chunkX && p.z == chunkZ;
    }

    /**
     * Always true here, as with a frequency of 1; Minecraft may drop the chunk by its frequency
     * and also checks exclusion zones in isStructureChunk.
     */
    public boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long seed) {
        return true;
    }

    /** Whether a structure of this placement may start in the chunk. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return isPlacementChunk(state, chunkX, chunkZ) && applyAdditionalChunkRestrictions(chunkX, chunkZ, state.getLevelSeed());
    }

    public MapCodec<RandomSpreadStructurePlacement> codec() {
        return CODEC;
    }
}
