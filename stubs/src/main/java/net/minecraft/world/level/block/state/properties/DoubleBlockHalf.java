/** Stand-in for Minecraft's DoubleBlockHalf: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

/** The values of the DoubleBlockHalf block-state property. */
public enum DoubleBlockHalf {
    UPPER, LOWER
}
