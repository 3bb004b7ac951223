/** Stand-in for Minecraft's SpawnPlacements: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public class SpawnPlacements {
}
