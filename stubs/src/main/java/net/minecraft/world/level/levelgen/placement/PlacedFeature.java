/** Stand-in for Minecraft's PlacedFeature: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
