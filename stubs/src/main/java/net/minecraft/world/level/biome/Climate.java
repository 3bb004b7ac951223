/** Stand-in for Minecraft's Climate: only what this mod uses; not the real library. */
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {
    }
}
