/** Stand-in for Minecraft's WorldGenLevel: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The level a feature places into. */
public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    /** Whether a feature may write this position (always, in the stand-in's whole-level generation). */
    default boolean ensureCanWrite(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }
}
