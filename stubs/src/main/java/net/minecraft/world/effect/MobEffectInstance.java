/** Stand-in for Minecraft's MobEffectInstance: only what this mod uses; not the real library. */
package net.minecraft.world.effect;

public class MobEffectInstance {
}
