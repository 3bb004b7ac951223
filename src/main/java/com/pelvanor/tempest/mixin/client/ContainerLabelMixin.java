/*
 * Recolours the labels drawn by generic container screens and by the inventory, creative-inventory
 * and merchant screens. It swaps one integer colour constant inside each listed class's
 * extractLabels method for a fixed gold value.
 */
package com.pelvanor.tempest.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin({AbstractContainerScreen.class, InventoryScreen.class,
    CreativeModeInventoryScreen.class, MerchantScreen.class})
public abstract class ContainerLabelMixin {

    // Opaque gold label colour (0xFFF3CB55) as a signed int.
    private static final int PELVANOR_TEMPEST$GOLD = -799915;

    // Only constants equal to exactly this value are replaced; the incoming value is ignored, and
    // gold is always returned.
    @ModifyConstant(method = "extractLabels", constant = @Constant(intValue = -12566464))
    private int pelvanor_tempest$goldLabel(int grey) {
        return PELVANOR_TEMPEST$GOLD;
    }
}
