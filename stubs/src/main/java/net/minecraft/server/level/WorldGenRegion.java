/** Stand-in for Minecraft's WorldGenRegion: only what this mod uses; not the real library. */
package net.minecraft.server.level;

public class WorldGenRegion {
}
