/** Stand-in for Minecraft's MobEffectUtil: only what this mod uses; not the real library. */
package net.minecraft.world.effect;

public class MobEffectUtil {
}
