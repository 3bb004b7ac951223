/** Stand-in for Minecraft's RailShape: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

/** The values of the RailShape block-state property. */
public enum RailShape {
    NORTH_SOUTH, EAST_WEST, ASCENDING_EAST, ASCENDING_WEST, ASCENDING_NORTH, ASCENDING_SOUTH, SOUTH_EAST, SOUTH_WEST, NORTH_WEST, NORTH_EAST
}
