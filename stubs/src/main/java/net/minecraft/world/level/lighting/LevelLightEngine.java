/** Stand-in for Minecraft's LevelLightEngine: only what this mod uses; not the real library. */
package net.minecraft.world.level.lighting;

/** The light engine; the stand-in's light is worked out by the level itself, so this holds nothing. */
public class LevelLightEngine {
    public static final LevelLightEngine EMPTY = new LevelLightEngine();
}
