package com.pelvanor.tempest.client.title;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * Shared styling for menu widgets: the hover glow that {@link TempestButton} also draws, applied
 * to other buttons and sliders on menu screens.
 */
public final class MenuStyle {

    public static final int LABEL_HOVER = 0xFFE599;

    private static final Identifier GLOW = PelvanorTempest.id("textures/gui/species_glow.png");

    private MenuStyle() {
    }

    /**
     * Whether this widget gets the menu styling: any button or slider other than our own
     * {@link TempestButton} and plain text links, while a screen is open that is not a container
     * screen.
     */
    public static boolean styled(AbstractWidget widget) {
        // TempestButton draws this same glow itself, so it is excluded here to avoid a second
        // glow; plain text links get no glow at all.
        if (widget instanceof TempestButton || widget instanceof PlainTextButton) {
            return false;
        }
        if (widget instanceof AbstractButton || widget instanceof AbstractSliderButton) {
            Screen screen = Minecraft.getInstance().gui.screen();
            return screen != null && !(screen instanceof AbstractContainerScreen<?>);
        }
        return false;
    }

    /**
     * @param strength 0..1; draws nothing at or below 0.01.
     */
    public static void glow(GuiGraphicsExtractor graphics, AbstractWidget widget, float strength) {
        if (strength <= 0.01F) {
            return;
        }
        // The alpha peaks at 80 when strength and widget alpha are both 1, so strength 0.5 gives
        // 40. Truncation can still give 0 (strength 0.011 gives 0), hence the second check.
        int a = (int) (80 * strength * widget.getAlpha());
        if (a <= 0) {
            return;
        }
        // The 64x64 glow texture is stretched to 14 px beyond each side and 12 px beyond the top
        // and bottom, matching TempestButton's glow.
        graphics.blit(RenderPipelines.GUI_TEXTURED, GLOW, widget.getX() - 14, widget.getY() - 12,
                      0, 0, widget.getWidth() + 28, widget.getHeight() + 24, 64, 64, 64, 64,
                      ARGB.color(a, 0xF3CB55));
    }
}
