/** Stand-in for Minecraft's WorldPreset: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}
