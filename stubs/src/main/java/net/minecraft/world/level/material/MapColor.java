/** Stand-in for Minecraft's MapColor: only what this mod uses; not the real library. */
package net.minecraft.world.level.material;

public class MapColor {
}
