/** Stand-in for Minecraft's DifficultyInstance: only what this mod uses; not the real library. */
package net.minecraft.world;

public class DifficultyInstance {
}
