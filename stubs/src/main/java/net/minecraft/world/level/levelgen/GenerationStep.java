/** Stand-in for Minecraft's GenerationStep: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public static class Decoration {
        public static class SURFACE_STRUCTURES {
        }
    }
}
