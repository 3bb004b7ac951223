/** Stand-in for Minecraft's TutorialToast: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A tutorial hint; shown until hidden. */
public class TutorialToast implements Toast {
    private final Component title;
    private final Component message;
    private final int titleColor;
    private Visibility visibility = Visibility.SHOW;

    public TutorialToast(Component title, Component message) {
        this.title = title;
        this.message = message;
        this.titleColor = -11534256;
    }

    public int titleColor() { return titleColor; }

    public void hide() { visibility = Visibility.HIDE; }

    @Override
    public Visibility getWantedVisibility() { return visibility; }

    @Override
    public void update(ToastManager manager, long fullyVisibleFor) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleFor) {
        graphics.text(font, title, 30, 7, titleColor, false);
        graphics.text(font, message, 30, 18, -16777216, false);
    }
}
