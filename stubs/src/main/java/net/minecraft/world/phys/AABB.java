/** Stand-in for Minecraft's AABB: only what this mod uses; not the real library. */
package net.minecraft.world.phys;

public class AABB {
}
