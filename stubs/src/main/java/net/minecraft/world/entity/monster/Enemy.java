/** Stand-in for Minecraft's Enemy: only what this mod uses; not the real library. */
package net.minecraft.world.entity.monster;

public interface Enemy {
}
