/** Stand-in for Minecraft's StructurePiece: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** One part of a structure: its box, and how it builds itself into a chunk. */
public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /** Reads the piece's box and depth back from its saved tag. */
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getIntOr("GD", 0), BoundingBox.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, tag.get("BB"))
                .result().orElse(new BoundingBox(0, 0, 0, 0, 0, 0)));
    }

    /** The piece's saved tag: its box, depth and own data. */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("GD", genDepth);
        BoundingBox.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, boundingBox).result().ifPresent(t -> tag.put("BB", t));
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public StructurePieceType getType() {
        return type;
    }

    public int getGenDepth() {
        return genDepth;
    }
}
