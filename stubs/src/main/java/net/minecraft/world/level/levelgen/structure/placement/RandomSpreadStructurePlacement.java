/** Stand-in for Minecraft's RandomSpreadStructurePlacement: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadStructurePlacement {
}
