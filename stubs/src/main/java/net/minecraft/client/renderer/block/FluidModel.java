/** Stand-in for Minecraft's FluidModel: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

public class FluidModel {
}
