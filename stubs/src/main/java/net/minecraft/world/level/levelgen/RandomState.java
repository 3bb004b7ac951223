/** Stand-in for Minecraft's RandomState: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen;

/** The seeded noise state a generator samples with; the stand-in's flat generator needs only the seed. */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
