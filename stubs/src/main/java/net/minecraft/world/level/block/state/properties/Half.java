/** Stand-in for Minecraft's Half: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

/** The values of the Half block-state property. */
public enum Half {
    TOP, BOTTOM
}
