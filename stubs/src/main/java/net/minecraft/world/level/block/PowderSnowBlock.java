/** Stand-in for Minecraft's PowderSnowBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

public class PowderSnowBlock {
}
