/** Stand-in for Minecraft's LivingEntity: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public class LivingEntity {
}
