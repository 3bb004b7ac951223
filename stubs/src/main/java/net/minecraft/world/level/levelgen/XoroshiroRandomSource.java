/** Stand-in for Minecraft's XoroshiroRandomSource: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen;

public class XoroshiroRandomSource {
}
