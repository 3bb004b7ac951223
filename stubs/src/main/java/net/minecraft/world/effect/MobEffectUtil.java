/** Stand-in for Minecraft's MobEffectUtil: only what this mod uses; not the real library. */
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    public static boolean hasWaterBreathing(LivingEntity entity) {
        return entity.hasEffect(MobEffects.WATER_BREATHING) || entity.hasEffect(MobEffects.DOLPHINS_GRACE);
    }
}
