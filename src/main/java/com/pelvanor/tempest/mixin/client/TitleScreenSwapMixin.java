package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.title.TempestTitleScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla title with the Tempest title by swapping the screen in
 * {@code Gui.setScreen}. The vanilla title's fade flag is carried over; a null
 * screen outside a world opens the Tempest title without fading. Demo mode
 * passes through untouched.
 */
@Mixin(Gui.class)
public abstract class TitleScreenSwapMixin {

    /**
     * Re-calling setScreen with a TempestTitleScreen re-enters this hook. That screen is neither
     * null nor exactly TitleScreen, so it passes through and the hook does not loop.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void pelvanor_tempest$tempestTitle(Screen screen, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Demo mode keeps all vanilla screens.
        if (mc.isDemo()) return;

        boolean animate;
        if (screen == null) {
            // an in-world null (closing a screen) must pass through
            if (mc.level != null || mc.player != null) return;
            animate = false;
        } else if (screen.getClass() == TitleScreen.class) {
            animate = ((TitleScreenAccessor) screen).pelvanor_tempest$fading();
        } else {
            // every other screen, including TitleScreen subclasses, passes through
            return;
        }

        // Cancel first so the vanilla screen is never set.
        ci.cancel();
        ((Gui) (Object) this).setScreen(new TempestTitleScreen(animate));
    }
}
