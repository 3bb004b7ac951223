/** Stand-in for Minecraft's BonemealableBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
