/** Stand-in for Minecraft's PlacementContext: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.placement;

public class PlacementContext {
}
