/** Stand-in for Minecraft's NoiseColumn: only what this mod uses; not the real library. */
package net.minecraft.world.level;

public class NoiseColumn {
}
