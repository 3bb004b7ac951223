/** Stand-in for Minecraft's FluidRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

public class FluidRenderer {
    public interface Output {
    }
}
