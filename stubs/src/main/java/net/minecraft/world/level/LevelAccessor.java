/** Stand-in for Minecraft's LevelAccessor: only what this mod uses; not the real library. */
package net.minecraft.world.level;

public class LevelAccessor {
}
