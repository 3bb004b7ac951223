/** Stand-in for Minecraft's FluidState: only what this mod uses; not the real library. */
package net.minecraft.world.level.material;

public class FluidState {
}
