/** Stand-in for Minecraft's ChunkSectionLayer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT
}
