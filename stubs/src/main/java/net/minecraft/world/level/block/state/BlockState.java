/** Stand-in for Minecraft's BlockState: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state;

public class BlockState {
}
