/** Stand-in for Minecraft's Animal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal;

public class Animal {
}
