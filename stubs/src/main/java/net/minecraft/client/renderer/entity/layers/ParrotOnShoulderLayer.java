/** Stand-in for Minecraft's ParrotOnShoulderLayer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.layers;

public class ParrotOnShoulderLayer {
}
