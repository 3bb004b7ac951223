/** Stand-in for Minecraft's MobEffectCategory: only what this mod uses; not the real library. */
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
