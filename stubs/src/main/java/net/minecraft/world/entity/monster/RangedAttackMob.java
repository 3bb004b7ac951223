/** Stand-in for Minecraft's RangedAttackMob: only what this mod uses; not the real library. */
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
