/** Stand-in for Minecraft's Shapes: only what this mod uses; not the real library. */
package net.minecraft.world.phys.shapes;

public class Shapes {
}
