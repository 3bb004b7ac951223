/** Stand-in for Minecraft's VoxelShape: only what this mod uses; not the real library. */
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
