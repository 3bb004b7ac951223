/** Stand-in for Minecraft's SimplexNoise: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.synth;

public class SimplexNoise {
}
