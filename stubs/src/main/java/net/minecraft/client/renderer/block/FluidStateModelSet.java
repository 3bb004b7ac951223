/** Stand-in for Minecraft's FluidStateModelSet: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

/** The fluid render models. */
public class FluidStateModelSet {
}
