/** Stand-in for Minecraft's LevelEvent: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

/** Numbers of the level events a level sends to its players. */
public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {}
}
