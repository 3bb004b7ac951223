/** Stand-in for Minecraft's WorldOptions: what this mod reads of a world's generation options; not the real library. */
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures) {
}
