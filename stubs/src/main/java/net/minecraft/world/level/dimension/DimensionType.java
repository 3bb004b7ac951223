/** Stand-in for Minecraft's DimensionType: only what this mod uses; not the real library. */
package net.minecraft.world.level.dimension;

/** A dimension's fixed rules (the stand-in's dimensions all share the flat level's rules). */
public class DimensionType {
}
