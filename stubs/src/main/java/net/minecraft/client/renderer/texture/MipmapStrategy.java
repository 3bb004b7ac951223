/** Stand-in for Minecraft's MipmapStrategy: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

public enum MipmapStrategy {
    AUTO, MEAN, CUTOUT, STRICT_CUTOUT, DARK_CUTOUT
}
