/** Stand-in for Minecraft's SpawnGroupData: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
