/** Stand-in for Minecraft's LevelLightEngine: only what this mod uses; not the real library. */
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
