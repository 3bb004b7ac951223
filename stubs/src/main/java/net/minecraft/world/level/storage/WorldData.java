/** Stand-in for Minecraft's WorldData: what this mod reads of a world's saved settings; not the real library. */
package net.minecraft.world.level.storage;

public record WorldData(String getLevelName) {
}
