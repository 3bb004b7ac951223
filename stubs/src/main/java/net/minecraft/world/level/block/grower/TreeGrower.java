/** Stand-in for Minecraft's TreeGrower: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.grower;

public class TreeGrower {
}
