/** Stand-in for Minecraft's Level: only what this mod uses; not the real library. */
package net.minecraft.world.level;

public class Level {
}
