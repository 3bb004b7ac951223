/** Stand-in for Minecraft's StairsShape: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

/** The values of the StairsShape block-state property. */
public enum StairsShape {
    STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT
}
