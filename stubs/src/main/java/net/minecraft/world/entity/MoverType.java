/** Stand-in for Minecraft's MoverType: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER;
}
