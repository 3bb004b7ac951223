/*
 * Lets code call the private resetToast on ToastManager's nested ToastInstance, which the cutscene
 * hold uses to restart visible toasts.
 */
package com.pelvanor.tempest.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.client.gui.components.toasts.ToastManager$ToastInstance")
public interface ToastInstanceAccessor {
    @Invoker("resetToast")
    void pelvanor_tempest$resetToast();
}
