/** Stand-in for Minecraft's Creeper: only what this mod uses; not the real library. */
package net.minecraft.world.entity.monster;

public class Creeper {
}
