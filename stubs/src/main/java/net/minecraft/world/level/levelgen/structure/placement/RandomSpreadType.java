/** Stand-in for Minecraft's RandomSpreadType: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadType {
}
