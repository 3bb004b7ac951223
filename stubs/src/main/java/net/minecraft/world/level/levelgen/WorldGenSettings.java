/** Stand-in for Minecraft's WorldGenSettings: what this mod reads of a world's generation settings; not the real library. */
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options) {
}
