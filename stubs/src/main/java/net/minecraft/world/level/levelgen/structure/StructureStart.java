/** Stand-in for Minecraft's StructureStart: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import org.jspecify.annotations.Nullable;

/** One generated structure: its pieces. */
public class StructureStart {
    /**
     * A shared placeholder start with no structure and no pieces, so isValid is false for it.
     */
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());

    private final @Nullable Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public @Nullable Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** The box around every piece. */
    public BoundingBox getBoundingBox() {
        // With no pieces this gives a zero box here; Minecraft throws instead.
        if (pieces.isEmpty()) return new BoundingBox(0, 0, 0, 0, 0, 0);
        BoundingBox b = pieces.get(0).getBoundingBox().moved(0, 0, 0);
        for (StructurePiece p : pieces) b.encapsulate(p.getBoundingBox());
        return b;
    }

    /** Builds the pieces that meet the chunk box into the level. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunk) {
        if (pieces.isEmpty()) return;
        // Minecraft lowers this pivot to the bottom of the first box and calls the structure's
        // afterPlace after the loop; this stub keeps the centre height and skips that call.
        BlockPos pivot = pieces.get(0).getBoundingBox().getCenter();
        for (StructurePiece p : pieces) {
            if (p.getBoundingBox().intersects(chunkBox)) {
                p.postProcess(level, structureManager, generator, random, chunkBox, chunk, pivot);
            }
        }
    }
}
