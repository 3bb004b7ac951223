/** Stand-in for Minecraft's Toast: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A small popup in the corner; shown until it says it is done. */
public interface Toast {
    long DEFAULT_DISPLAY_TIME = 5000L;

    enum Visibility { SHOW, HIDE }

    Visibility getWantedVisibility();

    void update(ToastManager manager, long fullyVisibleFor);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleFor);

    default int width() { return 160; }
    default int height() { return 32; }
}
