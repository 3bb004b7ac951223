/** Stand-in for Minecraft's ChunkGeneratorStructureState: only what this mod uses; not the real library. */
package net.minecraft.world.level.chunk;

/** The seeded state structure placement is worked out with. */
public class ChunkGeneratorStructureState {
    private final long levelSeed;

    public ChunkGeneratorStructureState(long levelSeed) {
        this.levelSeed = levelSeed;
    }

    public long getLevelSeed() {
        return levelSeed;
    }
}
