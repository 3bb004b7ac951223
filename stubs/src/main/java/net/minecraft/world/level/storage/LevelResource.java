/** Stand-in for Minecraft's LevelResource: only what this mod uses; not the real library. */
package net.minecraft.world.level.storage;

public class LevelResource {
}
