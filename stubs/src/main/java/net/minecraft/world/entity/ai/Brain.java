/** Stand-in for Minecraft's Brain: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai;

public class Brain<T> {
}
