/** Stand-in for Minecraft's Vec2: only what this mod uses; not the real library. */
package net.minecraft.world.phys;

public class Vec2 {
}
