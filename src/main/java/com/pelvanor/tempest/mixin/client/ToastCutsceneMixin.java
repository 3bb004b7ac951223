/*
 * Freezes and hides all toasts while a cutscene or close-up is active by cancelling update and
 * extractRenderState at their head whenever holding() is true. holding() stores the last time a
 * scene was seen in heldAt and keeps toasts held for GRACE_MS afterwards. Once that window ends,
 * it clears heldAt and restarts every visible toast. Both hooks call holding(), so whichever runs
 * first after the window performs the reset.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.cutscene.CutsceneClient;
import com.pelvanor.tempest.client.vfx.CloseUp;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides and pauses toasts during cutscenes and close-ups so they don't overlay the scene. */
@Mixin(ToastManager.class)
public abstract class ToastCutsceneMixin {
    @Shadow @Final private List<?> visibleToasts;
    /**
     * 0 means not holding; otherwise this holds the Util.getMillis() time of the last check that
     * saw a scene active.
     */
    @Unique private long pelvanor_tempest$heldAt;
    @Unique private static final long GRACE_MS = 600L;

    @Unique private static boolean pelvanor_tempest$cutscene() {
        return CutsceneClient.active() || CloseUp.active();
    }

    /** True while toasts should hold; on release, restarts all visible toasts. */
    @Unique private boolean pelvanor_tempest$holding() {
        long now = Util.getMillis();
        if (pelvanor_tempest$cutscene()) {
            pelvanor_tempest$heldAt = now;
            return true;
        }
        if (pelvanor_tempest$heldAt == 0L) return false;            // never held
        // Example: the last scene check at 1000 sets heldAt to 1000. At 1400, 400 < 600 keeps
        // holding; at 1600, 600 is not below 600, so toasts are released.
        if (now - pelvanor_tempest$heldAt < GRACE_MS) return true;  // grace window after cutscene
        // Clearing heldAt first means the restart runs once per hold rather than on every later
        // frame.
        pelvanor_tempest$heldAt = 0L;
        for (Object shown : visibleToasts) ((ToastInstanceAccessor) shown).pelvanor_tempest$resetToast();
        return false;
    }

    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void pelvanor_tempest$pauseInCutscene(CallbackInfo ci) {
        if (pelvanor_tempest$holding()) ci.cancel();
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void pelvanor_tempest$hideInCutscene(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        if (pelvanor_tempest$holding()) ci.cancel();
    }
}
