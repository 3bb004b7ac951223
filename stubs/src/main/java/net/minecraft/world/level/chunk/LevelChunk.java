/** Stand-in for Minecraft's LevelChunk: only what this mod uses; not the real library. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** A 16-wide column of a level, read through the level. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos p) {
        return level.getBlockState(p);
    }

    public FluidState getFluidState(BlockPos p) {
        return level.getFluidState(p);
    }

    /** The column's sections from the bottom of the level up. */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] out = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = new LevelChunkSection(level, pos.x, level.getSectionYFromSectionIndex(i), pos.z);
        }
        return out;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, pos.getMinBlockX() + (x & 15), pos.getMinBlockZ() + (z & 15)) - 1;
    }
}
