/** Stand-in for Minecraft's DimensionType: only what this mod uses; not the real library. */
package net.minecraft.world.level.dimension;

public class DimensionType {
}
