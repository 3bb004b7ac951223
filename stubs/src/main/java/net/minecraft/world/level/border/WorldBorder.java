/** Stand-in for Minecraft's WorldBorder: only what this mod uses; not the real library. */
package net.minecraft.world.level.border;

public class WorldBorder {
}
