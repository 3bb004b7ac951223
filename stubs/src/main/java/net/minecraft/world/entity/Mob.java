/** Stand-in for Minecraft's Mob: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public class Mob {
}
