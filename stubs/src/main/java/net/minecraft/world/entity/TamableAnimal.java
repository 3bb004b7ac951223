/** Stand-in for Minecraft's TamableAnimal: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public class TamableAnimal {
}
