/** Stand-in for Minecraft's RandomizableContainerBlockEntity: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.entity;

public class RandomizableContainerBlockEntity {
}
