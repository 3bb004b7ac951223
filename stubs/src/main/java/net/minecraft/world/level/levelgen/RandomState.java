/** Stand-in for Minecraft's RandomState: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen;

public class RandomState {
}
