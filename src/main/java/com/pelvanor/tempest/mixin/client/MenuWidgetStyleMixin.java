/*
 * Adds per-widget hover state to AbstractWidget and uses it just before each widget draws itself.
 * For widgets that `MenuStyle.styled` accepts, it fades a glow in and out, plays a tick when the
 * pointer enters, and swaps in a different click sound. Three unique fields persist on each widget
 * instance between frames: the hover level, last frame's hover flag, and the time of the last
 * styled frame.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.title.MenuStyle;
import com.pelvanor.tempest.client.title.TempestButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Gives every widget `MenuStyle.styled` picks a fading hover glow, a hover tick and the
/// title buttons' click sound.
@Mixin(AbstractWidget.class)
public abstract class MenuWidgetStyleMixin {

    /**
     * Hover level from 0 to 1. It rises in 0.12 s while lit and falls in 0.2 s otherwise.
     */
    @Unique private float pelvanor_tempest$hover;
    @Unique private boolean pelvanor_tempest$wasHovered;
    /**
     * `System.nanoTime` of the last styled frame; 0 means the widget has not been drawn yet.
     */
    @Unique private long pelvanor_tempest$lastFrame;

    @Inject(method = "extractRenderState",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/AbstractWidget;extractWidgetRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"))
    private void pelvanor_tempest$menuGlow(GuiGraphicsExtractor g, int mouseX, int mouseY, float a, CallbackInfo ci) {
        AbstractWidget self = (AbstractWidget) (Object) this;
        if (!MenuStyle.styled(self)) return;

        // Time-based, so the fade reads the same at any frame rate.
        long now = System.nanoTime();
        // A gap of more than half a second counts as a first frame again, so a widget that
        // reappears does not animate from a stale level.
        boolean first = pelvanor_tempest$lastFrame == 0L || now - pelvanor_tempest$lastFrame > 500_000_000L;
        // The step is capped at 0.1 s. Example: a 16 ms frame while lit adds 0.016 / 0.12 ≈ 0.13
        // to the level.
        float dt = first ? 0f : Math.min(0.1f, (now - pelvanor_tempest$lastFrame) / 1.0E9f);
        pelvanor_tempest$lastFrame = now;

        boolean hovered = self.isHovered();
        boolean lit = self.isActive() && self.isHoveredOrFocused();
        // On a first frame the glow snaps to its target and `wasHovered` is seeded, so a pointer
        // already resting on the widget does not trigger the tick.
        if (first) { pelvanor_tempest$wasHovered = hovered; pelvanor_tempest$hover = lit ? 1f : 0f; }
        pelvanor_tempest$hover = Mth.clamp(pelvanor_tempest$hover + (lit ? dt / 0.12f : -dt / 0.2f), 0f, 1f);

        // Tick once as the pointer enters an active, visible widget.
        if (hovered && !pelvanor_tempest$wasHovered && self.isActive() && self.getAlpha() > 0.5f) {
            Minecraft.getInstance().getSoundManager()
                    .play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                            .forUI(TempestButton.HOVER, 1f, 0.55f));
        }
        pelvanor_tempest$wasHovered = hovered;

        float h = pelvanor_tempest$hover;
        // Smoothstep easing of the linear level: h = 0.5 stays 0.5, while h = 0.25 becomes
        // 0.15625.
        MenuStyle.glow(g, self, h * h * (3f - 2f * h));
    }

    @Inject(method = "playDownSound", at = @At("HEAD"), cancellable = true)
    private void pelvanor_tempest$menuClick(SoundManager sounds, CallbackInfo ci) {
        if (!MenuStyle.styled((AbstractWidget) (Object) this)) return;
        // The title buttons' click instead of vanilla's.
        sounds.play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                .forUI(TempestButton.CLICK, 1f, 0.8f));
        // Cancelling keeps vanilla's click from playing as well.
        ci.cancel();
    }
}
