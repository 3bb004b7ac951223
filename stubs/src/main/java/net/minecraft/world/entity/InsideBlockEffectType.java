/** Stand-in for Minecraft's InsideBlockEffectType: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public enum InsideBlockEffectType {
    FREEZE, CLEAR_FREEZE, FIRE_IGNITE, LAVA_IGNITE, EXTINGUISH;
}
