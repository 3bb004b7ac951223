/** Stand-in for Minecraft's Allay: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal.allay;

public class Allay {
}
