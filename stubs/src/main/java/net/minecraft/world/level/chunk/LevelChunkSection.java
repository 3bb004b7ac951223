/** Stand-in for Minecraft's LevelChunkSection: only what this mod uses; not the real library. */
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of a level's blocks, read through the level. */
public class LevelChunkSection {
    private final Level level;
    private final int baseX;
    private final int baseY;
    private final int baseZ;
    private Set<BlockState> palette;

    public LevelChunkSection(Level level, int sectionX, int sectionY, int sectionZ) {
        this.level = level;
        this.baseX = sectionX << 4;
        this.baseY = sectionY << 4;
        this.baseZ = sectionZ << 4;
    }

    /** The state at section-local coordinates (0..15 each). */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(baseX + x, baseY + y, baseZ + z));
    }

    private Set<BlockState> palette() {
        if (palette == null) {
            Set<BlockState> s = new HashSet<>();
            BlockState[] blocks = level.sectionArray(baseX >> 4, baseY >> 4, baseZ >> 4);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // An untouched section is the flat base, which changes with y only: one column holds its states.
            if (blocks == null) for (int y = 0; y < 16; y++) s.add(level.getBlockState(p.set(baseX, baseY + y, baseZ)));
            else for (BlockState b : blocks) s.add(b);
            palette = s;
        }
        return palette;
    }

    public boolean hasOnlyAir() {
        for (BlockState s : palette()) if (!s.isAir()) return false;
        return true;
    }

    /** Whether any state in the section passes the test. */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (BlockState s : palette()) if (test.test(s)) return true;
        return false;
    }
}
