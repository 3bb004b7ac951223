/** Stand-in for Minecraft's Structure: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of generated structure: where it may start and which pieces it is made of. */
public abstract class Structure {
    /** The shared settings every structure's data carries (biome tag, step and terrain fit, by name). */
    public static final MapCodec<StructureSettings> SETTINGS_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("biomes", "").forGetter(StructureSettings::biomes),
            Codec.STRING.optionalFieldOf("step", "surface_structures").forGetter(StructureSettings::step),
            Codec.STRING.optionalFieldOf("terrain_adaptation", "none").forGetter(StructureSettings::terrainAdaptation)
    ).apply(i, StructureSettings::new));

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return SETTINGS_CODEC.forGetter(s -> s.settings);
    }

    public StructureSettings settings() {
        return settings;
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The start this structure makes in the context's chunk, or an invalid start. */
    public StructureStart generate(GenerationContext context) {
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
        return builder.isEmpty() ? StructureStart.INVALID_START : new StructureStart(this, context.chunkPos(), builder.pieces());
    }

    /** The settings a structure's data gives. */
    public record StructureSettings(String biomes, String step, String terrainAdaptation) {
    }

    /** What a structure is placed with. */
    public record GenerationContext(ChunkPos chunkPos, ChunkGenerator chunkGenerator, LevelHeightAccessor heightAccessor,
            RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, RandomSource random) {
    }

    /** Where a structure starts and how its pieces are laid out. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder b = new StructurePiecesBuilder();
            generator.accept(b);
            return b;
        }
    }
}
