/** Stand-in for Minecraft's PlacementFilter: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.placement;

public interface PlacementFilter {
}
