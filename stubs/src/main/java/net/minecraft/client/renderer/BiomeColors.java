/** Stand-in for Minecraft's BiomeColors: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

public class BiomeColors {
}
