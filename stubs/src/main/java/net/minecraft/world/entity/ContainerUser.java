/** Stand-in for Minecraft's ContainerUser: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public interface ContainerUser {
    LivingEntity getLivingEntity();
}
