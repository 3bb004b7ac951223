/** Stand-in for Minecraft's BlockEntityType: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
}
