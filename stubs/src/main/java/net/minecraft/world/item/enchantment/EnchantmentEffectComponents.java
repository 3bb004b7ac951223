/** Stand-in for Minecraft's EnchantmentEffectComponents: only what this mod uses; not the real library. */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.util.Unit;

/** The kinds of effect an enchantment can have. */
public final class EnchantmentEffectComponents {
    public static final DataComponentType<Unit> PREVENT_EQUIPMENT_DROP = DataComponentType.<Unit>builder().build();

    private EnchantmentEffectComponents() {
    }
}
