/** Stand-in for Minecraft's RandomSpreadType: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;

/** How a structure's offset within its spacing cell is drawn. */
public enum RandomSpreadType {
    LINEAR, TRIANGULAR;

    public int evaluate(RandomSource random, int limit) {
        return this == LINEAR ? random.nextInt(limit) : (random.nextInt(limit) + random.nextInt(limit)) / 2;
    }
}
