/** Stand-in for Minecraft's RenderShape: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

/** How a block is drawn. */
public enum RenderShape {
    INVISIBLE, MODEL
}
