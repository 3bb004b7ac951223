/** Stand-in for Minecraft's ItemEntity: only what this mod uses; not the real library. */
package net.minecraft.world.entity.item;

public class ItemEntity {
}
