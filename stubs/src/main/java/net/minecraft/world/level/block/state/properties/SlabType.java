/** Stand-in for Minecraft's SlabType: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

/** The values of the SlabType block-state property. */
public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
